/*
 * Streams a conversation's intention-analysis text to an SSE client and then sends the final
 * result, coordinating the two through per-request state in SseContext. asyncSendIntentionAnalysic
 * caches the text in the request context. When streaming, it sends the text one character at a
 * time on sseSendExecutor, then sends a completion event and counts down the request's latch.
 * sendResult marks the result as started, waits up to 30 seconds on that latch, sends the result,
 * and always finishes with a done event.
 */
package com.drarenor.chatbi.reasoning.sse;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.EventData;
import com.drarenor.chatbi.common.enums.SseEventlEnum;
import com.drarenor.chatbi.common.util.SseEmitterUtils;
import com.drarenor.chatbi.reasoning.context.SseContext;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SseSendService4ConvoBoard {

    private static final Logger log = LoggerFactory.getLogger(SseSendService4ConvoBoard.class);

    @Resource
    private Executor sseSendExecutor;

    /**
     * Delay before each character, so a 40-character message takes about 4 seconds to stream.
     */
    private static int otherMilliseconds = 100;

    /**
     * The context is updated before the ifStream check, so the analysis is cached even when
     * nothing is streamed.
     */
    public void asyncSendIntentionAnalysic(String requestId, String msg, String locale, boolean ifStream,
                                           JSONObject context, Boolean success) {
        //缓存意图分析内容
        buildIntentionAnalysic(context, locale, msg, success);
        if (!ifStream) {
            return;
        }
        CompletableFuture.runAsync(() -> {
            try {
                // 意图分析中间类型内容
                String answer = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(msg) : msg;
                // Each piece is one char, so i also indexes answer and substring(i) is exactly the
                // unsent tail. An empty msg still yields one empty piece and one empty event.
                String[] answerSplit = answer.split("");
                for (int i = 0; i < answerSplit.length; i++) {
                    // Once sendResult has set the state, the rest goes out in one event. For
                    // "abcd" with the flag seen at i = 2, the client receives a, then b, then cd.
                    if (SseContext.getConvoBoardResultState(requestId)) {
                        //结果已开始发送 剩余部分一次性发出
                        EventData analysicDetailEventData = new EventData(
                                SseEventlEnum.MESSAGE_DETAIL.getEvent(),
                                SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS_4_CONVOBOARD.getType(),
                                SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                                answer.substring(i),
                                "success");
                        SseEmitterUtils.sendEventDataReduceLog(requestId, analysicDetailEventData);
                        break;
                    }
                    //各个字符间隔 otherMilliseconds 发出
                    Thread.sleep(otherMilliseconds);
                    EventData analysicDetailEventData = new EventData(
                            SseEventlEnum.MESSAGE_DETAIL.getEvent(),
                            SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS_4_CONVOBOARD.getType(),
                            SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                            answerSplit[i],
                            "success");
                    SseEmitterUtils.sendEventDataReduceLog(requestId, analysicDetailEventData);
                }
                //意图分析结束
                EventData analysicCompleateEventData = new EventData(
                        SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(),
                        null,
                        SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                        null,
                        success ? "success" : "fail");
                SseEmitterUtils.sendEventDataReduceLog(requestId, analysicCompleateEventData);
                // The countdown comes after the completion event, so a result waiting on this
                // latch is sent after it. If anything above throws, the countdown is skipped and
                // sendResult waits out its 30 seconds.
                CountDownLatch convoBoardResultLatch = SseContext.getConvoBoardResultLatch(requestId);
                convoBoardResultLatch.countDown();
            } catch (Exception e) {
                // Restores the interrupt flag when the sleep was interrupted. Other failures are
                // only logged.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                log.error("异步发送意图分析异常：{}", e);
            }
        }, sseSendExecutor);
    }

    /**
     * Reads or creates the processStreamData map and its intention-analysis entry, then overwrites
     * content and status. Both are put back, so the context holds them even if they were absent.
     */
    private void buildIntentionAnalysic(JSONObject context, String locale, String msg, Boolean success) {
        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());
        String detail = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(msg) : msg;
        JSONObject intentionAnalysis = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS_4_CONVOBOARD.getType(), new JSONObject());
        intentionAnalysis.put("content", detail);
        intentionAnalysis.put("status", success);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS_4_CONVOBOARD.getType(), intentionAnalysis);
        context.put("processStreamData", processStreamData);
    }

    public void sendResult(String requestId, String res, boolean success) {
        try {
            // Set before waiting, so a running stream flushes its remainder at its next character
            // check instead of spending 100 ms per remaining character.
            SseContext.putConvoBoardResultState(requestId, true);
            CountDownLatch convoBoardResultLatch = SseContext.getConvoBoardResultLatch(requestId);
            // The result is sent whether the latch opened or the 30 seconds ran out; only the log
            // line differs.
            boolean await = convoBoardResultLatch.await(30, TimeUnit.SECONDS);
            if (await) {
                log.info("sendResult成功");
            } else {
                log.info("sendResult超时");
            }
            //指标结果
            EventData resultEventData = new EventData(
                    SseEventlEnum.SCRUMBI_RESULT.getEvent(),
                    SseEventlEnum.SseEventDataTypeEnum.RESULT.getType(),
                    SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                    res,
                    success ? "success" : "fail");
            SseEmitterUtils.sendEventData(requestId, resultEventData);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error("异步发送最终结果异常：{}", e);
        } finally {
            //结束推送
            EventData doneEventData = new EventData(
                    SseEventlEnum.SCRUMBI_DONE.getEvent(),
                    null,
                    SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                    null,
                    "success");
            // Being in finally, the done event is sent even when waiting or sending the result
            // failed.
            SseEmitterUtils.sendEventData(requestId, doneEventData);
        }
    }
}
