/*
 * Streams the progress of a staged analysis to a client over server-sent events, stage by stage:
 * file check, sheet match, intention analysis, then the final result. Each async method first
 * records its stage text in a "processStreamData" object inside the caller's JSON context. If
 * streaming is on, it then hands a task to sseSendExecutor that waits on the previous stage's
 * latch in SseContext, types the message out one character at a time, and counts down its own
 * latch so the next stage can proceed. A stage stops typing early and flushes the rest of its text
 * once the next stage sets its state flag. sendResult sets the last flag, waits on every latch
 * with timeouts, closes any stage still open with a fail event, then sends the result and a done
 * event.
 */
package com.drarenor.chatbi.reasoning.sse;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.EventData;
import com.drarenor.chatbi.common.enums.SseEventlEnum;
import com.drarenor.chatbi.common.enums.SseStepEnum;
import com.drarenor.chatbi.common.util.SseEmitterUtils;
import com.drarenor.chatbi.reasoning.context.SseContext;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SseSendService4Lite {

    private static final Logger log = LoggerFactory.getLogger(SseSendService4Lite.class);

    @Resource
    private Executor sseSendExecutor;

    /**
     * Delay before each streamed character. At 100 ms, a 50-character message takes about 5
     * seconds to type out unless the next stage cuts it short.
     */
    private static int printIntervalMilliseconds = 100;


    /**
     * Records FILE_CHECK_START before sending the title. sendResult reads that step later and
     * sends a fail completion if the file check never advanced past it.
     */
    public void sendFileCheckTitle(String requestId, String locale){
        try {
            // Only the exact locale "zh_TW" gets Traditional conversion. Any other value,
            // including null, keeps the Simplified text.
            String answer = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("文件校验") : "文件校验";
            SseContext.putSseStep(requestId, SseStepEnum.FILE_CHECK_START.getCode());
            EventData analysicEventData = new EventData(SseEventlEnum.SCRUMBI_ANALYSIC.getEvent(), SseEventlEnum.SseEventDataTypeEnum.ANALYSIC.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), answer, "success");
            SseEmitterUtils.sendEventDataReduceLog(requestId, analysicEventData);
        } catch (Exception e) {
            // Send errors are logged and swallowed, so the caller's flow continues.
            log.error("发送文件校验标题异常：{}",e);
        }
    }

    /**
     * The context is updated even when ifStream is false. In that case the method returns before
     * anything is sent or any SseContext state is initialised.
     */
    public void asyncSendFCDetailAndSMTitle(String requestId, String msg, String locale, boolean ifStream, JSONObject context, boolean success){
        buildFileCheckDetailAndSheetMatchTitle(context, locale, msg, success);
        if(!ifStream){
            return;
        }
        // Runs before the task is submitted, so whatever it sets up for this request is in place
        // before this task or the sheet-match stage reads the sheet-match latch and state.
        SseContext.initSheetMatch(requestId);
        // 发送 文件校验 title
        sendFileCheckTitle(requestId, locale);

        final String finalMsg = msg;
        CompletableFuture.runAsync(() -> {
            try {
                String answer  = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(finalMsg) : finalMsg;
                // Splitting on "" gives one element per character, so "abc" becomes "a", "b", "c".
                // An empty message gives a single empty element, which is sent as one empty event.
                String[] answerSplit = answer.split("");
                // 发送content
                for(int i = 0 ; i < answerSplit.length; i++){
                    // 判断是否 sheet match 已经给出了结果
                    if(SseContext.getSheetMatchState(requestId)){
                        // Once the sheet-match stage has flagged its start, the untyped remainder
                        // goes out as one event. For "abcd" with the flag seen at i = 2, "cd" is
                        // sent and the loop ends.
                        EventData detail = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.FILE_CHECK.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), answer.substring(i), "success");
                        SseEmitterUtils.sendEventDataReduceLog(requestId, detail);
                        break;
                    }
                    // Sleeps before every character, including the first. An interrupt here lands
                    // in the catch below.
                    Thread.sleep(printIntervalMilliseconds);
                    EventData detail = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.FILE_CHECK.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), answerSplit[i], "success");
                    SseEmitterUtils.sendEventDataReduceLog(requestId, detail);
                }

                // On failure the completion event and the sheet-match title are skipped, but the
                // latch is still counted down. This keeps the sheet-match task and sendResult from
                // waiting out their full timeouts. The step stays at FILE_CHECK_START unless a
                // later stage changes it, so sendResult will close the stage with a fail.
                if(!success){
                    CountDownLatch sheetMatchLatch = SseContext.getSheetMatchLatch(requestId);
                    sheetMatchLatch.countDown();
                    return;
                }

                // success is always true at this point, so the status resolves to "success".
                EventData compleateEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                        null, success ? "success" : "fail");
                SseEmitterUtils.sendEventDataReduceLog(requestId, compleateEventData);
                // The completion step is recorded before SHEET_MATCH_START is set just below. The
                // stored step therefore ends at the sheet-match start, and sendResult treats sheet
                // match as the open stage.
                SseContext.putSseStep(requestId, SseStepEnum.FILE_CHECK_COMPLEATE.getCode());

                String sheetMatchTitle = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("页签匹配") : "页签匹配";
                SseContext.putSseStep(requestId, SseStepEnum.SHEET_MATCH_START.getCode());
                EventData sheetMatchTitleEventData = new EventData(SseEventlEnum.SCRUMBI_ANALYSIC.getEvent(), SseEventlEnum.SseEventDataTypeEnum.SHEET_MATCH.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), sheetMatchTitle, "success");
                SseEmitterUtils.sendEventDataReduceLog(requestId, sheetMatchTitleEventData);
                CountDownLatch sheetMatchLatch = SseContext.getSheetMatchLatch(requestId);
                // Counted down only after the sheet-match title is out. This lets the sheet-match
                // task, blocked in its await, start typing after the title.
                sheetMatchLatch.countDown();
            } catch (Exception e) {
                if(e instanceof InterruptedException){
                    // Restores the interrupt flag that Thread.sleep cleared before the exception
                    // is logged.
                    Thread.currentThread().interrupt();
                }
                log.error("异步发送文件校验内容和页签匹配标题异常：{}",e);
            }

        }, sseSendExecutor);
    }

    /**
     * Mirrors the file-check method one stage later. Note that ifStream is a Boolean here and is
     * unboxed by the check below.
     */
    public void asyncSendSMDetailAndIATitle(String requestId, String msg, String locale, Boolean ifStream, JSONObject context, boolean success){
        buildSheetMatchDetailAndIntentAnalysisTitle(context, locale, msg, success);
        if(!ifStream){
            return;
        }
        SseContext.initIntentionAnalysic4Lite(requestId);
        final String finalMsg = msg;
        // 异步发送
        CompletableFuture.runAsync(() -> {
            try {
                // Setting this flag first makes the file-check task, if it is still typing, flush
                // its remainder. The task then waits up to 60 seconds for the file-check latch.
                SseContext.putSheetMatchState(requestId, true);
                CountDownLatch sheetMatchLatch = SseContext.getSheetMatchLatch(requestId);
                boolean await = sheetMatchLatch.await(60, TimeUnit.SECONDS);
                // A timed-out wait returns false, which is not logged. Streaming goes ahead
                // anyway, so sheet-match text can interleave with unfinished file-check output.
                if(await){
                    log.info("asyncSendSMDetailAndIATitle成功");
                }
                String answer = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(finalMsg) : finalMsg;
                String[] answerSplit = answer.split("");
                // 发送详细流式化内容
                for(int i = 0; i < answerSplit.length; i++){
                    // 判断意图解析是否已经给出了结果
                    if(SseContext.getIntentionAnalysic4LiteState(requestId)){
                        // Same early-flush rule as the file-check loop, triggered here by the
                        // intention-analysis stage's flag.
                        EventData sheetMatchEventData = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.SHEET_MATCH.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                                answer.substring(i), "success");
                        SseEmitterUtils.sendEventDataReduceLog(requestId, sheetMatchEventData);
                        break;
                    }
                    Thread.sleep(printIntervalMilliseconds);
                    EventData sheetMatchEventData = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.SHEET_MATCH.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                            answerSplit[i], "success");
                    SseEmitterUtils.sendEventDataReduceLog(requestId, sheetMatchEventData);
                }
                EventData sheetMatchCompleateEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                        null, success ? "success" : "fail");
                SseEmitterUtils.sendEventDataReduceLog(requestId, sheetMatchCompleateEventData);
                // SHEET_MATCH_COMPLEATE is written only after the completion event is sent. A
                // failure therefore leaves this as the final step, and sendResult sends no extra
                // fail for this stage.
                SseContext.putSseStep(requestId, SseStepEnum.SHEET_MATCH_COMPLEATE.getCode());

                // 失败则不再发送意图解析标题
                if(!success){
                    // The latch is released on failure too, so the intention-analysis task and
                    // sendResult are not held for their timeouts.
                    CountDownLatch latch = SseContext.getIntentionAnalysic4LiteLatch(requestId);
                    latch.countDown();
                    return;
                }

                String intention_analysic_title = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("意图解析") : "意图解析";
                SseContext.putSseStep(requestId, SseStepEnum.INTENTION_ANALYSIC_4_LITE_START.getCode());
                EventData intentionAnalysicTitleEventData = new EventData(SseEventlEnum.SCRUMBI_ANALYSIC.getEvent(), SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS_4_LITE.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                        intention_analysic_title, "success");
                SseEmitterUtils.sendEventDataReduceLog(requestId, intentionAnalysicTitleEventData);

                // Released only after the intention-analysis title is sent, so the detail task in
                // asyncSendIntentAnalysisDetail starts typing after its heading.
                CountDownLatch latch = SseContext.getIntentionAnalysic4LiteLatch(requestId);
                latch.countDown();

            } catch (Exception e) {
                if(e instanceof InterruptedException){
                    Thread.currentThread().interrupt();
                }
                log.error("异步发送任务规划内容和数据查询标题异常：{}",e);
            }
        }, sseSendExecutor);
    }

    /**
     * Parameter order differs from the other stages: locale comes before msg. msg is effectively
     * final, so the lambda can capture it directly.
     */
    public void asyncSendIntentAnalysisDetail(String requestId, String locale, String msg, JSONObject context, Boolean ifStream, Boolean success){
        buildIntentionAnalysisDetail(context, msg, locale, success);
        if(!ifStream){
            return;
        }
        SseContext.initResult4Lite(requestId);
        CompletableFuture.runAsync(() -> {
            try {
                // Flags this stage as started so the sheet-match typing loop flushes. It then
                // waits up to 60 seconds on the latch that asyncSendSMDetailAndIATitle counts
                // down.
                SseContext.putIntentionAnalysic4LiteState(requestId, true);
                CountDownLatch intentionAnalysic4LiteLatch = SseContext.getIntentionAnalysic4LiteLatch(requestId);
                boolean await = intentionAnalysic4LiteLatch.await(60, TimeUnit.SECONDS);
                if(await){
                    log.info("asyncSendIntentAnalysisDetail成功");
                }
                String answer = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(msg) : msg;
                String[] answerSplit = answer.split("");
                // 流式输出
                for(int i = 0; i < answerSplit.length; i++){
                    // The flag is set by sendResult. Once the final result is on its way, the
                    // remaining analysis text goes out in one event.
                    if(SseContext.getResult4LiteState(requestId)){
                        EventData intentionAnalysisEventData = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS_4_LITE.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                                answer.substring(i), "success");
                        SseEmitterUtils.sendEventDataReduceLog(requestId, intentionAnalysisEventData);
                        break;
                    }
                    Thread.sleep(printIntervalMilliseconds);
                    EventData intentionAnalysisEventData = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS_4_LITE.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                            answerSplit[i], "success");
                    SseEmitterUtils.sendEventDataReduceLog(requestId, intentionAnalysisEventData);
                }
                EventData intentionAnalysisCompleateEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                        null, success ? "success" : "fail");
                SseEmitterUtils.sendEventDataReduceLog(requestId, intentionAnalysisCompleateEventData);
                SseContext.putSseStep(requestId, SseStepEnum.INTENTION_ANALYSIC_4_LITE_COMPLEATE.getCode());

                CountDownLatch result4LiteLatch = SseContext.getResult4LiteLatch(requestId);
                // Releases the third latch that sendResult waits on before it sends the result.
                result4LiteLatch.countDown();
            } catch (Exception e) {
                if(e instanceof InterruptedException){
                    Thread.currentThread().interrupt();
                }
                log.error("异步发送报告内容异常：{}",e);
            }
        }, sseSendExecutor);
    }


    /**
     * Blocks the calling thread up to 30 + 30 + 60 = 120 seconds while the earlier stages finish.
     * Its first step sets the result flag so the intention-analysis typing loop flushes at once.
     */
    public void sendResult(String requestId, String res, Boolean success){
        try {
            SseContext.putResult4LiteState(requestId, true);
            CountDownLatch sheetMatchLatch = SseContext.getSheetMatchLatch(requestId);
            // A latch can be absent for this request, for example when streaming was off. That
            // wait is skipped, and a timeout only logs and moves on.
            if(Objects.nonNull(sheetMatchLatch)){
                boolean sheetMatchAwait = sheetMatchLatch.await(30, TimeUnit.SECONDS);
                if(sheetMatchAwait){
                    log.info("sheetMatchLatch成功");
                }else {
                    log.info("sheetMatchLatch超时");
                }
            }
            CountDownLatch intentionAnalysic4LiteLatch = SseContext.getIntentionAnalysic4LiteLatch(requestId);
            if(Objects.nonNull(intentionAnalysic4LiteLatch)){
                boolean intentionAnalysicAwait = intentionAnalysic4LiteLatch.await(30, TimeUnit.SECONDS);
                if(intentionAnalysicAwait){
                    log.info("intentionAnalysic4LiteLatch成功");
                }else {
                    log.info("intentionAnalysic4LiteLatch超时");
                }
            }

            CountDownLatch result4LiteLatch = SseContext.getResult4LiteLatch(requestId);
            if(Objects.nonNull(result4LiteLatch)){
                boolean await = result4LiteLatch.await(60, TimeUnit.SECONDS);
                if(await){
                    log.info("sendResult成功");
                }else {
                    log.info("sendResult超时");
                }
            }

            // A stored step ending in START means that stage's completion event was never sent.
            // For example, a failed file check leaves FILE_CHECK_START, so a fail completion goes
            // out before the result.
            String sseStep = SseContext.getSseStep(requestId);
            // 文件校验还没完毕
            if(SseStepEnum.FILE_CHECK_START.getCode().equalsIgnoreCase(sseStep)){
                EventData eventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "fail");
                SseEmitterUtils.sendEventData(requestId, eventData);
            } else if(SseStepEnum.SHEET_MATCH_START.getCode().equalsIgnoreCase(sseStep)){
                // 页签匹配还没完毕
                EventData eventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "fail");
                SseEmitterUtils.sendEventData(requestId, eventData);
            } else if(SseStepEnum.INTENTION_ANALYSIC_4_LITE_START.getCode().equalsIgnoreCase(sseStep)){
                // 意图解析还没完毕
                EventData eventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "fail");
                SseEmitterUtils.sendEventData(requestId, eventData);
            }


            // The step is set to RESULT before the result event is sent.
            SseContext.putSseStep(requestId, SseStepEnum.RESULT.getCode());
            EventData resultEventData = new EventData(SseEventlEnum.SCRUMBI_RESULT.getEvent(), SseEventlEnum.SseEventDataTypeEnum.RESULT.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), res,
                    success ? "success" : "fail");
            SseEmitterUtils.sendEventData(requestId, resultEventData);
        } catch (Exception e) {
            if(e instanceof InterruptedException){
                Thread.currentThread().interrupt();
            }
            log.error("异步发送最终结果异常：{}",e);
        }finally {
            // Runs even after an exception or interrupt, so the client always receives the done
            // event.
            EventData doneEventData = new EventData(SseEventlEnum.SCRUMBI_DONE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "success");
            SseEmitterUtils.sendEventData(requestId, doneEventData);
        }

    }

    /**
     * Takes the shared progress object from the context or starts a new one; a stored value that
     * is not a JSONObject makes the cast throw. The object is always put back, because a fresh
     * default object is not yet in the context.
     */
    private void buildFileCheckDetailAndSheetMatchTitle(JSONObject context, String locale, String msg, boolean success){
        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());
        // file check content
        String detail = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(msg) : msg;
        String file_check_title = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("文件校验") : "文件校验";
        JSONObject file_check = new JSONObject();
        file_check.put("title", file_check_title);
        file_check.put("content", detail);
        file_check.put("status", success);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.FILE_CHECK.getType(), file_check);

        if(!success){
            context.put("processStreamData", processStreamData);
            return;
        }


        // Only on success is a sheet-match placeholder added: a title with status false and no
        // content. The next stage's builder replaces it.
        String sheet_match_title = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("页签匹配") : "页签匹配";
        JSONObject sheet_match = new JSONObject();
        sheet_match.put("title", sheet_match_title);
        sheet_match.put("status", false);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.SHEET_MATCH.getType(), sheet_match);

        context.put("processStreamData", processStreamData);
    }

    /**
     * Replaces the whole sheet-match entry rather than merging into it, so the placeholder's
     * fields do not carry over.
     */
    private void buildSheetMatchDetailAndIntentAnalysisTitle(JSONObject context, String locale, String msg, boolean success){
        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());
        // sheet match content
        String detail = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(msg) : msg;
        String sheet_match_title = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("页签匹配") : "页签匹配";

        JSONObject sheet_match = new JSONObject();
        sheet_match.put("title", sheet_match_title);
        sheet_match.put("content", detail);
        sheet_match.put("status", success);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.SHEET_MATCH.getType(), sheet_match);
        if(!success){
            context.put("processStreamData", processStreamData);
            return;
        }


        // Adds an intention-analysis placeholder with status false, which
        // buildIntentionAnalysisDetail later fills in.
        String intention_analysic_4_lite_title = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("意图解析") : "意图解析";
        JSONObject intention_analysic_4_lite = new JSONObject();
        intention_analysic_4_lite.put("title", intention_analysic_4_lite_title);
        intention_analysic_4_lite.put("status", false);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS_4_LITE.getType(), intention_analysic_4_lite);

        context.put("processStreamData", processStreamData);
    }

    private void buildIntentionAnalysisDetail(JSONObject context, String msg, String locale, Boolean intentionAnalysicRes){

        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());

        // intention analysis content
        String detail = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(msg) : msg;

        // Unlike the other builders, this merges into the existing entry, keeping the
        // placeholder's title. If no placeholder exists, for example after a failed sheet match,
        // the entry has content and status but no title.
        JSONObject intentionAnalysis = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS_4_LITE.getType(), new JSONObject());
        intentionAnalysis.put("content", detail);
        // The status is stored as the given Boolean, so a null value is stored as null.
        intentionAnalysis.put("status", intentionAnalysicRes);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS_4_LITE.getType(), intentionAnalysis);
        context.put("processStreamData", processStreamData);
    }



}
