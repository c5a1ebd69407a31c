/*
 * Exposes data attribution endpoints: two synchronous calls that return a fluctuation or
 * attribution result, and a report call that streams its output through a server-sent events
 * emitter. Each handler fills the request with a locale and with the token, router key, message id
 * and trace id taken from Pipeline, falling back to the MDC trace id when Pipeline's is blank. The
 * synchronous handlers read Pipeline's time and output traces after the process call, then clear
 * Pipeline. The report handler hands the work to an executor and returns the emitter at once,
 * leaving completion and cleanup to the background task.
 */
package com.drarenor.chatbi.controller;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.dataAttribution.DataAttributionReportRequest;
import com.drarenor.chatbi.beans.pojos.dataAttribution.DataAttributionRequest;
import com.drarenor.chatbi.beans.pojos.dataAttribution.FluctuateRequest;
import com.drarenor.chatbi.beans.vos.ResultBeanExtra;
import com.drarenor.chatbi.common.enums.Locale;
import com.drarenor.chatbi.common.util.MdcUtil;
import com.drarenor.chatbi.reasoning.context.SseContext;
import com.drarenor.chatbi.reasoning.pipeline.Pipeline;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.process.DataAttributionProcess;
import com.drarenor.chatbi.service.SseEmitterCallbackComponent;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping("scrumbi")
@Api(value = "DataAttributionController", tags = "5.归因")
public class DataAttributionController {
    private static final Logger log = LoggerFactory.getLogger(DataAttributionController.class);

    //region resource
    @Resource
    private DataAttributionProcess dataAttributionProcess;

    @Resource
    private SseEmitterCallbackComponent sseEmitterCallbackComponent;

    /**
     * Thread pool that runs report generation outside the request thread.
     */
    @Resource
    private Executor taskExecutorScrumbi;
    //endregion

    @PostMapping("/dataAttribution/fluctuate")
    @ApiOperation("数据归因波动api")
    public Object fluctuate(@RequestBody FluctuateRequest fluctuateRequest,
                            @RequestHeader(value = "locale", required = false) String locale
    ) {
        log.info("fluctuate#request: {}", JSONObject.toJSONString(fluctuateRequest));
        // With no locale header the request uses zh_CN; any other header value goes through
        // Locale.codeOf, so the stored value is the enum's locale string, not the raw header.
        fluctuateRequest.setLocale(Objects.isNull(locale) ? "zh_CN" : Locale.codeOf(locale).getLocale());
        fluctuateRequest.setToken(Pipeline.getUserToken());
        fluctuateRequest.setRouterKey(Pipeline.getRouterKey());
        fluctuateRequest.setMessageId(Pipeline.getMessageId());
        fluctuateRequest.setPtxId(Pipeline.getPtxId());
        // A blank ptxId from Pipeline is replaced by the current MDC trace id, so downstream calls
        // get the log trace id instead of a blank one.
        if (StrUtil.isBlank(fluctuateRequest.getPtxId())) {
            fluctuateRequest.setPtxId(MdcUtil.getTraceId());
        }

        try {
            JSONObject fluctuateResult = dataAttributionProcess.fluctuate(fluctuateRequest);
            // Traces must be read here, after the process call and before Pipeline.clearAll runs
            // in the finally block.
            List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
            List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
            log.info("fluctuate#res: {}", JSONObject.toJSONString(fluctuateResult));
            // The traces are passed together with the request's timeTrace and explain flags, which
            // decide whether each one goes into the response.
            ResultBeanExtra<JSONObject> res = ResultBeanExtra.ok(fluctuateResult)
                    .withTimeTrace(fluctuateRequest.isTimeTrace(), timeTrace)
                    .withExplain(fluctuateRequest.isExplain(), outputTrace);
            return res;
        } finally {
            // Clearing in finally drops Pipeline state from this call even when the process
            // throws.
            Pipeline.clearAll();
        }
    }

