/*
 * Streams a staged reasoning run (intention analysis, task plan, data retrieval, fusion analysis,
 * report generation, final result) to a client as server-sent events for one request id, and also
 * records each stage's title, content and status under "processStreamData" in the shared
 * JSONObject context. Each public stage method updates the context first and returns right away
 * when not streaming. Otherwise it waits on a per-request CountDownLatch from SseContext, types
 * the text out one character per event with a sleep between events, sends a completion event and
 * records the step. It then sends the next stage's title and counts down the next stage's latch.
 * The latches chain the stages in order: intention, task plan, data query, fusion analysis, report
 * generate, then the result latch that sendResult waits on.
 */
package com.drarenor.chatbi.reasoning.sse;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.EventData;
import com.drarenor.chatbi.beans.pojos.autoData.ReportCreateReq;
import com.drarenor.chatbi.common.AdtServiceInvoker;
import com.drarenor.chatbi.common.enums.AgileDataModelEnum;
import com.drarenor.chatbi.common.enums.SkillTypeCode;
import com.drarenor.chatbi.common.enums.SseEventlEnum;
import com.drarenor.chatbi.common.enums.SseStepEnum;
import com.drarenor.chatbi.common.util.SseEmitterUtils;
import com.drarenor.chatbi.common.util.StringUtil;
import com.drarenor.chatbi.reasoning.context.SseContext;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SseSendService4AutoData {
    /**
     * Messages log exceptions by passing the exception as the argument for the "{}" placeholder.
     */
    private static final Logger log = LoggerFactory.getLogger(SseSendService4AutoData.class);//日志工具

    /**
     * Runs every CompletableFuture stage task, so the public async methods return before any
     * detail text is sent.
     */
    @Resource
    private Executor sseSendExecutor;  // 发送线程池

    // 意图理解、任务规划墨水屏间隔
    private static int otherMilliseconds = 100;
    /**
     * Delay in milliseconds before each per-character event in the intention and task-plan detail
     * loops; at 100 ms a 30-character message takes about 3 s to stream.
     */
    private static int TPMilliseconds = 100;
    // 数据查询墨水屏间隔
    private static int dataQueryMilliseconds = 10;
    //服务注入
    @Autowired
    private AdtServiceInvoker adtServiceInvoker;


    /**
     *   异步发送意图理解title-面向Autodata项目
     * @param requestId 流式ID
     * @param locale 语言（zh-CN tw id en th vi）
     */
    public void asyncSendIntentionAnalysicTitle4AutoData(String requestId, String locale) {
        // Runs on the calling thread, not on sseSendExecutor, so the title is sent before this
        // method returns.
        try {
            // Only the exact string "zh_TW" converts to Traditional Chinese; any other locale
            // value, including null, keeps the Simplified text unchanged.
            String answer = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("意图理解") : "意图理解";

            // 意图理解锁
            CountDownLatch latch = SseContext.getIntentionAnalysic4AutoDataLatch(requestId);

            // 步骤发送
            SseContext.putSseStep(requestId, SseStepEnum.INTENTION_ANALYSIC_4_AUTODATA_START.getCode());

            // 发送意图理解title
            EventData analysicEventData = new EventData(
                    SseEventlEnum.SCRUMBI_ANALYSIC.getEvent(),
                    SseEventlEnum.SseEventDataTypeEnum.ANALYSIC.getType(),
                    SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                    answer,
                    "success"
            );
            // The title goes out before the latch is released, so the detail task waiting on this
            // latch can never send text ahead of its title.
            SseEmitterUtils.sendEventDataReduceLog(requestId, analysicEventData);
            // Releases the task in asyncSendIADetailAndTPTitle that waits on this latch; if an
            // exception is thrown earlier, the latch is not counted down and that task waits its
            // full 60 s.
            latch.countDown();
        } catch (Exception e) {
            log.error("异步发送意图分析title异常：{}", e);
        }
    }

    /**
     *   异步发送意图理解分析内容和任务规划标题
     * @param requestId 流式ID
     * @param msg 意图理解分析内容
     * @param locale 语言（zh-CN tw id en th vi）
     * @param ifStream 是否流式（true/false）
     * @param context 上下文
     */
    public void asyncSendIADetailAndTPTitle(String requestId, String msg, String locale, boolean ifStream, JSONObject context) {
        // 添加\n以确保后续数据能够换行
        msg = msg + "\n";
        // 构建意图理解和任务规划
        buildIntentionAnalysicAndTaskPlanTitle(context, locale, msg);
        // 非流式直接返回了
        if (!ifStream) {
            // In non-streaming mode only the context is updated; no events are sent and no latch
            // is counted down by this method.
            return;
        }

        // 发送意图理解title
        asyncSendIntentionAnalysicTitle4AutoData(requestId, locale);

        // Copy needed because msg was reassigned above and the lambda may only capture effectively
        // final variables.
        String finalMsg = msg;
        // The rest runs on sseSendExecutor; the caller returns as soon as the task is queued.
        CompletableFuture.runAsync(() -> {
            try {
                // 发送意图理解详情
                // 意图理解、任务规划动态墨水屏
                SseContext.putIntentionAnalysicState4AutoData(requestId, true);
                // The title was sent synchronously just before this task was queued, so this latch
                // has normally been counted down already and the wait returns at once.
                CountDownLatch intentionAnalysic4AutoDataLatch = SseContext.getIntentionAnalysic4AutoDataLatch(requestId);
                // 等待意图理解title发送后开始发送意图理解详情
                boolean await = intentionAnalysic4AutoDataLatch.await(60, TimeUnit.SECONDS);
                // The await result is only logged; after a 60 s timeout the task still sends the
                // detail and releases the next stage.
                if (await) {
                    log.info("asyncSendIADetailAndTPTitleAwait成功");
                }

                // Conversion is applied to the whole message once, before it is split, so every
                // character event already carries the converted text.
                String answer = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(finalMsg) : finalMsg;
                // Splitting on the empty pattern yields one string per char: "ab\n" gives ["a",
                // "b", "\n"]; because msg always ends with "\n" the array is never empty.
                String[] answerSplit = answer.split("");
                // 任务规划锁
                CountDownLatch taskPlanLatch = SseContext.getTaskPlanLatch(requestId);
                // A message of n chars produces n detail events and takes about n × 100 ms; the
                // completion event and task plan title follow only after the loop ends.
                for (int i = 0; i < answerSplit.length; i++) {
                    // Sleeping before each send spaces the characters evenly; an interrupt here
                    // jumps to the catch, skipping the completion event and the task-plan latch
                    // release.
                    Thread.sleep(TPMilliseconds);
                    EventData analysicDetailEventData = new EventData(
                            SseEventlEnum.MESSAGE_DETAIL.getEvent(),
                            SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS_4_AUTODATA.getType(),
                            SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                            answerSplit[i],
                            "success"
                    );
                    SseEmitterUtils.sendEventDataReduceLog(requestId, analysicDetailEventData);
                }
                // 发送意图理解结束
                EventData analysicCompleateEventData = new EventData(
                        SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(),
                        null,
                        SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                        null,
                        "success"
                );
                // The completion event carries no type and no content; it closes whichever stage
                // was last opened by a title event.
                SseEmitterUtils.sendEventDataReduceLog(requestId, analysicCompleateEventData);

                // 步骤发送
                SseContext.putSseStep(requestId, SseStepEnum.INTENTION_ANALYSIC_4_AUTODATA_COMPLEATE.getCode());

                // 发送任务规划title
                String taskPlanTitle = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("任务规划") : "任务规划";
                // 步骤发送
                SseContext.putSseStep(requestId, SseStepEnum.TASK_PLAN_START.getCode());

                // Task plan title opens the next stage; it is sent from this task so it always
                // follows the intention completion event.
                EventData taskPlanTitleEventData = new EventData(
                        SseEventlEnum.SCRUMBI_ANALYSIC.getEvent(),
                        SseEventlEnum.SseEventDataTypeEnum.TASK_PLAN.getType(),
                        SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                        taskPlanTitle,
                        "success"
                );
                // Sent before the task plan latch is released, so asyncSendTPDetailAndDQTitle
                // cannot stream plan text before this title.
                SseEmitterUtils.sendEventDataReduceLog(requestId, taskPlanTitleEventData);
                // 放锁
                taskPlanLatch.countDown();
            } catch (Exception e) {
                // An InterruptedException from await or sleep clears the thread's interrupt flag,
                // so it is set again for the executor thread.
                if (e instanceof InterruptedException) {
                    // 重新设置线程中断标志
                    Thread.currentThread().interrupt();
                }
                // Any failure here leaves the task plan latch unreleased, and the task-plan detail
                // task then waits its full 60 s.
                log.error("异步发送意图分析内容和任务规划标题异常：{}", e);
            }
        }, sseSendExecutor);
    }

    /***
     *   异步发送任务规划内容和数据查询标题
     * @param requestId 流式ID
     * @param tasks 任务规划内容
     * @param locale 语言（zh-CN tw id en th vi）
     * @param ifStream 是否流式（true/false）
     * @param context 上下文
     */
    public void asyncSendTPDetailAndDQTitle(String requestId, String tasks, String locale, Boolean ifStream, JSONObject context) {
        // 添加\n以确保后续数据能够换行
        tasks = tasks + "\n";
        // 构建任务规划和数据查询标题
        buildTaskPlanDetailAndDataQueryTitle(context, locale, tasks);
        // 非流式直接返回了
        if (!ifStream) {
            // Non-streaming calls stop after updating the context, without touching the task plan
            // or data query latches.
            return;
        }

        // Effectively final copy of the reassigned tasks string for use inside the lambda.
        String finalTasks = tasks;
        // Queued on sseSendExecutor; it blocks on the task plan latch released at the end of the
        // intention detail task.
        CompletableFuture.runAsync(() -> {
            try {
                // 发送任务规划详情
                // 任务规划动态墨水屏
                SseContext.putTaskPlanState(requestId, true);
                // Same per-request latch that asyncSendIADetailAndTPTitle counts down after
                // sending the task plan title.
                CountDownLatch taskPlanLatch = SseContext.getTaskPlanLatch(requestId);
                // 等待任务规划title发送后开始发送任务规划详情
                boolean await = taskPlanLatch.await(60, TimeUnit.SECONDS);
                // Only logged; on timeout the plan text is still sent.
                if (await) {
                    log.info("asyncSendTPDetailAndDQTitleAwait成功");
                }
                // Conversion happens before splitting so the substring flush below uses the same
                // converted text as the per-character events.
                String answer = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(finalTasks) : finalTasks;
                // One element per char of the converted text; the index i matches char positions
                // in answer, which the substring below relies on.
                String[] answerSplit = answer.split("");
                // 数据查询锁
                CountDownLatch dataQueryLatch = SseContext.getDataQueryLatch(requestId);
                // Typed out char by char unless the data query stage starts meanwhile.
                for (int i = 0; i < answerSplit.length; i++) {
                    // 数据查询已开始时，剩余内容一次性发送
                    boolean dataQueryState = SseContext.getDataQueryState(requestId);
                    // The data query task sets this state as soon as it starts; the remaining plan
                    // text is then sent in one event: for "abcd\n" with the flag seen at i = 2,
                    // one event carries "cd\n" and the loop stops.
                    if (dataQueryState) {
                        EventData taskDetailEventData = new EventData(
                                SseEventlEnum.MESSAGE_DETAIL.getEvent(),
                                SseEventlEnum.SseEventDataTypeEnum.TASK_PLAN.getType(),
                                SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                                answer.substring(i),
                                "success"
                        );
                        // Sends the unsent tail before breaking, so no plan text is lost when the
                        // loop is cut short.
                        SseEmitterUtils.sendEventDataReduceLog(requestId, taskDetailEventData);
                        // Ends the loop; the completion event and data query title below still
                        // follow.
                        break;
                    }
                    // Pause before each char, skipped when the remaining text is flushed in one
                    // event.
                    Thread.sleep(TPMilliseconds);
                    EventData taskDetailEventData = new EventData(
                            SseEventlEnum.MESSAGE_DETAIL.getEvent(),
                            SseEventlEnum.SseEventDataTypeEnum.TASK_PLAN.getType(),
                            SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                            answerSplit[i],
                            "success"
                    );
                    // One event per char while the data query stage has not yet started.
                    SseEmitterUtils.sendEventDataReduceLog(requestId, taskDetailEventData);
                }
                // 发送任务规划结束
                EventData analysicCompleateEventData = new EventData(
                        SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(),
                        null,
                        SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                        null,
                        "success"
                );
                // Closes the task plan stage; the data query title must come after this event.
                SseEmitterUtils.sendEventDataReduceLog(requestId, analysicCompleateEventData);

                // 步骤发送
                SseContext.putSseStep(requestId, SseStepEnum.TASK_PLAN_COMPLEATE.getCode());

                // 发送数据查询title
                String dataQueryTitle = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("数据检索") : "数据检索";
                // 步骤发送
                SseContext.putSseStep(requestId, SseStepEnum.DATA_QUERY_START.getCode());

                // Data retrieval title, built with the same locale rule as the other titles.
                EventData dataQueryTitleEventData = new EventData(
                        SseEventlEnum.SCRUMBI_ANALYSIC.getEvent(),
                        SseEventlEnum.SseEventDataTypeEnum.DATA_QUERY.getType(),
                        SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                        dataQueryTitle,
                        "success"
                );
                // Sent before the data query latch is released, so data query detail always
                // follows its title.
                SseEmitterUtils.sendEventDataReduceLog(requestId, dataQueryTitleEventData);
                // 放锁
                dataQueryLatch.countDown();
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    // 重新设置线程中断标志
                    Thread.currentThread().interrupt();
                }
                // A failure before the release leaves the data query task waiting its full 60 s.
                log.error("异步发送任务规划内容和数据查询标题异常：{}", e);
            }
        }, sseSendExecutor);
    }

    /**
     * 异步发送数据查询内容和融合分析标题
     * @param requestId 流式ID
     * @param msg 数据查询内容
     * @param locale 语言（zh-CN tw id en th vi）
     * @param ifStream 是否流式（true/false）
     * @param context 上下文
     * @param success 是否成功
     */
    public void asyncSendDQDetailAndFATitle(String requestId, String msg, String locale, Boolean ifStream, JSONObject context, Boolean success) {
        // 添加\n以确保后续数据能够换行
        msg = msg + "\n";
        // 构建数据查询内容和融合分析标题
        buildDataQueryDetailAndFusionTitle(context, locale, msg, success);
        // 非流式直接返回了
        if (!ifStream) {
            // Non-streaming returns after the context holds the data query content and status.
            return;
        }

        // Effectively final copy of msg for the lambda.
        String finalMsg = msg;
        // This task sets the data query state before it waits, which is what makes a still-running
        // task-plan loop flush its remaining text at once.
        CompletableFuture.runAsync(() -> {
            try {
                // 建立信号量
                SseContext.putDataQueryState(requestId, true);
                // Released at the end of the task-plan detail task, after the data retrieval title
                // is sent.
                CountDownLatch dataQueryLatch = SseContext.getDataQueryLatch(requestId);
                // 等待数据查询title发送后开始发送数据查询详情
                boolean await = dataQueryLatch.await(60, TimeUnit.SECONDS);
                // Only logged; a timeout does not stop the data query text from being sent.
                if (await) {
                    log.info("asyncSendDQDetailAndFATitle成功");
                }
                // Converted once, then split into single chars below.
                String answer = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(finalMsg) : finalMsg;
                // Never empty, since msg always ends with "\n".
                String[] answerSplit = answer.split("");
                // Each char is one event; unlike the task-plan loop, this loop has no early flush.
                for (int i = 0; i < answerSplit.length; i++) {
                    // Uses the 10 ms data-query delay, so 100 chars take about 1 s, a tenth of the
                    // rate used for intention and task plan.
                    Thread.sleep(dataQueryMilliseconds);
                    EventData dataQueryEventData = new EventData(
                            SseEventlEnum.MESSAGE_DETAIL.getEvent(),
                            SseEventlEnum.SseEventDataTypeEnum.DATA_QUERY.getType(),
                            SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                            answerSplit[i],
                            "success"
                    );
                    // Event type is the data query type, so the client appends these chars to the
                    // data retrieval section.
                    SseEmitterUtils.sendEventDataReduceLog(requestId, dataQueryEventData);
                }
                // 发送数据查询结束
                EventData analysicCompleateEventData = new EventData(
                        SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(),
                        null,
                        SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                        null,
                        success ? "success" : "fail"
                );
                // The completion event's status reflects success; the detail events above are
                // always marked "success".
                SseEmitterUtils.sendEventDataReduceLog(requestId, analysicCompleateEventData);

                // 步骤发送
                SseContext.putSseStep(requestId, SseStepEnum.DATA_QUERY_COMPLEATE.getCode());

                // On failure the fusion and report stages are skipped: the result latch is
                // released directly so sendResult can send the final result.
                if (!success) {
                    // 最终结果锁
                    CountDownLatch autoDataResultLatch = SseContext.getAutoDataResultLatch(requestId);
                    // 释放最终结果锁，结束后续流程
                    autoDataResultLatch.countDown();
                    // Returning here leaves the fusion analysis latch unreleased, so
                    // asyncSendFADetailAndRGTitle waits up to 180 s; if it is called with success
                    // false it then releases the result latch itself.
                    return;
                }
                // 融合分析锁
                CountDownLatch dataFusionAnalysisLatch = SseContext.getDataFusionAnalysisLatch(requestId);
                // 开启融合分析详情发送阻塞的信号量
                dataFusionAnalysisLatch.countDown();
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    // 重新设置线程中断标志
                    Thread.currentThread().interrupt();
                }
                log.error("异步发送数据查询内容和融合分析标题异常：{}", e);
            }
        }, sseSendExecutor);
    }


    /**
     * 异步发送融合分析内容和报告生成标题
     * @param requestId 流式ID
     * @param msg 融合分析内容
     * @param locale 语言（zh-CN tw id en th vi）
     * @param ifStream 是否流式（true/false）
     * @param context 上下文
     */
    public void asyncSendFADetailAndRGTitle(String requestId, String msg, String locale, Boolean ifStream, JSONObject context, Boolean success) {
        // 添加\n以确保后续数据能够换行
        msg = msg + "\n";
        // 构建融合分析内容和报告生成标题
        buildFusionAnalysicDetailAndReportGenerationTitle(context, locale, msg, success);
        // 非流式直接返回了
        if (!ifStream) {
            // Non-streaming returns after the context update; nothing is sent for this stage.
            return;
        }

        // Effectively final copy of msg for the lambda.
        String finalMsg = msg;
        // Queued task that waits for the data query stage to finish before opening report
        // generation.
        CompletableFuture.runAsync(() -> {
            try {
                // 建立信号量
                SseContext.putDataFusionAnalysisState(requestId, true);
                // Released by the data query task only when that stage succeeded.
                CountDownLatch dataFusionAnalysisLatch = SseContext.getDataFusionAnalysisLatch(requestId);
                // 等待数据查询结束后再发送报告生成标题
                boolean await = dataFusionAnalysisLatch.await(180, TimeUnit.SECONDS);
                // Only logged; the longer 180 s timeout covers the data query stage, which must
                // finish streaming before this latch is released.
                if (await) {
                    log.info("asyncSendFADetailAndRGTitle成功");
                }
                // A failed fusion analysis releases the result latch here, so report generation is
                // skipped and sendResult can go on.
                if (!success) {
                    // 最终结果锁
                    CountDownLatch autoDataResultLatch = SseContext.getAutoDataResultLatch(requestId);
                    // 运行信号量，结束后续流程
                    autoDataResultLatch.countDown();
                    // Returns without sending a completion or report title event for this stage.
                    return;
                }
                // 发送报告生成title
                String reportGenerationTitle = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("") : "";
                // 步骤发送
                SseContext.putSseStep(requestId, SseStepEnum.REPORT_GENERATE_START.getCode());

                // Report generation title event that opens the report stage for the client.
                EventData reportGenerationTitleEventData = new EventData(
                        SseEventlEnum.SCRUMBI_ANALYSIC.getEvent(),
                        SseEventlEnum.SseEventDataTypeEnum.REPORT_GENERATION.getType(),
                        SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                        reportGenerationTitle,
                        "success"
                );
                // Sent before the report generate latch is released, so report text never precedes
                // its title.
                SseEmitterUtils.sendEventDataReduceLog(requestId, reportGenerationTitleEventData);
                // 放开报告生成内容发送阻塞的信号量
                CountDownLatch reportGenerateLatch = SseContext.getReportGenerateLatch(requestId);
                // Releases whichever report sender waits on this latch:
                // asyncSendReportGenerationDetail or the first call to sendReportGenerationDetail.
                reportGenerateLatch.countDown();
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    // 重新设置线程中断标志
                    Thread.currentThread().interrupt();
                }
                log.error("异步发送融合分析内容和报告生成标题异常：{}", e);
            }
        }, sseSendExecutor);
    }

    /**
     * 异步发送报告内容
     * @param requestId 流式ID
     * @param locale 语言（zh-CN tw id en th vi）
     * @param msg 报告生成内容
     * @param context 上下文
     * @param ifStream 是否流式
     * @param success 是否成功
     */
    public void asyncSendReportGenerationDetail(String requestId, String locale, String msg, JSONObject context, Boolean ifStream, Boolean success) {
        // 输入为自动化制品生成配置
        String answer = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(msg) : msg;

        // If the context has no "reportCreateReq", req is null; the getter calls in
        // replaceSnapshotId then throw inside its per-match try, so each json block is removed
        // instead of being replaced.
        ReportCreateReq req = context.getObject("reportCreateReq", ReportCreateReq.class);
        // Runs before fence removal, because the snapshot pattern needs the ```json fences to find
        // each config block.
        answer = replaceSnapshotId(req, answer);

        // Strips remaining code fences only after the json blocks were already turned into
        // snapshot tags or removed.
        String finalMsg = StringUtil.removeCodeFences(answer);
        // Also stores the segment list and success status in the context, so non-streaming callers
        // get the same content.
        List<String> segments = buildReportGeneration(context, finalMsg, success);

        // 非流式，上面已经构建好了
        if (!ifStream) {
            // Non-streaming returns here; segments and context are already built above.
            return;
        }
        // 流式：快照片段整段发送，其他片段以墨水屏的形式逐字发送


        String finalAnswer = answer;
        // Queued task; the report text is sent only after the report title has gone out.
        CompletableFuture.runAsync(() -> {
            try{
                // 存储状态
                SseContext.putReportGenerateState(requestId, true);
                // 进行报告生成墨水屏以及兜底的内容发送
                CountDownLatch reportGenerateLatch = SseContext.getReportGenerateLatch(requestId);
                // 200秒为报告生成超时时间
                boolean await = reportGenerateLatch.await(200, TimeUnit.SECONDS);
                // Waits up to 200 s; on timeout the report text is still sent and the result latch
                // is still released.
                if (await) {
                    log.info("asyncSendReportGenerationDetail成功");
                }

                // 最终结果锁，发送完成后释放
                CountDownLatch autoDataResultLatch = SseContext.getAutoDataResultLatch(requestId);

                // On failure the whole snapshot-replaced text goes out as one event marked "fail",
                // with no typing effect.
                if (!success) {
                    // 兜底
                    EventData reportGenerationDetailEventData = new EventData(
                            SseEventlEnum.MESSAGE_DETAIL.getEvent(),
                            SseEventlEnum.SseEventDataTypeEnum.REPORT_GENERATION.getType(),
                            SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                            finalAnswer,
                            "fail"
                    );
                    // Single fallback event; the completion event below follows with status
                    // "fail".
                    SseEmitterUtils.sendEventDataReduceLog(requestId, reportGenerationDetailEventData);
                } else {
                    // 正常处理
                    for (String segment : segments) {
                        // 快照片段需要整个片段进行发送
                        if (segment.startsWith("<snapshot>") && segment.endsWith("</snapshot>")) {
                            // 整段发送
                            EventData reportGenerationDetailEventData = new EventData(
                                    SseEventlEnum.MESSAGE_DETAIL.getEvent(),
                                    SseEventlEnum.SseEventDataTypeEnum.REPORT_GENERATION.getType(),
                                    SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                                    segment,
                                    "success"
                            );
                            // A snapshot tag is sent whole so the client never receives a partial
                            // tag it would have to reassemble.
                            SseEmitterUtils.sendEventDataReduceLog(requestId, reportGenerationDetailEventData);
                            // Skips the per-character path for this segment.
                            continue;
                        }

                        // 非快照片段，拆成字符进行发送形成墨水屏效果
                        String[] chars = segment.split("");
                        // 进行动态墨水屏发送
                        for (String ch : chars) {
                            // Text segments use the 10 ms delay, so a 200-char paragraph streams
                            // in about 2 s.
                            Thread.sleep(dataQueryMilliseconds);
                            EventData reportGenerationDetailEventData = new EventData(
                                    SseEventlEnum.MESSAGE_DETAIL.getEvent(),
                                    SseEventlEnum.SseEventDataTypeEnum.REPORT_GENERATION.getType(),
                                    SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                                    ch,
                                    "success"
                            );
                            // Each char is a separate event of the report generation type.
                            SseEmitterUtils.sendEventDataReduceLog(requestId, reportGenerationDetailEventData);
                        }
                    }
                }
                // 发送本次发送内容结束
                EventData reportGenerationDetailEventData = new EventData(
                        SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(),
                        null,
                        SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                        null,
                        success ? "success" : "fail"
                );
                // Completion event for the report stage, marked "fail" when success is false;
                // after it the step is recorded and the result latch is released.
                SseEmitterUtils.sendEventDataReduceLog(requestId, reportGenerationDetailEventData);

                // 步骤发送
                SseContext.putSseStep(requestId, SseStepEnum.REPORT_GENERATE_COMPLEATE.getCode());
                // 结束后释放锁
                autoDataResultLatch.countDown();
            } catch (Exception e) {
                // An interrupt during await or sleep skips the result latch release, so sendResult
                // waits until its own 300 s timeout.
                if (e instanceof InterruptedException) {
                    // 重新设置线程中断标志
                    Thread.currentThread().interrupt();
                }
                // Exceptions are logged and not rethrown; the caller has already returned.
                log.error("异步发送报告内容异常：{}", e);
            }
        }, sseSendExecutor);
    }

    /**
     * 替换报告中的快照ID：调用应用服务获取快照ID，将json配置代码块替换为快照标签
     */
    private String replaceSnapshotId (ReportCreateReq req, String answer) {
        // Logs the full report text before replacement.
        log.info("replaceSnapshotId  input:{}", answer);
        // 正则表达式匹配包含在 ```json 代码块中的JSON字符串
        // 模式解释：
        // ```json\s* 匹配开始标记和可能的空白字符
        // (\{[^`]*\}) 捕获组1：匹配以 { 开始、以 } 结尾且不含反引号的内容
        // \s*``` 匹配可能的空白字符和结束标记
        Pattern pattern = Pattern.compile(
                "```json\\s*(\\{[^`]*\\})\\s*```"
        );
        // With [^`]*, a JSON body containing a backtick does not match and the block is left as it
        // is: "a ```json {"k":1} ``` b" becomes "a <snapshot>ID</snapshot> b".
        Matcher matcher = pattern.matcher(answer);

        // 使用SB拼接替换结果
        StringBuffer result = new StringBuffer();

        // 逐个处理所有匹配项，单个解析失败不影响后续匹配项
        while (matcher.find()) {
            // Group 1 is the JSON object text without its fences or the surrounding whitespace.
            String jsonConfig = matcher.group(1);
            // The try is per match, so one bad block does not stop later blocks from being
            // processed.
            try {
                // 解析并验证JSON是否有效
                JSONObject jsonObject = JSONObject.parseObject(jsonConfig);
                // Request identifiers from reportCreateReq are added to the config before it is
                // sent to the service.
                jsonObject.put("appCode", req.getAppCode());
                jsonObject.put("messageId", req.getMessageId());
                // Skill type and model value are fixed for every config sent from here.
                jsonObject.put("skillType", SkillTypeCode.AUTODATA.getCode());
                jsonObject.put("agileDataModel", AgileDataModelEnum.FLOW.getValue());
                // Remote call for each json block; a report with three blocks makes three calls in
                // order.
                String snapshotId = adtServiceInvoker.getSnapshotId(jsonObject, req.getToken(), req.getRouterKey());
                // Only a non-blank id produces a snapshot tag; a null or blank result drops the
                // block.
                if (StringUtils.isNotBlank(snapshotId)) {
                    // 替换为快照标签，不保留代码块
                    String replacement = "<snapshot>" + snapshotId + "</snapshot>";
                    // quoteReplacement stops "$" or "\" in the id from being read as group
                    // references by appendReplacement.
                    matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
                } else {
                    // 若未获取到快照ID，则移除无效代码块
                    matcher.appendReplacement(result, "");
                }
            } catch (Exception e) {
                // Logs the failing JSON text together with the exception.
                log.error(" 处理JSON配置失败: {}, 已移除无效代码块", jsonConfig, e);
                // Removes the whole fenced block, including its fences.
                matcher.appendReplacement(result, "");
            }
        }

        // 添加剩余内容
        matcher.appendTail(result);

        // Logs the text after all blocks were replaced or removed.
        log.info("replaceSnapshotId  output:{}", result);
        // Text with no ```json block comes back unchanged.
        return result.toString();
    }

    /**
     *  发送报告内容
     * @param requestId 流式ID
     * @param msg 报告生成内容
     * @param locale 语言（zh-CN tw id en th vi）
     * @param ifStream 是否流式（true/false）
     * @param context 上下文
     */
    public void sendReportGenerationDetail (String requestId, String locale, String msg, JSONObject context, Boolean ifStream) {

        // 控制处理逻辑，若初次发送，则获取信号量
        if (!context.containsKey("reportGenerationFirstSendFlag")) {
            // The first call per context sets the flag true; every later call finds the key and
            // sets it false, so only the first call waits on the latch.
            context.put("reportGenerationFirstSendFlag", true);
        } else {
            context.put("reportGenerationFirstSendFlag", false);
        }
        // Read back from the context after being written just above, so it is never null here.
        Boolean reportGenerationFirstSendFlag = context.getBoolean("reportGenerationFirstSendFlag");

        // 构建报告生成内容
        buildReportGenerationDetail(context, msg, locale);
        // 非流式直接返回了
        if (!ifStream) {
            // Non-streaming returns after appending the text to the context.
            return;
        }

            // Stays null on later calls, which then skip both the wait and the count-down.
            CountDownLatch reportGenerateLatch = null;
            // Runs on the caller's thread: the first call blocks it for up to 60 s while waiting
            // for the report title.
            try {
                // 初次发送时等待报告生成锁
                if (reportGenerationFirstSendFlag) {
                    // Marks the report stage as started before blocking on its latch.
                    SseContext.putReportGenerateState(requestId, true);

                    // 获取报告生成锁
                    reportGenerateLatch = SseContext.getReportGenerateLatch(requestId);
                    // Same latch that asyncSendFADetailAndRGTitle counts down after sending the
                    // report title.
                    boolean await = reportGenerateLatch.await(60, TimeUnit.SECONDS);
                    if (await) {
                        log.info("sendReportGenerationDetailAwait成功");
                    }
                }

                // Each call sends its chunk whole in one event, with no per-character typing.
                String answer = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(msg) : msg;
                EventData reportGenerationDetailEventData = new EventData(
                        SseEventlEnum.MESSAGE_DETAIL.getEvent(),
                        SseEventlEnum.SseEventDataTypeEnum.REPORT_GENERATION.getType(),
                        SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                        answer,
                        "success"
                );
                // Every call, first or later, sends its chunk once.
                SseEmitterUtils.sendEventDataReduceLog(requestId, reportGenerationDetailEventData);
                // Only the first call counts the latch down after its send;
                // sendReportGenerationEnd later waits on this same latch.
                if (Objects.nonNull(reportGenerateLatch)) {
                    reportGenerateLatch.countDown();
                }
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    // 重新设置线程中断标志
                    Thread.currentThread().interrupt();
                }
                // Exceptions are logged and not rethrown to the caller.
                log.error("异步发送构建解题思路内容异常：{}", e);
            }
    }


    /***
     *   构建报告解题思路详情结束
     * @param context
     */
    public void sendReportGenerationEnd(JSONObject context, String requestId, boolean success, boolean ifStream) {
        // Runs on the caller's thread; streaming callers block for up to 60 s on the report latch.
        try {
            // 构建
            buildReportGenerationEnd(context, success);
            // 非流式直接返回了
            if (!ifStream) {
                // Non-streaming returns after the context status is set.
                return;
            }

            // Same report generate latch used by the report title sender and by
            // sendReportGenerationDetail.
            CountDownLatch reportGenerateLatch = SseContext.getReportGenerateLatch(requestId);
            boolean await = reportGenerateLatch.await(60, TimeUnit.SECONDS);
            if (await) {
                // Only logged; on timeout the completion event is still sent.
                log.info("sendReportGenerationDetailAwait成功");
            }

            // 发送报告生成结束
            EventData reportGenerationDetailEventData = new EventData(
                    SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(),
                    null,
                    SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                    null,
                    success ? "success" : "fail"
            );
            // Uses sendEventData, like sendResult, not the reduced-log variant used by the
            // streaming stage senders.
            SseEmitterUtils.sendEventData(requestId, reportGenerationDetailEventData);

            // 步骤发送
            SseContext.putSseStep(requestId, SseStepEnum.REPORT_GENERATE_COMPLEATE.getCode());
            // Counted down after the completion event and step are recorded.
            reportGenerateLatch.countDown();
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // 重新设置线程中断标志
                Thread.currentThread().interrupt();
            }
            // Exceptions are logged, so the caller does not see a failure.
            log.error("异步发送构建解题思路内容异常：{}", e);
        }
    }


    /**
     * 发送最终结果
     * @param requestId 流式ID
     * @param res 最终结果
     * @param success 是否成功
     */
    public void sendResult(String requestId, String res, Boolean success) {
        // Blocks the caller for up to 300 s until a stage that ends the run releases the result
        // latch.
        try {
            // 最终结果锁
            CountDownLatch autoDataResultLatch = SseContext.getAutoDataResultLatch(requestId);
            // Released by the report detail task, or earlier by the data query or fusion task when
            // those stages fail.
            boolean await = autoDataResultLatch.await(300, TimeUnit.SECONDS);
            if (await) {
                log.info("sendResult成功");
            } else {
                // A timeout is only logged; the result is still sent.
                log.info("sendResult超时");
            }

            // 步骤发送
            SseContext.putSseStep(requestId, SseStepEnum.RESULT.getCode());
            // 发送最终结果
            EventData resultEventData = new EventData(
                    SseEventlEnum.SCRUMBI_RESULT.getEvent(),
                    SseEventlEnum.SseEventDataTypeEnum.RESULT.getType(),
                    SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                    res,
                    success ? "success" : "fail"
            );
            // Result event carries res as is and marks it "fail" when success is false.
            SseEmitterUtils.sendEventData(requestId, resultEventData);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // 重新设置线程中断标志
                Thread.currentThread().interrupt();
            }
            log.error("异步发送最终结果异常：{}", e);
        } finally {
            //程序结束标识
            EventData doneEventData = new EventData(
                    SseEventlEnum.SCRUMBI_DONE.getEvent(),
                    null,
                    SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(),
                    null,
                    "success"
            );
            // Sent from finally, so the done event is attempted even when waiting or sending the
            // result throws.
            SseEmitterUtils.sendEventData(requestId, doneEventData);
        }
    }

    /**
     * 构建意图理解分析内容和任务规划标题详情
     * @param context 上下文
     * @param locale 语言（zh-CN tw id en th vi）
     * @param msg 意图理解分析内容
     */
    private void buildIntentionAnalysicAndTaskPlanTitle(JSONObject context, String locale, String msg) {
        // getOrDefault returns the stored object itself, so the puts below change the context's
        // copy; the final put stores a new object when none existed.
        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());
        // 构建意图理解
        String detail = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(msg) : msg;
        // Title is converted with the same locale rule as the content.
        String intentionAnalysicTitle = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("意图理解") : "意图理解";
        JSONObject intentionAnalysic = new JSONObject();
        intentionAnalysic.put("title", intentionAnalysicTitle);
        intentionAnalysic.put("content", detail);
        // Intention analysis is recorded as finished, since its content is known when this runs.
        intentionAnalysic.put("status", true);

        // Stored under the _4_AUTODATA type key, the same type used by the intention detail
        // events.
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS_4_AUTODATA.getType(), intentionAnalysic);

        // 构建任务规划
        String taskPlanTitle = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("任务规划") : "任务规划";
        JSONObject taskPlan = new JSONObject();
        taskPlan.put("title", taskPlanTitle);
        // Task plan starts with status false and only a title;
        // buildTaskPlanDetailAndDataQueryTitle later adds content and sets it true.
        taskPlan.put("status", false);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.TASK_PLAN.getType(), taskPlan);

        // Puts processStreamData back so a newly created object is kept in the context.
        context.put("processStreamData", processStreamData);
    }

    /**
     * 构建任务规划内容详情和数据查询标题
     * @param context 上下文
     * @param locale 语言（zh-CN tw id en th vi）
     * @param tasks 任务规划内容
     */
    private void buildTaskPlanDetailAndDataQueryTitle(JSONObject context, String locale, String tasks) {
        // Reads the processStreamData object built by the previous stage, or a new one if absent.
        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());
        // 构建任务规划
        String taskPlanDetail = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(tasks) : tasks;
        // Reuses the task plan entry, keeping the title written by the intention stage.
        JSONObject taskPlan = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.TASK_PLAN.getType(), new JSONObject());
        // Content is the locale-converted plan text, including its trailing "\n".
        taskPlan.put("content", taskPlanDetail);
        // Task plan is marked finished once its content is set.
        taskPlan.put("status", true);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.TASK_PLAN.getType(), taskPlan);

        // 构建数据查询
        String dataQueryTitle = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("数据检索") : "数据检索";
        JSONObject dataQuery = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.DATA_QUERY.getType(), new JSONObject());
        // Data retrieval entry gets its title now and status false until the data query content
        // arrives.
        dataQuery.put("title", dataQueryTitle);
        dataQuery.put("status", false);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.DATA_QUERY.getType(), dataQuery);

        // Stores processStreamData back in the context.
        context.put("processStreamData", processStreamData);
    }

    /**
     * 构建数据查询内容详情和融合分析标题
     * @param context 上下文
     * @param locale 语言（zh-CN tw id en th vi）
     * @param msg 数据查询内容
     * @param success 是否成功
     */
    private void buildDataQueryDetailAndFusionTitle(JSONObject context, String locale, String msg, Boolean success) {
        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());
        // 构建数据查询
        String dataQueryDetail = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(msg) : msg;
        // Reuses the data query entry created by the task-plan stage, keeping its title.
        JSONObject dataQuery = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.DATA_QUERY.getType(), new JSONObject());
        dataQuery.put("content", dataQueryDetail);
        // Status takes the caller's success flag, so a failed query is stored as false.
        dataQuery.put("status", success);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.DATA_QUERY.getType(), dataQuery);

        // Stores processStreamData back in the context.
        context.put("processStreamData", processStreamData);
    }

    /**
     * 构建融合分析内容详情和报告生成标题
     * @param context 上下文
     * @param locale 语言（zh-CN tw id en th vi）
     * @param msg 融合分析内容
     * @param success 是否成功
     */
    private void buildFusionAnalysicDetailAndReportGenerationTitle(JSONObject context, String locale, String msg, Boolean success) {
        // On failure no report entry is added; only the existing processStreamData is written
        // back.
        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());

        // 构建报告生成
        if (success) {
            // Built only when the fusion stage succeeded.
            String reportGenerationTitle = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional("") : "";
            JSONObject reportGeneration = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.REPORT_GENERATION.getType(), new JSONObject());
            reportGeneration.put("title", reportGenerationTitle);
            // Report entry starts with status false until its content is built.
            reportGeneration.put("status", false);
            processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.REPORT_GENERATION.getType(), reportGeneration);
        }
        // Written back on both success and failure.
        context.put("processStreamData", processStreamData);
    }

    /**
     * 构建报告生成内容详情，按快照标签拆分片段
     * @param context 上下文
     * @param msg 报告生成内容
     * @param success 是否成功
     */
    private List<String> buildReportGeneration (JSONObject context, String msg, Boolean success) {
        // Reads the processStreamData built by the earlier stages.
        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());
        // 构建报告
        JSONObject reportGeneration = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.REPORT_GENERATION.getType(), new JSONObject());
        // 匹配 <snapshot> 标签片段或其他文本片段
        Pattern pattern = Pattern.compile(
                "(<snapshot>.*?</snapshot>)|([^<]+|<(?!snapshot))"
        );
        // 处理消息
        Matcher matcher = pattern.matcher(msg);
        // Segments keep the order of the text, which is the order they are streamed in.
        List<String> segments = new ArrayList<>();
        while (matcher.find()) {
            // group() is the whole match from whichever alternative matched.
            String matchText = matcher.group();
            segments.add(matchText);
        }
        List<JSONObject> content = new ArrayList<>();
        for (String segment : segments) {
            JSONObject contentInfo = new JSONObject();
            contentInfo.put("message", segment);
            // Only a segment starting with "<snapshot>" is typed snapshot; the streaming loop
            // additionally checks the closing tag.
            if (segment.startsWith("<snapshot>")) {
                contentInfo.put("type", "snapshot");
            } else {
                contentInfo.put("type", "text");
            }
            content.add(contentInfo);
        }
        // Content is replaced with a list of {message, type} objects rather than appended to.
        reportGeneration.put("content", content);
        // Status takes the caller's success flag.
        reportGeneration.put("status", success);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.REPORT_GENERATION.getType(), reportGeneration);
        context.put("processStreamData", processStreamData);
        // Returned to asyncSendReportGenerationDetail, which streams snapshot segments whole and
        // the others char by char.
        return segments;
    }

    /**
     * 构建报告生成内容详情
     * @param context 上下文
     * @param msg 报告生成内容
     * @param locale 语言（zh-CN tw id en th vi）
     */
    private void buildReportGenerationDetail (JSONObject context, String msg, String locale) {
        // Reads the processStreamData in the context, creating one if absent.
        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());
        // 构建报告
        String detailChar = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(msg) : msg;
        JSONObject reportGeneration = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.REPORT_GENERATION.getType(), new JSONObject());
        // Appends to any existing content as a string: stored "ab" plus chunk "c" gives "abc";
        // with no content the empty default is used.
        reportGeneration.put("content", reportGeneration.getOrDefault("content", "") + detailChar);
        // Each appended chunk marks the report entry as successful.
        reportGeneration.put("status", true);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.REPORT_GENERATION.getType(), reportGeneration);
        context.put("processStreamData", processStreamData);
    }

    /**
     * 构建解题思路结束
     * @param context 上下文
     */
    private void buildReportGenerationEnd(JSONObject context, Boolean success) {
        // Reads the processStreamData in the context, creating one if absent.
        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());
        // 构建报告生成结束
        JSONObject reportGeneration = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.REPORT_GENERATION.getType(), new JSONObject());
        // Only the status changes; title and content from earlier calls are kept.
        reportGeneration.put("status", success);

        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.REPORT_GENERATION.getType(), reportGeneration);

        // Stores processStreamData back in the context.
        context.put("processStreamData", processStreamData);
    }

    /**
     * 构建意图分析内容详情
     * @param context 上下文
     * @param msg 意图分析内容
     * @param locale 语言（zh-CN tw id en th vi）
     */
    private void buildIntentionAnalysicDetail(JSONObject context, String msg, String locale, Boolean intentionAnalysicRes) {
        // Reads the processStreamData in the context, creating one if absent.
        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());
        // 构建意图理解
        String detail = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(msg) : msg;
        // Uses the INTENTION_ANALYSIS type key, not the _4_AUTODATA key written by
        // buildIntentionAnalysicAndTaskPlanTitle.
        JSONObject intentionAnalysis = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS.getType(), new JSONObject());
        intentionAnalysis.put("content", detail);
        // Status is the caller's intention analysis result.
        intentionAnalysis.put("status", intentionAnalysicRes);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS.getType(), intentionAnalysis);

        context.put("processStreamData", processStreamData);
    }
}
