/*
 * Streams a five-stage analysis to a client as server-sent events, and mirrors each stage's
 * heading, text and status into the caller's JSONObject context under processStreamData. Each
 * asyncSend...Detail...Title call first stores its text. When streaming, it then runs a task on
 * sseSendExecutor that waits up to 60 seconds on its stage's SseContext latch and sends the text
 * one character per event. The task ends with a completion event and the next stage's heading,
 * then counts down the next stage's latch. Per-request state flags let a stage flush its remaining
 * text once the next stage's call arrives, and sendResult closes the stream.
 */
package com.drarenor.chatbi.service;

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
import org.springframework.stereotype.Service;

/**
 * Every public method takes the request id that keys SseContext and SseEmitterUtils. The build
 * step that updates context runs before the ifStream check, so the context is filled in for
 * streaming and non-streaming calls alike.
 */
@Service
public class SseSendService4AutoData {

    private static final Logger log = LoggerFactory.getLogger(SseSendService4AutoData.class);

    /**
     * Runs every stage task. A task holds its thread through a wait of up to 60 seconds and then
     * the whole character drip, so the pool size caps how many stages can stream at once.
     */
    @Resource
    private Executor sseSendExecutor;

    /**
     * Pause in milliseconds before each character of the intention-analysis and fusion-analysis
     * text. A 30-character text takes about 30 × 100 = 3000 ms if no later stage cuts it short.
     */
    private static int otherMilliseconds = 100;

    /**
     * Pause per character for the task-plan text, the slowest stage. 20 characters take about 20 ×
     * 350 = 7000 ms unless the data-query call arrives first.
     */
    private static int TPMilliseconds = 350;

    /**
     * Pause per character for data-query text; 500 characters take about 500 × 10 = 5000 ms.
     */
    private static int dataQueryMilliseconds = 10;