    @PostMapping("/dataAttribution")
    @ApiOperation("数据归因api")
    public Object dataAttribution(@RequestBody DataAttributionRequest dataAttributionRequest,
                            @RequestHeader(value = "locale", required = false) String locale
    ) {
        // Same request preparation and response building as fluctuate, but the result comes from
        // dataAttribution.
        log.info("dataAttribution#request: {}", JSONObject.toJSONString(dataAttributionRequest));
        dataAttributionRequest.setLocale(Objects.isNull(locale) ? "zh_CN" : Locale.codeOf(locale).getLocale());
        dataAttributionRequest.setToken(Pipeline.getUserToken());
        dataAttributionRequest.setRouterKey(Pipeline.getRouterKey());
        dataAttributionRequest.setMessageId(Pipeline.getMessageId());
        dataAttributionRequest.setPtxId(Pipeline.getPtxId());
        if (StrUtil.isBlank(dataAttributionRequest.getPtxId())) {
            dataAttributionRequest.setPtxId(MdcUtil.getTraceId());
        }

        try {
            JSONObject dataAttributionResult = dataAttributionProcess.dataAttribution(dataAttributionRequest);
            List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
            List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
            log.info("dataAttribution#res: {}", JSONObject.toJSONString(dataAttributionResult));
            ResultBeanExtra<JSONObject> res = ResultBeanExtra.ok(dataAttributionResult)
                    .withTimeTrace(dataAttributionRequest.isTimeTrace(), timeTrace)
                    .withExplain(dataAttributionRequest.isExplain(), outputTrace);
            return res;
        } finally {
            Pipeline.clearAll();
        }
    }

    @PostMapping("/dataAttribution/report")
    @ApiOperation("归因报告")
    public Object dataAttributionReport(@RequestBody DataAttributionReportRequest req,
                                          @RequestHeader(value = "locale", required = false) String locale
    ) {
        log.info("dataAttributionReport#request: {}", JSONObject.toJSONString(req));
        req.setLocale(Objects.isNull(locale) ? "zh_CN" : Locale.codeOf(locale).getLocale());
        req.setToken(Pipeline.getUserToken());
        req.setRouterKey(Pipeline.getRouterKey());
        req.setMessageId(Pipeline.getMessageId());
        req.setPtxId(Pipeline.getPtxId());
        if (StrUtil.isBlank(req.getPtxId())) {
            req.setPtxId(MdcUtil.getTraceId());
        }

        // The worker's trace id comes from the MDC key PtxId, or from MdcUtil.getTraceId when that
        // key is blank; it can differ from the request's ptxId, which is why both are logged.
        String traceId = MdcUtil.get("PtxId");
        if (StrUtil.isBlank(traceId)) {
            traceId = MdcUtil.getTraceId();
        }
        // A random UUID with its dashes removed, 32 hex characters, identifies this report; it is
        // stored on the request and later used to look up the emitter in SseContext.
        String id = UUID.randomUUID().toString().replace("-", "");
        req.setId(id);
        SseEmitter sseEmitter = sseEmitterCallbackComponent.generateSseEmitter(req, id);

        // 生成SseEmitter, 进行Stream流式输出
        String finalTraceId = traceId;

        log.info("ptxdid:{}",req.getPtxId());
        log.info("finalTraceId:{}",finalTraceId);

        // The process runs on taskExecutorScrumbi, where SLF4J's MDC from the request thread is
        // not present, so the trace id is set again at the start of the task.
        CompletableFuture.runAsync(() -> {
            try {
                MdcUtil.setTraceId(finalTraceId);
                dataAttributionProcess.doDataAttributionReport4Stream(req);
            } finally {
                // Cleanup runs whether the report succeeds or throws: MDC is cleared so the pooled
                // thread does not keep this trace id, any emitter still registered under the id is
                // completed, and the SseContext entry and Pipeline state are released.
                MdcUtil.clear();

                if (Objects.nonNull(SseContext.getSseEmitter(req.getId()))) {
                    SseContext.getSseEmitter(req.getId()).complete();
                }

                SseContext.cleanUpDataAttribution(req.getId());
                Pipeline.clearAll();
            }
        }, taskExecutorScrumbi);

        // The emitter is returned before the task finishes, so the client receives events while
        // the report is still being produced.
        return sseEmitter;
    }
}
