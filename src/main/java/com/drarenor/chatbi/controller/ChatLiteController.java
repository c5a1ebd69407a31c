/*
 * Answers lite questions in two ways. doChatLite runs the LITE strategy synchronously.
 * doChatLiteV2 runs LITE_V2 synchronously when closeStream is set, and otherwise as a server-sent
 * event stream fed from taskExecutorScrumbi. Both fill the question with locale, token and router
 * key before processing, read the time and output traces from Pipeline afterwards, and stamp the
 * elapsed milliseconds as totalTime on the first result. The streaming path hands the MDC "PtxId"
 * value to the worker thread and completes the emitter with the error if processing throws.
 */
package com.drarenor.chatbi.controller;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.ResultBean;
import com.drarenor.chatbi.beans.pojos.QuestionLite;
import com.drarenor.chatbi.beans.vos.ResultBeanExtra;
import com.drarenor.chatbi.common.enums.Locale;
import com.drarenor.chatbi.common.util.MdcUtil;
import com.drarenor.chatbi.reasoning.constant.Strategy;
import com.drarenor.chatbi.reasoning.pipeline.Pipeline;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.process.ChatProcess;
import com.drarenor.chatbi.service.SseEmitterCallbackComponent;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.StopWatch;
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
@Api(value = "ChatLiteController",tags = "6.lite版本问数")
public class ChatLiteController {

    private static final Logger log = LoggerFactory.getLogger(ChatLiteController.class);

    @Resource
    private ChatProcess chatProcess;

    @Resource
    private SseEmitterCallbackComponent sseEmitterCallbackComponent;

    @Resource
    private Executor taskExecutorScrumbi;

    @PostMapping({"/chat/v1/lite"})
    @ApiOperation(value = "对话")
    public ResultBean<List<JSONObject>> doChatLite(@RequestBody QuestionLite question,
                                         @RequestHeader(value = "locale",required = false) String locale) {

        log.info("ScrumBIController#doChatLite#request: {}", question);
        // Started before locale and token are set, so totalTime covers the setup, doProcessLite
        // and the trace reads, not only the process call.
        StopWatch stopWatch = StopWatch.createStarted();

        // Only a missing header defaults to zh_CN; a present value is resolved through
        // Locale.codeOf.
        question.setLocale(Objects.isNull(locale) ? "zh_CN": Locale.codeOf(locale).getLocale());
        question.setToken(Pipeline.getUserToken());
        question.setRouterKey(Pipeline.getRouterKey());
        question.setStrategy(Strategy.LITE);
        List<JSONObject> chatResult =  chatProcess.doProcessLite(question);

        List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
        List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();

        stopWatch.stop();
        log.info("ScrumBIController#doChatLite elapsed time: {}ms", stopWatch.getTime());

        // totalTime goes only on the first element, and only when the list is non-empty and that
        // element is non-null; e.g. a run taking 850 ms sets chatResult.get(0).totalTime to 850.
        if(CollectionUtils.isNotEmpty(chatResult) && !Objects.isNull(chatResult.get(0))){
            chatResult.get(0).put("totalTime", stopWatch.getTime());
        }

        return ResultBeanExtra.ok(chatResult)
                .withTimeTrace(question.isTimeTrace(), timeTrace)
                .withExplain(question.isExplain(), outputTrace);
    }


    /**
     * 根据用户问题,返回结果
     */
    @PostMapping({"/chat/lite"})
    @ApiOperation(value = "对话")
    public Object doChatLiteV2(@RequestBody QuestionLite question,
                               @RequestHeader(value = "locale",required = false) String locale) {

        log.info("ScrumBIController#doChatLite#request: {}", JSONObject.toJSONString(question));

        question.setLocale(Objects.isNull(locale) ? "zh_CN": Locale.codeOf(locale).getLocale());
        question.setToken(Pipeline.getUserToken());
        question.setRouterKey(Pipeline.getRouterKey());
        question.setStrategy(Strategy.LITE_V2);

        // Read on the request thread because the streaming task runs on another thread; a ptxId
        // already supplied in the body takes precedence over this MDC value.
        String ptxId = MdcUtil.get("PtxId");

        if(StrUtil.isBlank(question.getPtxId())){
            question.setPtxId(ptxId);
        }

        // closeStream selects the blocking path, which returns a ResultBeanExtra instead of an
        // emitter.
        if(question.isCloseStream()){
            StopWatch stopWatch = StopWatch.createStarted();

            List<JSONObject> chatResult = chatProcess.doProcessLiteV2(question);

            List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
            List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();

            stopWatch.stop();
            log.info("ScrumBIController#doChatLiteV2 elapsed time: {}ms", stopWatch.getTime());

            if(CollectionUtils.isNotEmpty(chatResult) && !Objects.isNull(chatResult.get(0))){
                chatResult.get(0).put("totalTime", stopWatch.getTime());
            }

            return ResultBeanExtra.ok(chatResult)
                    .withTimeTrace(question.isTimeTrace(), timeTrace)
                    .withExplain(question.isExplain(), outputTrace);
        }

        question.setIfStream(true);
        // No separate stream id is generated here; the emitter is built from the question alone.
        SseEmitter sseEmitter  = sseEmitterCallbackComponent.generateSseEmitter(question);
        CompletableFuture.runAsync(() -> {
            try {
                MdcUtil.setTraceId(ptxId);
                chatProcess.doProcess4LiteStream(question);
            } catch (Exception e) {
                log.error("ChatLiteController#doProcess4LiteStream stream processing failed", e);
                sseEmitter.completeWithError(e);
            } finally {
                MdcUtil.clear();
            }
        }, taskExecutorScrumbi);

        return sseEmitter;
    }


}
