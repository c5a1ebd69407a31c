/*
 * Exposes four POST endpoints that hand PPT work to PPTGenerationProcess: question planning,
 * question regeneration, PPT generation and PPT refinement. Every handler first fills its request
 * with the locale, which defaults to zh_CN when the header is absent. It also copies in the user
 * token, router key, message id and ptx id read from Pipeline, using the MDC trace id when the ptx
 * id is blank. The regenerate, generate and refine handlers wrap the process result in
 * ResultBeanExtra with time and output traces, then clear Pipeline in a finally block. Question
 * planning can instead stream its result through an SseEmitter, running the work on the
 * taskExecutorScrumbi executor.
 */
package com.drarenor.chatbi.controller;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.PPTGenerateReq;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.PPTRefineReq;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.QuestionPlanningReq;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.QuestionReGenerateReq;
import com.drarenor.chatbi.beans.vos.ResultBeanExtra;
import com.drarenor.chatbi.common.enums.Locale;
import com.drarenor.chatbi.common.util.MdcUtil;
import com.drarenor.chatbi.reasoning.pipeline.Pipeline;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.process.PPTGenerationProcess;
import com.drarenor.chatbi.service.SseEmitterCallbackComponent;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;
import java.util.Objects;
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
@Api(value = "DataAttributionController", tags = {"4.ppt"})
public class PPTController {

    private static final Logger log = org.slf4j.LoggerFactory.getLogger(PPTController.class);
    // Does the real work for all four endpoints; the handlers here only prepare requests and shape
    // responses.
    @Resource
    private PPTGenerationProcess pPTGenerationProcess;

    // Builds the SseEmitter returned by the streaming branch of question planning.
    @Resource
    private SseEmitterCallbackComponent sseEmitterCallbackComponent;

    // Runs streaming question planning off the request thread, so the handler can return the
    // emitter at once.
    @Resource
    private Executor taskExecutorScrumbi;

    /**
     * 问句规划
     */
    @PostMapping(value = "/question/planning")
    @ApiOperation("问句规划")
    public Object questionPlanning(@RequestBody QuestionPlanningReq questionPlanningReq
            , @RequestHeader(value = "locale", required = false) String locale) {
        log.info("questionPlanning#request: {}", JSONObject.toJSONString(questionPlanningReq));
        // A missing header yields zh_CN; otherwise the header code is mapped through Locale.codeOf
        // and its locale string is stored.
        questionPlanningReq.setLocale(Objects.isNull(locale) ? "zh_CN" : Locale.codeOf(locale).getLocale());
        // Caller context is copied onto the request object, which is what the streaming branch
        // carries into the executor thread.
        questionPlanningReq.setToken(Pipeline.getUserToken());
        questionPlanningReq.setRouterKey(Pipeline.getRouterKey());
        questionPlanningReq.setMessageId(Pipeline.getMessageId());
        questionPlanningReq.setPtxId(Pipeline.getPtxId());
        // A blank ptx id from Pipeline is replaced by the current MDC trace id.
        if (StrUtil.isBlank(questionPlanningReq.getPtxId())) {
            questionPlanningReq.setPtxId(MdcUtil.getTraceId());
        }
        // The MDC value under PtxId is preferred, with the plain trace id as fallback; it is
        // captured now so the worker thread can set it again.
        String traceId = MdcUtil.get("PtxId");
        if(StrUtil.isBlank(traceId)){
            traceId=MdcUtil.getTraceId();
        }
        // closeStream true selects the blocking path; any other value streams.
        if (questionPlanningReq.isCloseStream()) {
            // 不走流
            JSONObject questionPlanningResult = pPTGenerationProcess.doQuestionPlanning(questionPlanningReq);
            // The process returns its traces inside the result object, so they are taken out and
            // removed before the result becomes the response data, and are passed back only
            // through withTimeTrace and withExplain.
            List<Map<String, String>> timeTrace = (List<Map<String, String>>) questionPlanningResult.get("timeTrace");
            List<Map<String, Output>> outputTrace = (List<Map<String, Output>>) questionPlanningResult.get("outputTrace");
            questionPlanningResult.remove("timeTrace");
            questionPlanningResult.remove("outputTrace");
            // Each trace is passed together with the request flag that asks for it.
            ResultBeanExtra<JSONObject> res = ResultBeanExtra.ok(questionPlanningResult)
                    .withTimeTrace(questionPlanningReq.isTimeTrace(),timeTrace)
                    .withExplain(questionPlanningReq.isExplain(), outputTrace);
            return res;
        }else{
            // The request is marked as streaming before the emitter is built from it.
            questionPlanningReq.setIfStream(true);
            SseEmitter sseEmitter = sseEmitterCallbackComponent.generateSseEmitter(questionPlanningReq);
            // The lambda below needs an effectively final copy, because traceId may be reassigned
            // above.
            String finalTraceId = traceId;
            log.info("ptxdid:{}",questionPlanningReq.getPtxId());
            log.info("finalTraceId:{}",finalTraceId);
            // The work is queued on taskExecutorScrumbi and the emitter is returned straight away,
            // so the HTTP response stays open while planning runs.
            CompletableFuture.runAsync(()->{
                try {
                    MdcUtil.setTraceId(finalTraceId);
                    pPTGenerationProcess.doQuestionPlanning4Stream(questionPlanningReq);
                } catch (Exception e) {
                    // A failure is logged and the emitter is completed with the error, so the
                    // client's stream ends instead of hanging.
                    log.error("PPTController#doQuestionPlanning4Stream stream processing failed", e);
                    sseEmitter.completeWithError(e);
                }finally {
                    // MDC and Pipeline values set on this pooled thread are cleared so they do not
                    // carry over to the next task it runs.
                    MdcUtil.clear();
                    Pipeline.clearAll();
                }
            },taskExecutorScrumbi);
            return sseEmitter;
        }
    }

