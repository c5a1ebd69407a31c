/*
 * Serves the analyst flow: intentionConfirm returns a confirmed intention synchronously, and
 * reportCreate either returns a finished report or streams it over server-sent events. Both first
 * fill the request with the locale from the header and with the token, router key, message id and
 * ptxId read from Pipeline. When ptxId is blank they fall back to the MDC trace id. Synchronous
 * paths clear Pipeline in a finally block after building the response. The streaming path returns
 * an SseEmitter at once, runs the report on taskExecutorScrumbi with the trace id restored in MDC,
 * and then clears MDC and Pipeline.
 */
package com.drarenor.chatbi.controller;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.autoData.IntentionConfirmReq;
import com.drarenor.chatbi.beans.pojos.autoData.ReportCreateReq;
import com.drarenor.chatbi.beans.vos.ResultBeanExtra;
import com.drarenor.chatbi.common.enums.Locale;
import com.drarenor.chatbi.common.util.MdcUtil;
import com.drarenor.chatbi.reasoning.pipeline.Pipeline;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.process.AutoDataProcess;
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
@RequestMapping(value = {"scrumbi"})
@Api(value = "AutoDataController",tags = "2.分析师")
public class AutoDataController {

    private static final Logger log = LoggerFactory.getLogger(AutoDataController.class);

    @Resource
    private AutoDataProcess autoDataProcess;
    @Resource
    private SseEmitterCallbackComponent sseEmitterCallbackComponent;

    @Resource
    private Executor taskExecutorScrumbi;

    @PostMapping({"/intention/confirm"})
    @ApiOperation(value = "意图确认")
    public ResultBeanExtra<JSONObject> intentionConfirm(@RequestBody IntentionConfirmReq intentionConfirmReq,
                                             @RequestHeader(value = "locale",required = false) String locale) {
        log.info("intentionConfirm#request: {}", JSONObject.toJSONString(intentionConfirmReq));
        // Only an absent header falls back to zh_CN; any present value, even a blank one, is
        // mapped through Locale.codeOf.
        intentionConfirmReq.setLocale(Objects.isNull(locale) ? "zh_CN": Locale.codeOf(locale).getLocale());
        intentionConfirmReq.setToken(Pipeline.getUserToken());
        intentionConfirmReq.setRouterKey(Pipeline.getRouterKey());
        intentionConfirmReq.setMessageId(Pipeline.getMessageId());
        intentionConfirmReq.setPtxId(Pipeline.getPtxId());

        // When Pipeline gives no ptxId, the MDC trace id is used so the request still carries an
        // id into the process.
        if(StrUtil.isBlank(intentionConfirmReq.getPtxId())){
            intentionConfirmReq.setPtxId(MdcUtil.getTraceId());
        }

        try {
            JSONObject intentionConfirmRes = autoDataProcess.intentionConfirm(intentionConfirmReq);

            // The traces come from Pipeline, so they must be read here, before the finally block
            // runs clearAll.
            List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
            List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
            log.info("intentionConfirm#res: {}", JSONObject.toJSONString(intentionConfirmRes));

            ResultBeanExtra<JSONObject> res = ResultBeanExtra.ok(intentionConfirmRes)
                                            .withTimeTrace(intentionConfirmReq.isTimeTrace(), timeTrace)
                                            .withExplain(intentionConfirmReq.isExplain(), outputTrace);
            return res;
        } finally {
            Pipeline.clearAll();
        }
    }

    @PostMapping({"/report/create"})
    @ApiOperation(value = "报告生成")
    public Object reportCreate(@RequestBody ReportCreateReq reportCreateReq,
                                                   @RequestHeader(value = "locale",required = false) String locale) {
        log.info("reportCreate#request: {}", JSONObject.toJSONString(reportCreateReq));
        reportCreateReq.setLocale(Objects.isNull(locale) ? "zh_CN": Locale.codeOf(locale).getLocale());
        reportCreateReq.setToken(Pipeline.getUserToken());
        reportCreateReq.setRouterKey(Pipeline.getRouterKey());
        reportCreateReq.setMessageId(Pipeline.getMessageId());
        reportCreateReq.setPtxId(Pipeline.getPtxId());

        if(StrUtil.isBlank(reportCreateReq.getPtxId())){
            reportCreateReq.setPtxId(MdcUtil.getTraceId());
        }

        // The trace id for the background task prefers the MDC "PtxId" entry and falls back to the
        // MDC trace id when that entry is blank; it is computed on the request thread.
        String traceId = MdcUtil.get("PtxId");

        if(StrUtil.isBlank(traceId)){
            traceId = MdcUtil.getTraceId();
        }

        // closeStream selects the blocking path, where doReportCreate returns the traces inside
        // the result JSON instead of through Pipeline.
        if(reportCreateReq.isCloseStream()){
            try{
                JSONObject result = autoDataProcess.doReportCreate(reportCreateReq);

                List<Map<String, String>> timeTrace = (List<Map<String, String>>) result.get("timeTrace");
                List<Map<String, Output>> outputTrace = (List<Map<String, Output>>) result.get("outputTrace");

                // The trace entries are stripped so they are not returned a second time inside the
                // report payload.
                result.remove("timeTrace");
                result.remove("outputTrace");

                ResultBeanExtra<JSONObject> res = ResultBeanExtra.ok(result)
                        .withTimeTrace(reportCreateReq.isTimeTrace(), timeTrace)
                        .withExplain(reportCreateReq.isExplain(), outputTrace);
                return res;
            }finally {
                Pipeline.clearAll();
            }
        }

        reportCreateReq.setIfStream(true);
        // A 32-character hex id (a UUID with its four hyphens removed) is set on the request and
        // handed to the emitter factory, tying the stream to this request.
        String id = UUID.randomUUID().toString().replace("-", "");
        reportCreateReq.setId(id);
        SseEmitter sseEmitter = sseEmitterCallbackComponent.generateSseEmitter(reportCreateReq,id);

        // Copied into an effectively final local because traceId may be reassigned above, and a
        // lambda can only capture effectively final variables.
        String finalTraceId = traceId;

        log.info("ptxdid:{}",reportCreateReq.getPtxId());

        log.info("finalTraceId:{}", finalTraceId);

        // The work runs off the request thread so the emitter can be returned immediately; the
        // finally block clears MDC and Pipeline on the pooled thread even if the report throws.
        CompletableFuture.runAsync(() -> {
            try {
                MdcUtil.setTraceId(finalTraceId);
                autoDataProcess.doReportCreate4Stream(reportCreateReq);
            }finally {
                MdcUtil.clear();
                Pipeline.clearAll();
            }
        }, taskExecutorScrumbi);
        return sseEmitter;
    }



}