    /**
     * 异步发送意图分析标题 智能数据
     * @param requestId 事件id
     * @param locale
     *
     */
    public void  asyncSendIntentionAnalysicTitle4AutoData(String requestId, String locale) {
        // Runs on the caller's thread before the task is scheduled, so this init has already
        // happened when asyncSendIADetailAndTPTitle, which calls this method first, goes on to
        // look up the same latch.
        SseContext.initIntentionAnalysic4AutoData(requestId);
        CompletableFuture.runAsync(() -> {
            try {
                // Markdown heading for the intention stage. Under locale zh_TW it is converted to
                // traditional Chinese with opencc4j, as every text in this class is.
                String answer = "# 意图分析\n";
                if("zh_TW".equals(locale)) {
                    answer = ZhConverterUtil.toTraditional(answer);
                }
                // Fetched on the executor thread after the init above; it is counted down only
                // once the heading has been sent.
                CountDownLatch latch = SseContext.getIntentionAnalysic4AutoDataLatch(requestId);
                // Recording the START step lets sendResult see that this stage began but never
                // completed, and send a fail completion for it.
                SseContext.putSseStep(requestId, SseStepEnum.INTENTION_ANALYSIC_4_AUTODATA_START.getCode());
                // The heading goes out as an analysic event. The detail text that follows uses
                // MESSAGE_DETAIL events of the same data type.
                EventData analysicEventData = new EventData(SseEventlEnum.SCRUMBI_ANALYSIC.getEvent(), SseEventlEnum.SseEventDataTypeEnum.ANALYSIC.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), answer, "success");
                SseEmitterUtils.sendEventData(requestId, analysicEventData);
                // Releases the task in asyncSendIADetailAndTPTitle that waits on this latch, so
                // the detail text follows the heading.
                latch.countDown();
            } catch (Exception e) {
                // Only logged. The countDown above is then skipped, so the waiting detail task
                // carries on after its 60-second timeout.
                log.error("异步发送意图分析title异常：{}", e);
            }
        }, sseSendExecutor);

    }

    /**
     * 异步发送意图分析内容和任务规划标题
     * @param requestId 事件id
     * @param msg 消息内容
     * @param locale
     * @param context 上下文
     *
     */
    public void asyncSendIADetailAndTPTitle(String requestId, String msg, String locale, boolean ifStream, JSONObject context) {
        // The trailing newline ends the stage text so the next heading, sent as its own event,
        // begins on a new line. The text with the newline is also what goes into context.
        msg = msg + "\n";
        // 构建前端markdown意图分析内容和任务规划title
        buildIntentionAnalysicAndTaskPlanTitle(context, locale, msg);
        // With ifStream false only the context is updated: no heading, latch, flag or event is
        // produced for this request.
        if (!ifStream) {
            return;
        }
        // Sends the intention heading first. Its latch is what the task below awaits, so the
        // detail text follows the heading unless the wait times out.
        asyncSendIntentionAnalysicTitle4AutoData(requestId, locale);
        // Prepares the task-plan latch and flag on the calling thread, so this init has run before
        // asyncSendTPDetailAndDQTitle, called later, reads them.
        SseContext.initTaskPlan(requestId);
        // The lambda needs an effectively final variable, and msg was reassigned above.
        String finalMsg = msg;
        CompletableFuture.runAsync(() -> {
            try {
                // Marks this stage as reached in SseContext, as each stage task does for its own
                // stage before it waits.
                SseContext.putIntentionAnalysicState4AutoData(requestId, true);
                CountDownLatch intentionAnalysic4AutoDataLatch = SseContext.getIntentionAnalysic4AutoDataLatch(requestId);
                // The result of await only decides the log message. After a 60-second timeout the
                // text is still sent, so a stalled heading delays this stage but never stops it.
                boolean await = intentionAnalysic4AutoDataLatch.await(60, TimeUnit.SECONDS);
                if (await) {
                    log.info("asyncSendIADetailAndTPTitleAwait成功");
                }
                // The conversion happens inside the task, after the wait, so the caller is not
                // held up by it.
                String answer = finalMsg;
                if ("zh_TW".equals(locale)) {
                    answer = ZhConverterUtil.toTraditional(answer);
                }
                // With an empty regex, split returns one element per char and no leading empty
                // element, so index i in the array is also index i in answer. For example, "abc"
                // gives ["a","b","c"]. A character outside the Basic Multilingual Plane becomes
                // two elements.
                String[] answerSplit = answer.split("");
                // Fetched before the loop. The task-plan stage awaits this latch, and this task
                // counts it down at the end.
                CountDownLatch taskPlanLatch = SseContext.getTaskPlanLatch(requestId);
                for (int i = 0; i < answerSplit.length; i++) {
                    // Checked before every character. Once asyncSendTPDetailAndDQTitle has set the
                    // task-plan flag, the rest of this text goes out in one event instead of at
                    // 100 ms per character.
                    if (SseContext.getTaskPlanState(requestId)) {
                        // substring(i) is everything not yet sent. For "abc" with the flag first
                        // seen at i = 1, this sends "bc" and leaves the loop.
                        EventData analysicDetailEventData = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS_4_AUTODATA.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), answer.substring(i), "success");
                        SseEmitterUtils.sendEventData(requestId, analysicDetailEventData);
                        break;
                    } else {
                        // The pause comes before each character, so even the first one is delayed
                        // by otherMilliseconds.
                        Thread.sleep(otherMilliseconds);
                        EventData analysicDetailEventData = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS_4_AUTODATA.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), answerSplit[i], "success");
                        SseEmitterUtils.sendEventData(requestId, analysicDetailEventData);
                    }
                }
                // Completion event with no type or content, closing the intention stage on the
                // client before the task-plan heading arrives.
                EventData analysicCompleateEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "success");
                SseEmitterUtils.sendEventData(requestId, analysicCompleateEventData);
                // COMPLEATE is recorded before the next START, so sendResult always sees the most
                // recent step and sends a fail event only for a stage left at START.
                SseContext.putSseStep(requestId, SseStepEnum.INTENTION_ANALYSIC_4_AUTODATA_COMPLEATE.getCode());
                String taskPlanTitle = "\n# 任务规划\n";
                if("zh_TW".equals(locale)) {
                    taskPlanTitle = ZhConverterUtil.toTraditional(taskPlanTitle);
                }
                SseContext.putSseStep(requestId, SseStepEnum.TASK_PLAN_START.getCode());
                EventData taskPlanTitleEventData = new EventData(SseEventlEnum.SCRUMBI_ANALYSIC.getEvent(), SseEventlEnum.SseEventDataTypeEnum.TASK_PLAN.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), taskPlanTitle, "success");
                SseEmitterUtils.sendEventData(requestId, taskPlanTitleEventData);
                // Lets the task in asyncSendTPDetailAndDQTitle start streaming the task plan. It
                // is reached only if every send above succeeded.
                taskPlanLatch.countDown();
            } catch (Exception e) {
                // Restores the interrupt status that await or sleep cleared, then logs. The next
                // stage's latch is not counted down on this path.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                log.error("异步发送意图分析内容和任务规划标题异常：{}", e);
            }
        }, sseSendExecutor);

    }

    /**
     * 异步发送任务规划内容和数据查询标题
     * @param requestId 事件id
     * @param tasks 任务规划内容
     * @param locale
     * @param ifStream
     * @param context 上下文
     *
     */
    public void asyncSendTPDetailAndDQTitle(String requestId, String tasks, String locale, Boolean ifStream, JSONObject context) {
        // The same pipeline step one stage later. The task-plan text is streamed at TPMilliseconds
        // per character and cut short by the data-query flag, and the task ends with the
        // data-query heading.
        tasks = tasks + "\n";
        buildTaskPlanDetailAndDataQueryTitle(context, locale, tasks);
        if (!ifStream) {
            return;
        }
        // Initialised before scheduling, so asyncSendDQDetailAndFATitle, the next call, reads the
        // data-query latch after this init has run.
        SseContext.initDataQuery(requestId);
        String finalTasks = tasks;
        CompletableFuture.runAsync(() -> {
            try {
                // Setting the task-plan flag is what makes the intention-analysis loop in
                // asyncSendIADetailAndTPTitle flush its remaining characters in one event.
                SseContext.putTaskPlanState(requestId, true);
                CountDownLatch taskPlanLatch = SseContext.getTaskPlanLatch(requestId);
                // Waits for the task-plan heading from the previous stage's task, which counts
                // this latch down after its completion event and heading.
                boolean await = taskPlanLatch.await(60, TimeUnit.SECONDS);
                if (await) {
                    log.info("asyncSendTPDetailAndDQTitleAwait成功");
                }
                String answer = finalTasks;
                if ("zh_TW".equals(locale)) {
                    answer = ZhConverterUtil.toTraditional(answer);
                }
                // Split into single chars as in the intention stage, so substring(i) below is
                // still the unsent remainder.
                String[] answerSplit = answer.split("");
                CountDownLatch dataQueryLatch = SseContext.getDataQueryLatch(requestId);
                for (int i = 0; i < answerSplit.length; i++) {
                    // Stops dripping once the data-query call has started, sending
                    // answer.substring(i) as one event.
                    if (SseContext.getDataQueryState(requestId)) {
                        EventData taskDetailEventData = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.TASK_PLAN.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), answer.substring(i), "success");
                        SseEmitterUtils.sendEventData(requestId, taskDetailEventData);
                        break;
                    } else {
                        // 350 ms per character: a 40-character plan takes about 40 × 350 = 14000
                        // ms if left to run to the end.
                        Thread.sleep(TPMilliseconds);
                        EventData taskDetailEventData = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.TASK_PLAN.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), answerSplit[i], "success");
                        SseEmitterUtils.sendEventData(requestId, taskDetailEventData);
                    }
                }
                EventData analysicCompleateEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "success");
                SseEmitterUtils.sendEventData(requestId, analysicCompleateEventData);
                // Task plan recorded as complete before the data-query START, keeping the step
                // current for sendResult.
                SseContext.putSseStep(requestId, SseStepEnum.TASK_PLAN_COMPLEATE.getCode());
                String dataQueryTitle = "# 数据查询\n";
                if("zh_TW".equals(locale)) {
                    dataQueryTitle = ZhConverterUtil.toTraditional(dataQueryTitle);
                }
                SseContext.putSseStep(requestId, SseStepEnum.DATA_QUERY_START.getCode());
                EventData dataQueryTitleEventData = new EventData(SseEventlEnum.SCRUMBI_ANALYSIC.getEvent(), SseEventlEnum.SseEventDataTypeEnum.DATA_QUERY.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), dataQueryTitle, "success");
                SseEmitterUtils.sendEventData(requestId, dataQueryTitleEventData);
                // Releases the data-query task waiting in asyncSendDQDetailAndFATitle.
                dataQueryLatch.countDown();
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                log.error("异步发送问句分析推理内容和构建解题思路标题异常：{}", e);
            }
        }, sseSendExecutor);

    }

    /**
     * 异步发送数据查询内容和数据融合分析标题
     * @param requestId 事件id
     * @param msg 数据查询内容
     * @param locale
     * @param ifStream
     * @param context 上下文
     *
     */
    public void asyncSendDQDetailAndFATitle(String requestId, String msg, String locale, Boolean ifStream, JSONObject context) {
        // The timing log messages numbered 1 to 4 mark the context update, the start of the task,
        // the end of the wait and the end of streaming, for measuring this stage's delay.
        log.info("开始计算时间1");
        msg = msg + "\n";
        buildDataQueryDetailAndFusionTitle(context, locale, msg);
        if (!ifStream) {
            return;
        }
        // Prepares the fusion-analysis latch and flag before scheduling, ahead of
        // asyncSendFADetailAndRGTitle.
        SseContext.initDataFusionAnalysis(requestId);
        String finalMsg = msg;
        CompletableFuture.runAsync(() -> {
            try {
                log.info("开始计算时间2");
                // Setting the data-query flag makes the task-plan loop flush its remaining text in
                // one event.
                SseContext.putDataQueryState(requestId, true);
                CountDownLatch dataQueryLatch = SseContext.getDataQueryLatch(requestId);
                boolean await = dataQueryLatch.await(60, TimeUnit.SECONDS);
                if (await) {
                    log.info("asyncSendDQDetailAndFATitle成功");
                }
                log.info("开始计算时间3");
                String answer = finalMsg;
                if ("zh_TW".equals(locale)) {
                    answer = ZhConverterUtil.toTraditional(answer);
                }
                String[] answerSplit = answer.split("");
                CountDownLatch dataFusionAnalysisLatch = SseContext.getDataFusionAnalysisLatch(requestId);
                for (int i = 0; i < answerSplit.length; i++) {
                    // The fusion-analysis flag, set by the next call, ends the drip and sends the
                    // remainder at once.
                    if (SseContext.getDataFusionAnalysisState(requestId)) {
                        EventData dataQueryEventData = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.DATA_QUERY.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), answer.substring(i), "success");
                        SseEmitterUtils.sendEventData(requestId, dataQueryEventData);
                        break;
                    } else {
                        // Only 10 ms per character here, so this stage is the quickest to stream.
                        Thread.sleep(dataQueryMilliseconds);
                        EventData dataQueryEventData = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.DATA_QUERY.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), answerSplit[i], "success");
                        SseEmitterUtils.sendEventData(requestId, dataQueryEventData);
                    }
                }
                EventData analysicCompleateEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "success");
                SseEmitterUtils.sendEventData(requestId, analysicCompleateEventData);
                // Data query recorded as complete before the fusion-analysis START.
                SseContext.putSseStep(requestId, SseStepEnum.DATA_QUERY_COMPLEATE.getCode());
                String dataFusionAnalysicTitle = "# 数据融合分析\n";
                if("zh_TW".equals(locale)) {
                    dataFusionAnalysicTitle = ZhConverterUtil.toTraditional(dataFusionAnalysicTitle);
                }
                SseContext.putSseStep(requestId, SseStepEnum.DATA_FUSION_ANALYSIS_START.getCode());
                EventData dataFusionAnalysisTitleEventData = new EventData(SseEventlEnum.SCRUMBI_ANALYSIC.getEvent(), SseEventlEnum.SseEventDataTypeEnum.DATA_FUSION_ANALYSIS.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), dataFusionAnalysicTitle, "success");
                SseEmitterUtils.sendEventData(requestId, dataFusionAnalysisTitleEventData);
                // Releases the fusion-analysis task waiting in asyncSendFADetailAndRGTitle.
                dataFusionAnalysisLatch.countDown();
                log.info("开始计算时间4");
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                log.error("异步发送问句分析推理内容和构建解题思路标题异常：{}", e);
            }
        }, sseSendExecutor);

    }

    /**
     * 异步发送数据融合分析内容和结果生成标题
     * @param requestId 事件id
     * @param msg 数据融合分析内容
     * @param locale
     * @param ifStream
     * @param context 上下文
     *
     */
    public void asyncSendFADetailAndRGTitle(String requestId, String msg, String locale, Boolean ifStream, JSONObject context) {
        // Fusion-analysis step. The text streams at otherMilliseconds per character until
        // sendReportGenerationDetail sets the report flag; then the report heading is sent and the
        // report latch counted down.
        msg = msg + "\n";
        buildFusionAnalysicDetailAndReportGenerationTitle(context, locale, msg);
        if (!ifStream) {
            return;
        }
        // Prepares the report latch and flag before scheduling. sendReportGenerationDetail,
        // sendReportGenerationEnd and sendResult all read them later.
        SseContext.initReportGenerate(requestId);
        String finalMsg = msg;
        CompletableFuture.runAsync(() -> {
            try {
                // Makes the data-query loop flush its remaining text in one event.
                SseContext.putDataFusionAnalysisState(requestId, true);
                CountDownLatch dataFusionAnalysisLatch = SseContext.getDataFusionAnalysisLatch(requestId);
                boolean await = dataFusionAnalysisLatch.await(60, TimeUnit.SECONDS);
                if (await) {
                    log.info("asyncSendFADetailAndRGTitle成功");
                }
                String answer = finalMsg;
                if ("zh_TW".equals(locale)) {
                    answer = ZhConverterUtil.toTraditional(answer);
                }
                String[] answerSplit = answer.split("");
                CountDownLatch reportGenerateLatch = SseContext.getReportGenerateLatch(requestId);
                for (int i = 0; i < answerSplit.length; i++) {
                    // The report flag is set by the first sendReportGenerationDetail call, which
                    // ends this drip.
                    if (SseContext.getReportGenerateState(requestId)) {
                        EventData dataFusionAnalysisEventData = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.DATA_FUSION_ANALYSIS.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), answer.substring(i), "success");
                        SseEmitterUtils.sendEventData(requestId, dataFusionAnalysisEventData);
                        break;
                    } else {
                        Thread.sleep(otherMilliseconds);
                        EventData dataFusionAnalysisEventData = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.DATA_FUSION_ANALYSIS.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), answerSplit[i], "success");
                        SseEmitterUtils.sendEventData(requestId, dataFusionAnalysisEventData);
                    }
                }
                EventData analysicCompleateEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "success");
                SseEmitterUtils.sendEventData(requestId, analysicCompleateEventData);
                // Fusion analysis recorded as complete before the report START.
                SseContext.putSseStep(requestId, SseStepEnum.DATA_FUSION_ANALYSIS_COMPLEATE.getCode());
                String reportGenerationTitle = "\n# 结果生成\n";
                if("zh_TW".equals(locale)) {
                    reportGenerationTitle = ZhConverterUtil.toTraditional(reportGenerationTitle);
                }
                SseContext.putSseStep(requestId, SseStepEnum.REPORT_GENERATE_START.getCode());
                EventData reportGenerationTitleEventData = new EventData(SseEventlEnum.SCRUMBI_ANALYSIC.getEvent(), SseEventlEnum.SseEventDataTypeEnum.REPORT_GENERATION.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), reportGenerationTitle, "success");
                SseEmitterUtils.sendEventData(requestId, reportGenerationTitleEventData);
                // Releases the first sendReportGenerationDetail call, and sendReportGenerationEnd
                // and sendResult, since they all await this latch.
                reportGenerateLatch.countDown();
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                log.error("异步发送问句分析推理内容和构建解题思路标题异常：{}", e);
            }
        }, sseSendExecutor);

    }

    /**
     * 异步发送结果生成内容
     * @param requestId 事件id
     * @param locale
     * @param msg 结果生成内容
     * @param context 上下文
     *
     */
    public void sendReportGenerationDetail(String requestId, String locale, String msg, JSONObject context, Boolean ifStream) {
        // The flag is true only on the first call for a given context: the first call adds the key
        // as true, and every later call overwrites it with false. For example, three calls yield
        // true, false, false. The toggle happens even when ifStream is false.
        if(!context.containsKey("reportGenerationFirstSendFlag")) {
            context.put("reportGenerationFirstSendFlag", true);
        } else  {
            context.put("reportGenerationFirstSendFlag", false);
        }
        Boolean reportGenerationFirstSendFlag = context.getBoolean("reportGenerationFirstSendFlag");
        // Appends this chunk to the stored report content rather than replacing it.
        buildReportGenerationDetail(context, msg, locale);
        if (!ifStream) {
            return;
        }
        // Stays null on later chunks, which neither wait nor count down.
        CountDownLatch reportGenerateLatch = null;
        try {
            // Unlike the stage methods, this runs on the caller's thread. The first chunk
            // therefore blocks the caller for up to 60 seconds, until the report heading has been
            // sent.
            if(reportGenerationFirstSendFlag) {
                // Setting the report flag makes the fusion-analysis loop flush its remaining text.
                SseContext.putReportGenerateState(requestId, true);
                reportGenerateLatch = SseContext.getReportGenerateLatch(requestId);
                boolean await = reportGenerateLatch.await(60, TimeUnit.SECONDS);
                if (await) {
                    log.info("sendReportGenerationDetailAwait成功");
                }
            }

            // Each chunk is sent whole as one event with no per-character pause, so later chunks
            // go out as fast as the caller produces them.
            String answer = msg;
            if ("zh_TW".equals(locale)) {
                answer = ZhConverterUtil.toTraditional(answer);
            }
            EventData reportGenerationDetailEventData = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.REPORT_GENERATION.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), answer, "success");
            SseEmitterUtils.sendEventData(requestId, reportGenerationDetailEventData);
            // Only the first call obtained the latch, so only it counts the latch down, after its
            // chunk has been sent.
            if(Objects.nonNull(reportGenerateLatch)) {
                reportGenerateLatch.countDown();
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error("异步发送构建解题思路内容异常：{}", e);
        }

    }

    /**
     * Closes the report stage. It records success as the report status in context, then, when
     * streaming, waits up to 60 seconds on the report latch and sends a completion event marked
     * success or fail. It then records the COMPLEATE step and counts the latch down. It runs on
     * the caller's thread, and any exception, including one from the wait, is only logged.
     */
    public void sendReportGenerationEnd(JSONObject context, String requestId, boolean success, boolean ifStream) {
        try {
            buildReportGenerationEnd(context, success);
            if (!ifStream) {
                return;
            }
            CountDownLatch reportGenerateLatch = SseContext.getReportGenerateLatch(requestId);
            boolean await = reportGenerateLatch.await(60, TimeUnit.SECONDS);
            if (await) {
                log.info("sendReportGenerationDetailAwait成功");
            }

            // The status string carries the outcome: true gives "success", false gives "fail".
            EventData reportGenerationDetailEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, success ? "success" : "fail");
            SseEmitterUtils.sendEventData(requestId, reportGenerationDetailEventData);
            // With the step at COMPLEATE, sendResult sends no extra fail event for the report
            // stage.
            SseContext.putSseStep(requestId, SseStepEnum.REPORT_GENERATE_COMPLEATE.getCode());
            reportGenerateLatch.countDown();
        } catch (Exception e) {
            log.error("异步发送构建解题思路内容异常：{}", e);
        }

    }


    /**
     * 智能数据 异步发送最终结果
     * @param requestId 消息id
     * @param res 最终结果
     *
     *
     */
    public void sendResult(String requestId, String res) {
        // Sets every stage flag first, so any stage loop still dripping characters sends its
        // remainder at once. The waits below then end soon instead of at the per-character pace.
        try {
            SseContext.putIntentionAnalysicState4AutoData(requestId, true);
            SseContext.putTaskPlanState(requestId, true);
            SseContext.putDataQueryState(requestId, true);
            SseContext.putDataFusionAnalysisState(requestId, true);
            SseContext.putReportGenerateState(requestId, true);
            SseContext.putAutoDataResultState(requestId, true);
            // 等待各阶段发送完成
            CountDownLatch analysicQuestionLatch = SseContext.getIntentionAnalysic4AutoDataLatch(requestId);
            // A stage latch may be absent, hence the null check before each wait. Each wait lasts
            // up to 60 seconds, so five stalled stages could hold this call for 5 × 60 = 300
            // seconds.
            if(Objects.nonNull(analysicQuestionLatch)) {
                boolean await = analysicQuestionLatch.await(60, TimeUnit.SECONDS);
                if (await) {
                    log.info("analysicQuestionLatch成功");
                }
            }
            CountDownLatch taskPlanLatch = SseContext.getTaskPlanLatch(requestId);
            if(Objects.nonNull(taskPlanLatch)) {
                boolean await = taskPlanLatch.await(60, TimeUnit.SECONDS);
                if (await) {
                    log.info("taskPlanLatch成功");
                }
            }
            CountDownLatch dataQueryLatch = SseContext.getDataQueryLatch(requestId);
            if(Objects.nonNull(dataQueryLatch)) {
                boolean await = dataQueryLatch.await(60, TimeUnit.SECONDS);
                if (await) {
                    log.info("dataQueryLatch成功");
                }
            }
            CountDownLatch getDataFusionAnalysisLatch = SseContext.getDataFusionAnalysisLatch(requestId);
            if(Objects.nonNull(getDataFusionAnalysisLatch)) {
                boolean await = getDataFusionAnalysisLatch.await(60, TimeUnit.SECONDS);
                if (await) {
                    log.info("getDataFusionAnalysisLatch成功");
                }
            }
            CountDownLatch getReportGenerateLatch = SseContext.getReportGenerateLatch(requestId);
            if(Objects.nonNull(getReportGenerateLatch)) {
                boolean await = getReportGenerateLatch.await(60, TimeUnit.SECONDS);
                if (await) {
                    log.info("getReportGenerateLatch成功");
                }
            }
            // 结束时，当前节点未完成
            String sseStep = SseContext.getSseStep(requestId);
            // A step still at a stage's START means that stage's heading went out but its
            // completion event did not, so a fail completion closes it before the result. A step
            // at COMPLEATE, or any value not listed here, sends nothing.
            if(SseStepEnum.INTENTION_ANALYSIC_4_AUTODATA_START.getCode().equalsIgnoreCase(sseStep)) {
                EventData analysicCompleateEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "fail");
                SseEmitterUtils.sendEventData(requestId, analysicCompleateEventData);
            } else if(SseStepEnum.TASK_PLAN_START.getCode().equalsIgnoreCase(sseStep)) {
                EventData problemSolvingCompleateEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "fail");
                SseEmitterUtils.sendEventData(requestId, problemSolvingCompleateEventData);
            }  else if(SseStepEnum.DATA_QUERY_START.getCode().equalsIgnoreCase(sseStep)) {
                EventData problemSolvingCompleateEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "fail");
                SseEmitterUtils.sendEventData(requestId, problemSolvingCompleateEventData);
            } else if(SseStepEnum.DATA_FUSION_ANALYSIS_START.getCode().equalsIgnoreCase(sseStep)) {
                EventData problemSolvingCompleateEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "fail");
                SseEmitterUtils.sendEventData(requestId, problemSolvingCompleateEventData);
            }  else if(SseStepEnum.REPORT_GENERATE_START.getCode().equalsIgnoreCase(sseStep)) {
                EventData problemSolvingCompleateEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "fail");
                SseEmitterUtils.sendEventData(requestId, problemSolvingCompleateEventData);
            }
            // RESULT is recorded before the result event, marking the pipeline as past every
            // stage.
            SseContext.putSseStep(requestId, SseStepEnum.RESULT.getCode());
            // The final result is sent whole, with the result type and status success.
            EventData resultEventData = new EventData(SseEventlEnum.SCRUMBI_RESULT.getEvent(),  SseEventlEnum.SseEventDataTypeEnum.RESULT.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), res, "success");
            SseEmitterUtils.sendEventData(requestId, resultEventData);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error("异步发送最终结果异常：{}", e);
        } finally {
            // Placed in finally so the done event is sent whether the waits and the result
            // succeeded or threw.
            EventData doneEventData = new EventData(SseEventlEnum.SCRUMBI_DONE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "success");
            SseEmitterUtils.sendEventData(requestId, doneEventData);
        }

    }

    /**
     * 智能数据 构建前端markdown意图分析内容和任务规划title
     * @param context 上下文
     * @param locale
     * @param msg 意图分析内容
     */
    private void buildIntentionAnalysicAndTaskPlanTitle(JSONObject context, String locale, String msg) {
        // Keeps one JSON object per stage in processStreamData, keyed by event-data type, each
        // holding title, content and status. The map is put back into context at the end, so a
        // newly created one is kept.
        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());
        // The content is converted for zh_TW the same way the streamed text is, so context and
        // stream match.
        String detail =  "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(msg) : msg;
        String intentionAnalysicTitle = "# 意图分析\n";
        if("zh_TW".equals(locale)) {
            intentionAnalysicTitle = ZhConverterUtil.toTraditional(intentionAnalysicTitle);
        }
        // A fresh object replaces any previous intention entry. Status true marks the stage as
        // finished in context.
        JSONObject intentionAnalysic  = new JSONObject();
        intentionAnalysic.put("title", intentionAnalysicTitle);
        intentionAnalysic.put("content", detail);
        intentionAnalysic.put("status", true);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS_4_AUTODATA.getType(), intentionAnalysic);
        String taskPlanTitle = "\n# 任务规划\n";
        if("zh_TW".equals(locale)) {
            taskPlanTitle = ZhConverterUtil.toTraditional(taskPlanTitle);
        }
        // The task-plan entry is also replaced by a new object holding only its title. Its status
        // stays false until buildTaskPlanDetailAndDataQueryTitle adds the content.
        JSONObject taskPlan = new JSONObject();
        taskPlan.put("title", taskPlanTitle);
        taskPlan.put("status", false);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.TASK_PLAN.getType(), taskPlan);
        context.put("processStreamData", processStreamData);
    }

    /**
     * 智能数据 构建前端markdown任务规划内容和数据查询title
     * @param context 上下文
     * @param locale
     * @param tasks 任务规划内容
     */
    private void buildTaskPlanDetailAndDataQueryTitle(JSONObject context, String locale, String tasks) {
        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());
        String taskPlanDetail = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(tasks) : tasks;
        // getOrDefault keeps the title written by the previous builder, then adds content and
        // marks the stage finished.
        JSONObject taskPlan = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.TASK_PLAN.getType(), new JSONObject());
        taskPlan.put("content", taskPlanDetail);
        taskPlan.put("status",  true);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.TASK_PLAN.getType(), taskPlan);
        String dataQueryTitle = "# 数据查询\n";
        if("zh_TW".equals(locale)) {
            dataQueryTitle = ZhConverterUtil.toTraditional(dataQueryTitle);
        }
        // The next stage gets its title with status false. An existing data-query entry keeps any
        // other keys it already had.
        JSONObject dataQuery = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.DATA_QUERY.getType(), new JSONObject());
        dataQuery.put("title", dataQueryTitle);
        dataQuery.put("status", false);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.DATA_QUERY.getType(), dataQuery);
        context.put("processStreamData", processStreamData);
    }

    /**
     * 智能数据 构建前端markdown数据查询内容和数据融合分析title
     * @param context 上下文
     * @param locale
     * @param msg 数据查询内容
     */
    private void buildDataQueryDetailAndFusionTitle(JSONObject context, String locale, String msg) {
        // Same pattern as the task-plan builder: the data query is marked finished with its
        // content, and fusion analysis is opened with its title and status false.
        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());
        String dataQueryDetail =  "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(msg) : msg;
        JSONObject dataQuery = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.DATA_QUERY.getType(), new JSONObject());
        dataQuery.put("content", dataQueryDetail);
        dataQuery.put("status", true);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.DATA_QUERY.getType(), dataQuery);

        String dataFusionAnalysicTitle = "# 数据融合分析\n";
        if("zh_TW".equals(locale)) {
            dataFusionAnalysicTitle = ZhConverterUtil.toTraditional(dataFusionAnalysicTitle);
        }
        JSONObject dataFusionAnalysic = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.DATA_FUSION_ANALYSIS.getType(), new JSONObject());
        dataFusionAnalysic.put("title", dataFusionAnalysicTitle);
        dataFusionAnalysic.put("status", false);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.DATA_FUSION_ANALYSIS.getType(), dataFusionAnalysic);
        context.put("processStreamData", processStreamData);
    }

    /**
     * 智能数据 构建前端markdown数据融合分析内容和结果生成title
     * @param context 上下文
     * @param msg 数据融合分析内容
     * @param locale
     */
    private void buildFusionAnalysicDetailAndReportGenerationTitle(JSONObject context, String locale, String msg) {
        // Fusion analysis is marked finished with content, and report generation is opened with
        // its title and status false. Any report content is left as it was, for
        // buildReportGenerationDetail to append to.
        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());
        String dataFusionAnalysicDetail =  "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(msg) : msg;
        JSONObject dataFusionAnalysic = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.DATA_FUSION_ANALYSIS.getType(), new JSONObject());
        dataFusionAnalysic.put("content", dataFusionAnalysicDetail);
        dataFusionAnalysic.put("status", true);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.DATA_FUSION_ANALYSIS.getType(), dataFusionAnalysic);
        String reportGenerationTitle = "\n# 结果生成\n";
        if("zh_TW".equals(locale)) {
            reportGenerationTitle = ZhConverterUtil.toTraditional(reportGenerationTitle);
        }
        JSONObject reportGeneration = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.REPORT_GENERATION.getType(), new JSONObject());
        reportGeneration.put("title", reportGenerationTitle);
        reportGeneration.put("status", false);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.REPORT_GENERATION.getType(), reportGeneration);
        context.put("processStreamData", processStreamData);
    }

    /**
     * 智能数据 构建前端markdown结果生成内容
     * @param context 上下文
     * @param msg 结果生成内容
     * @param locale
     */
    private void buildReportGenerationDetail(JSONObject context, String msg, String locale) {
        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());
        String detailChar =  "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(msg) : msg;
        JSONObject reportGeneration = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.REPORT_GENERATION.getType(), new JSONObject());
        // Concatenates onto existing content, treating a missing value as empty: chunks "ab" then
        // "cd" leave "abcd". Status is set true on every chunk.
        reportGeneration.put("content", reportGeneration.getOrDefault("content", "") + detailChar);
        reportGeneration.put("status", true);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.REPORT_GENERATION.getType(), reportGeneration);
        context.put("processStreamData", processStreamData);
    }

    /**
     * 智能数据 构建前端markdown结果生成内容 流式结束
     * @param context 上下文
     * @param success
     */
    private void buildReportGenerationEnd(JSONObject context, Boolean success) {
        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());
        JSONObject reportGeneration = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.REPORT_GENERATION.getType(), new JSONObject());
        // Overwrites the status with the outcome, so a failed run ends with status false even
        // though the chunks had set it true.
        reportGeneration.put("status", success);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.REPORT_GENERATION.getType(), reportGeneration);
        context.put("processStreamData", processStreamData);
    }

    /**
     * 构建意图分析内容
     * @param context 上下文
     * @param msg 意图分析内容
     * @param locale
     * @param intentionAnalysicRes
     */
    private void buildIntentionAnalysicDetail(JSONObject context, String msg, String locale, Boolean intentionAnalysicRes) {
        // Writes under the INTENTION_ANALYSIS type key, replacing any content there and taking the
        // status from intentionAnalysicRes.
        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());
        String detail =  "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(msg) : msg;
        JSONObject intentionAnalysis = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS.getType(), new JSONObject());
        intentionAnalysis.put("content", detail);
        intentionAnalysis.put("status", intentionAnalysicRes);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS.getType(), intentionAnalysis);
        context.put("processStreamData", processStreamData);
    }

}