    /**
     * 重新生成问句
     */
    @PostMapping(value = "/question/reGenarate")
    @ApiOperation("重新生成问句")
    public ResultBeanExtra<JSONObject> questionReGenarate(@RequestBody QuestionReGenerateReq questionReGenarateReq
            , @RequestHeader(value = "locale", required = false) String locale) {
        // Request enrichment matches question planning, but this endpoint always answers
        // synchronously.
        log.info("questionReGenarate#request: {}", JSONObject.toJSONString(questionReGenarateReq));
        questionReGenarateReq.setLocale(Objects.isNull(locale) ? "zh_CN" : Locale.codeOf(locale).getLocale());
        questionReGenarateReq.setToken(Pipeline.getUserToken());
        questionReGenarateReq.setRouterKey(Pipeline.getRouterKey());
        questionReGenarateReq.setMessageId(Pipeline.getMessageId());
        questionReGenarateReq.setPtxId(Pipeline.getPtxId());
        if (StrUtil.isBlank(questionReGenarateReq.getPtxId())) {
            questionReGenarateReq.setPtxId(MdcUtil.getTraceId());
        }
        try {
            JSONObject questionReGenarateRes = pPTGenerationProcess.doQuestionReGenarate(questionReGenarateReq);
            // Unlike planning, the traces are read from Pipeline, and they must be read here
            // before the finally block clears it.
            List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
            List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
            log.info("questionReGenarate#res: {}", JSONObject.toJSONString(questionReGenarateRes));
            ResultBeanExtra<JSONObject> res = ResultBeanExtra.ok(questionReGenarateRes)
                    .withTimeTrace(questionReGenarateReq.isTimeTrace(), timeTrace)
                    .withExplain(questionReGenarateReq.isExplain(), outputTrace);
            return res;
        }finally {
            // Runs even when the process throws, so Pipeline state from a failed call is cleared
            // too.
            Pipeline.clearAll();
        }
    }

    /**
     * 生成ppt
     */
    @PostMapping(value = "/ppt/genarate")
    @ApiOperation("生成ppt")
    public ResultBeanExtra<JSONObject> pPTGenarate(@RequestBody PPTGenerateReq pPTGenerateReq
            , @RequestHeader(value = "locale", required = false) String locale) {
        // Same enrichment, delegation and trace handling as question regeneration, with
        // doPPTGenarate doing the work.
        log.info("pPTGenarate#request: {}", JSONObject.toJSONString(pPTGenerateReq));
        pPTGenerateReq.setLocale(Objects.isNull(locale) ? "zh_CN" : Locale.codeOf(locale).getLocale());
        pPTGenerateReq.setToken(Pipeline.getUserToken());
        pPTGenerateReq.setRouterKey(Pipeline.getRouterKey());
        pPTGenerateReq.setMessageId(Pipeline.getMessageId());
        pPTGenerateReq.setPtxId(Pipeline.getPtxId());
        if (StrUtil.isBlank(pPTGenerateReq.getPtxId())) {
            pPTGenerateReq.setPtxId(MdcUtil.getTraceId());
        }
        try {
            JSONObject pptGenarateRes = pPTGenerationProcess.doPPTGenarate(pPTGenerateReq);
            List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
            List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
            log.info("pPTGenarate#res: {}", JSONObject.toJSONString(pptGenarateRes));
            ResultBeanExtra<JSONObject> res = ResultBeanExtra.ok(pptGenarateRes)
                    .withTimeTrace(pPTGenerateReq.isTimeTrace(), timeTrace)
                    .withExplain(pPTGenerateReq.isExplain(), outputTrace);
            return res;
        }finally {
            // Clears Pipeline whether generation succeeds or throws.
            Pipeline.clearAll();
        }
    }

    /**
     * ppt提炼
     */
    @PostMapping(value = "/ppt/refine")
    @ApiOperation("ppt提炼")
    public ResultBeanExtra<String> pPTRefine(@RequestBody PPTRefineReq pptRefineReq
            , @RequestHeader(value = "locale", required = false) String locale) {
        // Only the data field is logged here, not the whole request as the other endpoints do.
        log.info("pPTRefine#req: {}", pptRefineReq.getData());
        pptRefineReq.setLocale(Objects.isNull(locale) ? "zh_CN" : Locale.codeOf(locale).getLocale());
        pptRefineReq.setToken(Pipeline.getUserToken());
        pptRefineReq.setRouterKey(Pipeline.getRouterKey());
        pptRefineReq.setMessageId(Pipeline.getMessageId());
        pptRefineReq.setPtxId(Pipeline.getPtxId());
        if (StrUtil.isBlank(pptRefineReq.getPtxId())) {
            pptRefineReq.setPtxId(MdcUtil.getTraceId());
        }
        try {
            // Refinement yields a plain string, so the response is typed ResultBeanExtra<String>.
            String data = pPTGenerationProcess.pPTRefine(pptRefineReq);
            List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
            List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
            log.info("pPTRefine#res: {}", data);
            ResultBeanExtra<String> res = ResultBeanExtra.ok(data)
                    .withTimeTrace(pptRefineReq.isTimeTrace(), timeTrace)
                    .withExplain(pptRefineReq.isExplain(), outputTrace);
            return res;
        }finally {
            // Clears Pipeline whether refinement succeeds or throws.
            Pipeline.clearAll();
        }
    }
}
