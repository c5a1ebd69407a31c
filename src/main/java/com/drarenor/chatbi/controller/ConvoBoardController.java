/*
 * Drives dashboard building: chartPlan plans charts either synchronously or as a server-sent event
 * stream, and layoutDesign plans the board layout synchronously. Each handler first fills its
 * request with locale, token, router key, message id and ptxId, using the MDC trace id when
 * Pipeline supplies no ptxId. Synchronous paths wrap the result with time and output traces and
 * clear Pipeline in a finally block. The streaming path returns an SseEmitter at once and runs
 * doChartPlan4Stream on taskExecutorScrumbi with the trace id restored in MDC, clearing MDC and
 * Pipeline afterwards.
 */
package com.drarenor.chatbi.controller;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.convoBoard.ChartPlanReq;
import com.drarenor.chatbi.beans.pojos.convoBoard.LayoutDesignReq;
import com.drarenor.chatbi.beans.vos.ResultBeanExtra;
import com.drarenor.chatbi.common.enums.Locale;
import com.drarenor.chatbi.common.util.MdcUtil;
import com.drarenor.chatbi.reasoning.pipeline.Pipeline;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.process.ConvoBoardProcess;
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
@Api(value = "ConvoBoardController",tags = "3.看板")
public class ConvoBoardController {

    private static final Logger log = LoggerFactory.getLogger(ConvoBoardController.class);

    @Resource
    private ConvoBoardProcess convoBoardProcess;

    @Resource
    private SseEmitterCallbackComponent sseEmitterCallbackComponent;

    @Resource
    private Executor taskExecutorScrumbi;


    @PostMapping({"/chart/plan"})
    @ApiOperation(value = "图表规划")
    public Object chartPlan(@RequestBody ChartPlanReq chartPlanReq,
                            @RequestHeader(value = "locale",required = false) String locale) {
        
        log.info("chartPlan#request: {}", JSONObject.toJSONString(chartPlanReq));
        // Only an absent header defaults to zh_CN; any present value goes through Locale.codeOf.
        chartPlanReq.setLocale(Objects.isNull(locale) ? "zh_CN": Locale.codeOf(locale).getLocale());
        chartPlanReq.setToken(Pipeline.getUserToken());
        chartPlanReq.setRouterKey(Pipeline.getRouterKey());
        chartPlanReq.setMessageId(Pipeline.getMessageId());
        chartPlanReq.setPtxId(Pipeline.getPtxId());

        if(StrUtil.isBlank(chartPlanReq.getPtxId())){
            chartPlanReq.setPtxId(MdcUtil.getTraceId());
        }

        // Chosen on the request thread for the background task: the MDC "PtxId" entry when it is
        // non-blank, otherwise the MDC trace id.
        String traceId = MdcUtil.get("PtxId");

        if(StrUtil.isBlank(traceId)){
            traceId = MdcUtil.getTraceId();
        }

        // closeStream keeps the call blocking; doChartPlan returns its traces inside the result
        // JSON rather than through Pipeline, so they are cast back out of it.
        if(chartPlanReq.isCloseStream()){
            try {
                JSONObject result = convoBoardProcess.doChartPlan(chartPlanReq);
                List<Map<String, String>> timeTrace = (List<Map<String, String>>) result.get("timeTrace");
                List<Map<String, Output>> outputTrace = (List<Map<String, Output>>) result.get("outputTrace");

                // Removed so the traces are not returned a second time inside the chart plan
                // payload.
                result.remove("timeTrace");
                result.remove("outputTrace");

                ResultBeanExtra<JSONObject> res = ResultBeanExtra.ok(result)
                        .withTimeTrace(chartPlanReq.isTimeTrace(), timeTrace)
                        .withExplain(chartPlanReq.isExplain(), outputTrace);
                return res;
            }finally {
                // Runs even when doChartPlan throws, before the exception leaves the handler.
                Pipeline.clearAll();
            }
        }

        chartPlanReq.setIfStream(true);
        // The request gets a 32-character hex id, a UUID without its four hyphens, which is also
        // passed to the emitter factory.
        String id = UUID.randomUUID().toString().replace("-", "");
        chartPlanReq.setId(id);
        SseEmitter sseEmitter = sseEmitterCallbackComponent.generateSseEmitter(chartPlanReq, id);

        // An effectively final copy is needed because traceId may be reassigned above and the
        // lambda can only capture effectively final locals.
        String finalTraceId = traceId;
        // The emitter is returned before this task finishes; the finally block clears MDC and
        // Pipeline on the worker thread after the plan ends, even if it throws.
        CompletableFuture.runAsync(() -> {
            try {
                MdcUtil.setTraceId(finalTraceId);
                convoBoardProcess.doChartPlan4Stream(chartPlanReq);
            } finally {
                MdcUtil.clear();
                Pipeline.clearAll();
            }
        }, taskExecutorScrumbi);

        return sseEmitter;
    }


    @PostMapping({"/layout/design"})
    @ApiOperation(value = "看板布局规划")
    public ResultBeanExtra<JSONObject> layoutDesign(@RequestBody LayoutDesignReq layoutDesignReq,
                                              @RequestHeader(value = "locale",required = false) String locale) {
        log.info("layoutDesign#request: {}", JSONObject.toJSONString(layoutDesignReq));
        layoutDesignReq.setLocale(Objects.isNull(locale) ? "zh_CN": Locale.codeOf(locale).getLocale());
        layoutDesignReq.setToken(Pipeline.getUserToken());
        layoutDesignReq.setRouterKey(Pipeline.getRouterKey());
        layoutDesignReq.setMessageId(Pipeline.getMessageId());
        layoutDesignReq.setPtxId(Pipeline.getPtxId());

        if(StrUtil.isBlank(layoutDesignReq.getPtxId())){
            layoutDesignReq.setPtxId(MdcUtil.getTraceId());
        }
        
        try {
            JSONObject layoutDesignRes = convoBoardProcess.doLayoutDesign(layoutDesignReq);

            // Unlike chartPlan, layoutDesign reads its traces from Pipeline, so they must be taken
            // before the finally block calls clearAll.
            List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
            List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
            log.info("layoutDesign#res: {}", JSONObject.toJSONString(layoutDesignRes));


            ResultBeanExtra<JSONObject> res = ResultBeanExtra.ok(layoutDesignRes)
                    .withTimeTrace(layoutDesignReq.isTimeTrace(), timeTrace)
                    .withExplain(layoutDesignReq.isExplain(), outputTrace);
            return res;
        } finally {
            Pipeline.clearAll();
        }
    }


}
