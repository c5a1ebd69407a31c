/*
 * Streams the staged progress of one question-answering run to a client as server-sent events
 * keyed by the request id, and also records each stage's title, content and status under
 * "processStreamData" in the caller's JSON context. The main chain runs question analysis, schema
 * check, problem-solving approach, query plan and final result, and a shorter chain runs intention
 * analysis then a PPT result. Each streamed stage waits on the previous stage's latch from
 * SseContext, sends its events, records a step code and counts down the latch the next stage waits
 * on. Detail text is typed out one character at a time, but a loop sends the rest in one event
 * once the following stage sets its state flag. The result methods set every flag, wait on every
 * latch, close a stage left open with a fail event and always finish with a done event.
 */
package com.drarenor.chatbi.reasoning.sse;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.EventData;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.QuestionPlanningReq;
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring singleton, so the per-request state lives in SseContext under the request id and not in
 * fields; the fields hold only the executor and delay settings.
 */
@Component
public class SseSendService {
    private static final Logger log = LoggerFactory.getLogger(SseSendService.class);
    /**
     * Runs every asynchronous stage task; these tasks block on latches for up to 60 seconds and
     * sleep between characters, so they hold an executor thread the whole time.
     */
    @Resource
    private Executor sseSendExecutor;
    @Value("${Analysic.Question.Title.Milliseconds:300}")
    private int analysicQuestionTitleMilliseconds;
    /**
     * Delay in milliseconds before each character of the question-analysis detail, default 100; a
     * 12-character answer takes at least 1.2 seconds to type out unless it is flushed early.
     */
    @Value("${AQDetail.PSTitle.Milliseconds:100}")
    private int aQDetailAndPSTitleMilliseconds;
    /**
     * Delay in milliseconds before each character of the problem-solving and intention-analysis
     * details, default 30; a 20-character message takes at least 600 ms.
     */
    @Value("${Problem.Solving.Detail.Milliseconds:30}")
    private int problemSolvingDetailMilliseconds;


    /**
     * Sends the question-analysis title, converted to Traditional Chinese for zh_TW, and then
     * releases the analysis latch so the detail task can start typing after the title.
     */
    public void asyncSendAnalysicQuestionTitle(Question question) {
        // Runs on the caller thread before the task is submitted, so the analysis entry is
        // registered before this task or the detail task looks up the latch.
        SseContext.initAnalysicQuestion(question.getId());
        String requestId = question.getId();
        // No InterruptedException can come from this body, so the catch only logs and does not
        // restore the interrupt flag.
        CompletableFuture.runAsync(() -> {
            try {
                String answer = "问句分析推理";
                if ("zh_TW".equals(question.getLocale())) {//繁體
                    answer = ZhConverterUtil.toTraditional(answer);
                }
                answer.split("");
                SseContext.getAnalysicQuestionState(requestId);
                // This latch is the one asyncSendAQDetailAndSCTitle and sendResult wait on.
                CountDownLatch analysicQuestionLatch = SseContext.getAnalysicQuestionLatch(requestId);
                SseContext.putSseStep(requestId, SseStepEnum.QUESTION_ANALYSIC_START.getCode());
                EventData analysicEventData = new EventData(SseEventlEnum.SCRUMBI_ANALYSIC.getEvent(), SseEventlEnum.SseEventDataTypeEnum.ANALYSIC.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), answer, "success");
                SseEmitterUtils.sendEventData(question.getId(), analysicEventData);
                // Counted down only after the title event is sent, so the detail stream cannot
                // overtake the title; if an exception skips this line, waiters proceed only after
                // their 60-second timeout.
                analysicQuestionLatch.countDown();
            } catch (Exception e) {
                log.error("异步发送问句分析推理title异常：{}", e);
            }
        }, sseSendExecutor);

    }

    /**
     * Builds the question-analysis text, records it together with a pending schema-check entry in
     * the context, and when streaming types the text out before sending the schema-check title.
     */
    public void asyncSendAQDetailAndSCTitle(Question question, String metricNames, boolean ifStream, JSONObject context) {

        String answer;

        // With "scelect_metric" in the context, the text is built from the question message and
        // metricNames; otherwise it is read as-is from "questionAnalysic4Dataset".
        if (context.containsKey("scelect_metric")) {
            //上下文中带有'scelect_metric'时，自行拼接问句分析结果
            if ("zh_TW".equals(question.getLocale())) {//繁體
                answer = ZhConverterUtil.toTraditional("我将问题理解为：" + question.getMessage() + "\n" + "将尝试用" + metricNames + "数据集进行回答");
            } else {
                answer = "我将问题理解为：" + question.getMessage() + "\n" + "将尝试用" + metricNames + "数据集进行回答";
            }
        } else {
            // getString returns null when the key is missing, so answer can be null here.
            answer = context.getString("questionAnalysic4Dataset");
        }

        if ("zh_TW".equals(question.getLocale())) {//繁體
            answer = ZhConverterUtil.toTraditional(answer);
        }
        // The context record is written whether or not streaming is on, so callers that do not
        // stream still get the process data.
        buildQuestionAnalysicAndSchemasCheckTitle(context, question.getLocale(), answer);

        // Without streaming, no latches are created and no events are sent; later stages skip
        // streaming the same way when their own ifStream is false.
        if (!ifStream)
            return;

        // The title task is submitted alongside the detail task below, and the detail task's wait
        // on the analysis latch keeps the title first.
        asyncSendAnalysicQuestionTitle(question);
        // Registered on the caller thread so the schema-check latch exists before this task counts
        // it down and before asyncSendSCDetailAndPSTitle waits on it.
        SseContext.initSchemasCheck(question.getId());
        String requestId = question.getId();
        String finalAnswer = answer;
        CompletableFuture.runAsync(() -> {
            try {
                SseContext.putAnalysicQuestionState(requestId, true);
                CountDownLatch analysicQuestionLatch = SseContext.getAnalysicQuestionLatch(requestId);
                // A timeout is only skipped in the log; after 60 seconds the task streams the
                // detail anyway.
                boolean await = analysicQuestionLatch.await(60, TimeUnit.SECONDS);
                if (await) {
                    log.info("asyncSendAQDetailAndSCTitleAwait成功");
                }
                // split("") gives one element per UTF-16 char, for example "AB\nC" becomes
                // "A","B","\n","C"; an empty string gives one empty element, so one empty event is
                // still sent.
                String[] answerSplit = finalAnswer.split("");
                CountDownLatch schemasCheckLatch = SseContext.getSchemasCheckLatch(requestId);
                for (int i = 0; i < answerSplit.length; i++) {
                    // The schema-check flag is set when asyncSendSCDetailAndPSTitle or sendResult
                    // begins, meaning the next stage is ready, so typing stops early.
                    if (SseContext.getSchemasCheckState(requestId)) {
                        // substring(i) sends every character not yet sent in one event; for "ABCD"
                        // with the flag seen at i=2, "A" and "B" were already sent and "CD" goes
                        // out here.
                        EventData analysicDetailEventData = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.QUESTIONANALYSIC.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), finalAnswer.substring(i), "success");
                        SseEmitterUtils.sendEventData(question.getId(), analysicDetailEventData);
                        break;
                    }
                    // The sleep comes before each character, including the first, so the first
                    // character appears one delay after the title.
                    Thread.sleep(aQDetailAndPSTitleMilliseconds);
                    EventData analysicDetailEventData = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.QUESTIONANALYSIC.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), answerSplit[i], "success");
                    SseEmitterUtils.sendEventData(question.getId(), analysicDetailEventData);
                }
                // Closes the analysis stage on the client with success; sendResult checks the step
                // recorded next to decide whether a stage needs closing with a fail event.
                EventData analysicCompleateEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "success");
                SseEmitterUtils.sendEventData(question.getId(), analysicCompleateEventData);
                // Once the step code moves past QUESTION_ANALYSIC_START, sendResult no longer
                // sends a fail event for this stage.
                SseContext.putSseStep(requestId, SseStepEnum.QUESTION_ANALYSIC_COMPLEATE.getCode());

                String schemasCheckTitle = "字段校验";
                if ("zh_TW".equals(question.getLocale())) {//繁體
                    schemasCheckTitle = ZhConverterUtil.toTraditional(schemasCheckTitle);
                }
                SseContext.putSseStep(requestId, SseStepEnum.SCHEMAS_CHECK_START.getCode());
                EventData schemasCheckTitleEventData = new EventData(SseEventlEnum.SCRUMBI_ANALYSIC.getEvent(), SseEventlEnum.SseEventDataTypeEnum.SCHEMASCHECK.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), schemasCheckTitle, "success");
                SseEmitterUtils.sendEventData(question.getId(), schemasCheckTitleEventData);
                // Releases the schema-check stage only after its title is sent, so the
                // schema-check detail always follows its own title.
                schemasCheckLatch.countDown();

            } catch (Exception e) {
                // Thread.sleep and await clear the interrupt flag when they throw, so it is set
                // again for the executor thread.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                log.error("异步发送问句分析推理内容和构建解题思路标题异常：{}", e);
            }
        }, sseSendExecutor);
    }

    /**
     * Records the schema-check outcome, and on success a pending problem-solving entry, then when
     * streaming sends the check result, closes the check stage and, on success only, sends the
     * problem-solving title.
     */
    public void asyncSendSCDetailAndPSTitle(Question question, Boolean schemasCheckResult, Boolean ifStream, JSONObject context) {

        // schemasCheckResult is unboxed here and in the task, so a null value throws before
        // anything is recorded.
        buidlSchemasCheckDetailAndQuestionWayTitle(context, schemasCheckResult, question.getLocale());
        if (!ifStream)
            return;
        // Registers the problem-solving entry before the task is submitted, so the latch this task
        // counts down is in place for asyncSendProblemSolvingDetail.
        SseContext.initProblemSolving(question.getId());
        String requestId = question.getId();
        CompletableFuture.runAsync(() -> {
            try {
                // Setting this flag makes an analysis-detail loop still typing send its remaining
                // text at once and finish.
                SseContext.putSchemasCheckState(requestId, true);
                CountDownLatch schemasCheckLatch = SseContext.getSchemasCheckLatch(requestId);
                boolean await = schemasCheckLatch.await(60, TimeUnit.SECONDS);
                if (await) {
                    log.info("asyncSendSCDetailAndPSTitleAwait成功");
                }

                // The result text is sent as a single event, with no per-character delay.
                String schemasCheckDetail = schemasCheckResult ? "字段校验成功" : "字段校验失败";
                String answer = "zh_TW".equals(question.getLocale()) ? ZhConverterUtil.toTraditional(schemasCheckDetail) : schemasCheckDetail;
                CountDownLatch problemSolvingLatch = SseContext.getProblemSolvingLatch(requestId);
                EventData analysicDetailEventData = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.SCHEMASCHECK.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), answer, "success");
                SseEmitterUtils.sendEventData(question.getId(), analysicDetailEventData);


                // The complete event carries "fail" when the check failed, so the client marks
                // this stage failed without waiting for sendResult.
                EventData analysicCompleateEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, schemasCheckResult ? "success" : "fail");
                SseEmitterUtils.sendEventData(question.getId(), analysicCompleateEventData);
                SseContext.putSseStep(requestId, SseStepEnum.SCHEMAS_CHECK_COMPLEATE.getCode());
                // On failure the problem-solving latch is still counted down, so waiters are not
                // held for 60 seconds, but no problem-solving title is sent and the step stays
                // SCHEMAS_CHECK_COMPLEATE.
                if (!schemasCheckResult) {
                    problemSolvingLatch.countDown();
                    return;
                }
                String problemSolvingTitle = "构建解题思路";
                if ("zh_TW".equals(question.getLocale())) {//繁體
                    problemSolvingTitle = ZhConverterUtil.toTraditional(problemSolvingTitle);
                }
                problemSolvingTitle.split("");
                SseContext.putSseStep(requestId, SseStepEnum.QUESTION_WAY_START.getCode());
                EventData problemSolvingTitleEventData = new EventData(SseEventlEnum.SCRUMBI_ANALYSIC.getEvent(), SseEventlEnum.SseEventDataTypeEnum.QUESTIONWAY.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), problemSolvingTitle, "success");
                SseEmitterUtils.sendEventData(question.getId(), problemSolvingTitleEventData);
                // Released only after the problem-solving title is sent, so the problem-solving
                // detail cannot come before it.
                problemSolvingLatch.countDown();
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                log.error("异步发送问句分析推理内容和构建解题思路标题异常：{}", e);
            }

        }, sseSendExecutor);
    }


    /**
     * Records the problem-solving text in the context and, when streaming, types it out after the
     * problem-solving title, then closes that stage and releases the query-plan stage.
     */
    public void asyncSendProblemSolvingDetail(Question question, String msg, Boolean ifStream, JSONObject context) {

        buildProblemSolvingDetail(context, msg, question.getLocale());
        if (!ifStream)
            return;
        // Registers the query-plan entry before the task runs, so its latch is ready for this
        // task's countDown and for sendQueryPlan's wait.
        SseContext.initQueryPlan(question.getId());
        String requestId = question.getId();
        CompletableFuture.runAsync(() -> {
            try {
                // Tells a schema-check loop, if any, that this stage has started; the schema-check
                // task in this class has no typing loop, so this only matters to readers of the
                // flag.
                SseContext.putProblemSolvingState(requestId, true);
                CountDownLatch problemSolvingLatch = SseContext.getProblemSolvingLatch(requestId);
                boolean await = problemSolvingLatch.await(60, TimeUnit.SECONDS);
                if (await) {
                    log.info("asyncSendProblemSolvingDetailAwait成功");
                }
                // The text is converted again here even though buildProblemSolvingDetail converted
                // its own copy, because the streamed copy starts from the raw msg.
                String answer = "zh_TW".equals(question.getLocale()) ? ZhConverterUtil.toTraditional(msg) : msg;
                String[] answerSplit = answer.split("");
                CountDownLatch queryPlanLatch = SseContext.getQueryPlanLatch(requestId);
                // Same typing scheme as the analysis detail, but with
                // problemSolvingDetailMilliseconds between characters.
                for (int i = 0; i < answerSplit.length; i++) {
                    // Set by sendQueryPlan or sendResult; once it is seen, the rest of the text is
                    // flushed in one event, for example "XYZ" at i=1 sends "YZ".
                    if (SseContext.getQueryPlanState(requestId)) {
                        EventData problemSolvingDetailEventData = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.QUESTIONWAY.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), answer.substring(i), "success");
                        SseEmitterUtils.sendEventData(question.getId(), problemSolvingDetailEventData);
                        break;
                    }
                    Thread.sleep(problemSolvingDetailMilliseconds);
                    EventData problemSolvingDetailEventData = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.QUESTIONWAY.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), answerSplit[i], "success");
                    SseEmitterUtils.sendEventData(question.getId(), problemSolvingDetailEventData);
                }
                EventData problemSolvingCompleateEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "success");
                SseEmitterUtils.sendEventData(question.getId(), problemSolvingCompleateEventData);
                SseContext.putSseStep(requestId, SseStepEnum.QUESTION_WAY_COMPLEATE.getCode());
                // Released after the complete event and step update, so sendQueryPlan always sees
                // QUESTION_WAY_COMPLEATE recorded before it starts its own stage.
                queryPlanLatch.countDown();
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                log.error("异步发送构建解题思路内容异常：{}", e);
            }

        }, sseSendExecutor);

    }

    /**
     * Unlike the earlier stages this runs on the caller thread, so the caller blocks up to 60
     * seconds for the problem-solving stream to finish before the query-plan events go out.
     */
    public void sendQueryPlan(Question question, JSONObject context, Boolean ifSuccess) {
        Boolean ifStream = question.isIfStream();
        String title = "生成查询方案";
        String detail = ifSuccess ? "生成查询方案成功" : "生成查询方案失败";
        if ("zh_TW".equals(question.getLocale())) {//繁體
            title = ZhConverterUtil.toTraditional(title);
            detail = ZhConverterUtil.toTraditional(detail);
        }
        buildQueryPlan(context, title, detail, ifSuccess);
        // isIfStream's result is unboxed for this test.
        if (!ifStream)
            return;
        // Registers the result entry that this method counts down and sendResult waits on.
        SseContext.initReturnResult(question.getId());
        try {
            // Stops a problem-solving loop still typing, so it flushes and releases the latch
            // awaited next instead of typing out the whole text.
            SseContext.putQueryPlanState(question.getId(), true);
            CountDownLatch queryPlanLatch = SseContext.getQueryPlanLatch(question.getId());
            // On timeout the method still sends the query-plan events, so the client may see them
            // before the problem-solving stage is closed.
            boolean await = queryPlanLatch.await(60, TimeUnit.SECONDS);
            if (await) {
                log.info("sendQueryPlan成功");
            }
            CountDownLatch returnResultLatch = SseContext.getReturnResultLatch(question.getId());
            SseContext.putSseStep(question.getId(), SseStepEnum.QUERY_PLAN_START.getCode());
            EventData queryPlanTitleEventData = new EventData(SseEventlEnum.SCRUMBI_ANALYSIC.getEvent(), SseEventlEnum.SseEventDataTypeEnum.QUERYPLAN.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), title, "success");
            SseEmitterUtils.sendEventData(question.getId(), queryPlanTitleEventData);

            // The detail is sent one character per event with no delay between them, unlike the
            // asynchronous stages.
            String[] answerSplit = detail.split("");
            for (int i = 0; i < answerSplit.length; i++) {
                EventData queryPlanDetailEventData = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.QUERYPLAN.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), answerSplit[i], "success");
                SseEmitterUtils.sendEventData(question.getId(), queryPlanDetailEventData);
            }
            EventData queryPlanCompleateEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, ifSuccess ? "success" : "fail");
            SseEmitterUtils.sendEventData(question.getId(), queryPlanCompleateEventData);
            SseContext.putSseStep(question.getId(), SseStepEnum.QUERY_PLAN_COMPLEATE.getCode());
            // Lets sendResult go ahead; if an exception is thrown before this line, sendResult
            // waits the full 60 seconds on this latch.
            returnResultLatch.countDown();
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error("发送生成查询方案异常：{}", e);
        }
    }

    /**
     * Ends the main chain: it makes any still-typing stage flush, waits for each stage in chain
     * order, closes with "fail" a stage whose title went out without a complete event, then sends
     * the result and finally the done event.
     */
    public void sendResult(Question question, String res) {
        try {
            String requestId = question.getId();
            // All five flags are set before any wait, so every typing loop in the chain sends its
            // remainder at once instead of typing it out.
            SseContext.putAnalysicQuestionState(requestId, true);
            SseContext.putSchemasCheckState(requestId, true);
            SseContext.putProblemSolvingState(requestId, true);
            SseContext.putQueryPlanState(requestId, true);
            SseContext.putReturnResultState(requestId, true);
            // A null latch means that stage was never initialized for this request, for example
            // when streaming was off, so its wait is skipped; each wait can last up to 60 seconds.
            CountDownLatch analysicQuestionLatch = SseContext.getAnalysicQuestionLatch(requestId);
            if (Objects.nonNull(analysicQuestionLatch)) {
                boolean await = analysicQuestionLatch.await(60, TimeUnit.SECONDS);
                if (await) {
                    log.info("analysicQuestionLatch成功");
                }

            }
            CountDownLatch schemasCheckLatch = SseContext.getSchemasCheckLatch(requestId);
            if (Objects.nonNull(schemasCheckLatch)) {
                boolean await = schemasCheckLatch.await(60, TimeUnit.SECONDS);
                if (await) {
                    log.info("schemasCheckLatch成功");
                }
            }
            CountDownLatch problemSolvingLatch = SseContext.getProblemSolvingLatch(requestId);
            if (Objects.nonNull(problemSolvingLatch)) {
                boolean await = problemSolvingLatch.await(60, TimeUnit.SECONDS);
                if (await) {
                    log.info("problemSolvingLatch成功");
                }
            }
            CountDownLatch queryPlanLatch = SseContext.getQueryPlanLatch(requestId);
            if (Objects.nonNull(queryPlanLatch)) {
                boolean await = queryPlanLatch.await(60, TimeUnit.SECONDS);
                if (await) {
                    log.info("queryPlanLatch成功");
                }

            }

            CountDownLatch returnResultLatch = SseContext.getReturnResultLatch(requestId);
            if (Objects.nonNull(returnResultLatch)) {
                boolean await = returnResultLatch.await(60, TimeUnit.SECONDS);
                if (await) {
                    log.info("returnResultLatch成功");
                }
            }

            // The last recorded step shows where the chain stopped; a *_START code means a title
            // was sent with no complete event, for example QUESTION_WAY_START when no
            // problem-solving detail was streamed, so a "fail" complete event closes it.
            String sseStep = SseContext.getSseStep(requestId);
            if (SseStepEnum.QUESTION_ANALYSIC_START.getCode().equalsIgnoreCase(sseStep)) {
                EventData analysicCompleateEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "fail");
                SseEmitterUtils.sendEventData(question.getId(), analysicCompleateEventData);
            } else if (SseStepEnum.SCHEMAS_CHECK_START.getCode().equalsIgnoreCase(sseStep)) {
                EventData problemSolvingCompleateEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "fail");
                SseEmitterUtils.sendEventData(question.getId(), problemSolvingCompleateEventData);
            } else if (SseStepEnum.QUESTION_WAY_START.getCode().equalsIgnoreCase(sseStep)) {
                EventData problemSolvingCompleateEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "fail");
                SseEmitterUtils.sendEventData(question.getId(), problemSolvingCompleateEventData);
            } else if (SseStepEnum.QUERY_PLAN_START.getCode().equalsIgnoreCase(sseStep)) {
                EventData problemSolvingCompleateEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "fail");
                SseEmitterUtils.sendEventData(question.getId(), problemSolvingCompleateEventData);
            }
            // RESULT is recorded before the result event is sent.
            SseContext.putSseStep(requestId, SseStepEnum.RESULT.getCode());
            EventData resultEventData = new EventData(SseEventlEnum.SCRUMBI_RESULT.getEvent(), SseEventlEnum.SseEventDataTypeEnum.RESULT.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), res, "success");
            SseEmitterUtils.sendEventData(question.getId(), resultEventData);

        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error("异步发送最终结果异常：{}", e);
        } finally {
            // Sent in finally, so the client gets the done event even when a wait is interrupted
            // or sending the result throws.
            EventData doneEventData = new EventData(SseEventlEnum.SCRUMBI_DONE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "success");
            SseEmitterUtils.sendEventData(question.getId(), doneEventData);
        }

    }

    /**
     * Intention-chain counterpart of asyncSendAnalysicQuestionTitle: registers the intention entry
     * on the caller thread, sends the title asynchronously, then releases the intention latch.
     */
    public void asyncSendIntentionAnalysicTitle(QuestionPlanningReq question) {
        SseContext.initIntentionAnalysic(question.getId());
        String requestId = question.getId();
        CompletableFuture.runAsync(() -> {
            try {

                String answer = "意图解读分析";
                if ("zh_TW".equals(question.getLocale())) {//繁體
                    answer = ZhConverterUtil.toTraditional(answer);
                }
                CountDownLatch intentionAnalysicLatch = SseContext.getIntentionAnalysicLatch(requestId);
                SseContext.putSseStep(requestId, SseStepEnum.INTENTION_ANALYSIC_START.getCode());
                EventData analysicEventData = new EventData(SseEventlEnum.SCRUMBI_ANALYSIC.getEvent(), SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), answer, "success");
                SseEmitterUtils.sendEventData(question.getId(), analysicEventData);
                intentionAnalysicLatch.countDown();
            } catch (Exception e) {
                log.error("异步发送问句分析推理title异常：{}", e);
            }
        }, sseSendExecutor);

    }

    /**
     * Records the intention-analysis text and outcome in the context, and when streaming sends the
     * title, types the text out, closes the stage with success or fail and releases the PPT-result
     * stage.
     */
    public void asyncSendIntentionAnalysicDetail(QuestionPlanningReq question, String msg, Boolean intentionAnalysicRes, Boolean ifStream, JSONObject context) {
        buildIntentionAnalysicDetail(context, msg, question.getLocale(), intentionAnalysicRes);
        if (!ifStream)
            return;
        // Submitted before the detail task, whose wait on the intention latch keeps the title
        // ahead of the detail.
        asyncSendIntentionAnalysicTitle(question);
        SseContext.initPPTResult(question.getId());
        String requestId = question.getId();
        CompletableFuture.runAsync(() -> {
            try {
                // The detail loop below polls the PPT-result flag, not this one; this flag is also
                // set by sendPPTResult.
                SseContext.putIntentionAnalysicState(requestId, true);
                CountDownLatch intentionAnalysicLatch = SseContext.getIntentionAnalysicLatch(requestId);
                boolean await = intentionAnalysicLatch.await(60, TimeUnit.SECONDS);
                if (await) {
                    log.info("意图解析标题发送成功");
                }
                String answer = "zh_TW".equals(question.getLocale()) ? ZhConverterUtil.toTraditional(msg) : msg;
                String[] answerSplit = answer.split("");
                CountDownLatch pPTResultLatch = SseContext.getPPTResultLatch(requestId);
                // Uses the problem-solving delay setting; each character event carries "success"
                // or "fail" according to intentionAnalysicRes, which is unboxed for each event.
                for (int i = 0; i < answerSplit.length; i++) {
                    // Set by sendPPTResult, which makes the loop send the untyped remainder in one
                    // event and stop.
                    if (SseContext.getPPTResultState(requestId)) {
                        EventData intentionAnalysicDetailEventData = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), answer.substring(i), intentionAnalysicRes ? "success" : "fail");
                        SseEmitterUtils.sendEventData(question.getId(), intentionAnalysicDetailEventData);
                        break;
                    }
                    Thread.sleep(problemSolvingDetailMilliseconds);
                    EventData intentionAnalysicDetailEventData = new EventData(SseEventlEnum.MESSAGE_DETAIL.getEvent(), SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), answerSplit[i], intentionAnalysicRes ? "success" : "fail");
                    SseEmitterUtils.sendEventData(question.getId(), intentionAnalysicDetailEventData);
                }
                EventData intentionAnalysicCompleateEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, intentionAnalysicRes ? "success" : "fail");
                SseEmitterUtils.sendEventData(question.getId(), intentionAnalysicCompleateEventData);
                SseContext.putSseStep(requestId, SseStepEnum.INTENTION_ANALYSIC_COMPLEATE.getCode());
                // Released only after the complete event and the INTENTION_ANALYSIC_COMPLEATE
                // step, so sendPPTResult will not send an extra fail event for this stage.
                pPTResultLatch.countDown();
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                log.error("异步发送意图解析内容异常：{}", e);
            }

        }, sseSendExecutor);
    }

    /**
     * Ends the intention chain the same way sendResult ends the main chain: flush, wait on both
     * latches, close an open intention stage with "fail", send the result, then always send the
     * done event.
     */
    public void sendPPTResult(QuestionPlanningReq question, String res) {
        try {
            String requestId = question.getId();
            // Setting the PPT-result flag makes an intention-detail loop still typing flush its
            // remaining text, so its latch is released sooner.
            SseContext.putIntentionAnalysicState(requestId, true);
            SseContext.putPPTResultState(requestId, true);
            CountDownLatch intentionAnalysicLatch = SseContext.getIntentionAnalysicLatch(requestId);
            if (Objects.nonNull(intentionAnalysicLatch)) {
                boolean await = intentionAnalysicLatch.await(60, TimeUnit.SECONDS);
                if (await) {
                    log.info("intentionAnalysicLatch成功");
                }
            }

            CountDownLatch pPTResultLatch = SseContext.getPPTResultLatch(requestId);
            if (Objects.nonNull(pPTResultLatch)) {
                boolean await = pPTResultLatch.await(60, TimeUnit.SECONDS);
                if (await) {
                    log.info("PPTResultLatch成功");
                }
            }

            // Only INTENTION_ANALYSIC_START is checked here: the title went out but no detail
            // finished, so the stage is closed as failed.
            String sseStep = SseContext.getSseStep(requestId);
            if (SseStepEnum.INTENTION_ANALYSIC_START.getCode().equalsIgnoreCase(sseStep)) {
                EventData analysicCompleateEventData = new EventData(SseEventlEnum.SCRUMBI_COMPLEATE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "fail");
                SseEmitterUtils.sendEventData(question.getId(), analysicCompleateEventData);
            }
            SseContext.putSseStep(requestId, SseStepEnum.RESULT.getCode());
            EventData resultEventData = new EventData(SseEventlEnum.SCRUMBI_RESULT.getEvent(), SseEventlEnum.SseEventDataTypeEnum.RESULT.getType(), SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), res, "success");
            SseEmitterUtils.sendEventData(question.getId(), resultEventData);

        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error("异步发送最终结果异常：{}", e);
        } finally {
            // In finally, so the client receives the done event even if a wait or the result send
            // fails.
            EventData doneEventData = new EventData(SseEventlEnum.SCRUMBI_DONE.getEvent(), null, SseEventlEnum.EventDataMessageEnum.TEXT.getMessageType(), null, "success");
            SseEmitterUtils.sendEventData(question.getId(), doneEventData);
        }
    }
    /**
     * Writes fresh question-analysis and schema-check entries into processStreamData, replacing
     * any earlier ones; the analysis entry is marked finished with its content and the
     * schema-check entry holds only its title with status false, meaning not yet done.
     */
    private void buildQuestionAnalysicAndSchemasCheckTitle(JSONObject context, String locale, String msg) {

        // getOrDefault only supplies a new object when the key is absent, so an existing
        // processStreamData map is updated in place.
        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());
        String questionAnalysicTitle = "问句分析推理";
        if ("zh_TW".equals(locale)) {//繁體
            questionAnalysicTitle = ZhConverterUtil.toTraditional(questionAnalysicTitle);
        }
        JSONObject questionAnalysic = new JSONObject();
        questionAnalysic.put("title", questionAnalysicTitle);
        questionAnalysic.put("content", msg);
        questionAnalysic.put("status", true);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.QUESTIONANALYSIC.getType(), questionAnalysic);


        String schemasCheckTitle = "字段校验";
        if ("zh_TW".equals(locale)) {//繁體
            schemasCheckTitle = ZhConverterUtil.toTraditional(schemasCheckTitle);
        }
        JSONObject schemasCheck = new JSONObject();
        schemasCheck.put("title", schemasCheckTitle);
        schemasCheck.put("status", false);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.SCHEMASCHECK.getType(), schemasCheck);
        // Needed when processStreamData was newly created above; putting back an existing map has
        // no further effect.
        context.put("processStreamData", processStreamData);

    }

    /**
     * Fills in the schema-check entry's content and status and, when the check passed, adds a
     * problem-solving entry with only its title and status false.
     */
    private void buidlSchemasCheckDetailAndQuestionWayTitle(JSONObject context, Boolean res, String locale) {

        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());

        String schemasCheckDetail = res ? "字段校验成功" : "字段校验失败";
        schemasCheckDetail = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(schemasCheckDetail) : schemasCheckDetail;
        // Reuses the entry written by buildQuestionAnalysicAndSchemasCheckTitle, so its title is
        // kept while content and status are added.
        JSONObject schemasCheck = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.SCHEMASCHECK.getType(), new JSONObject());
        schemasCheck.put("content", schemasCheckDetail);
        schemasCheck.put("status", res);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.SCHEMASCHECK.getType(), schemasCheck);
        // On failure no problem-solving entry is added, matching the streaming path, which also
        // sends no problem-solving title in that case.
        if (!res) {
            context.put("processStreamData", processStreamData);
            return;
        }
        String problemSolvingTitle = "构建解题思路";
        if ("zh_TW".equals(locale)) {//繁體
            problemSolvingTitle = ZhConverterUtil.toTraditional(problemSolvingTitle);
        }

        // An existing problem-solving entry keeps any content it already has; only title and
        // status are overwritten.
        JSONObject questionWay = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.QUESTIONWAY.getType(), new JSONObject());
        questionWay.put("title", problemSolvingTitle);
        questionWay.put("status", false);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.QUESTIONWAY.getType(), questionWay);
        context.put("processStreamData", processStreamData);
    }

    /**
     * Adds the problem-solving text to the entry the schema-check step created and marks it
     * finished; if that entry is absent, a new one is created without a title.
     */
    private void buildProblemSolvingDetail(JSONObject context, String msg, String locale) {
        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());

        String detail = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(msg) : msg;
        JSONObject questionWay = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.QUESTIONWAY.getType(), new JSONObject());
        questionWay.put("content", detail);
        questionWay.put("status", true);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.QUESTIONWAY.getType(), questionWay);
        context.put("processStreamData", processStreamData);

    }

    /**
     * Writes the query-plan title, detail and outcome into one entry, creating it if absent; the
     * same strings are then streamed by sendQueryPlan.
     */
    private void buildQueryPlan(JSONObject context, String title, String detail, Boolean ifSuccess) {
        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());
        JSONObject queryPlan = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.QUERYPLAN.getType(), new JSONObject());
        queryPlan.put("title", title);
        queryPlan.put("content", detail);
        queryPlan.put("status", ifSuccess);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.QUERYPLAN.getType(), queryPlan);
        context.put("processStreamData", processStreamData);


    }

    /**
     * Records the intention-analysis text and outcome; no title is written here, so the entry
     * holds only content and status unless something else has already added a title.
     */
    private void buildIntentionAnalysicDetail(JSONObject context, String msg, String locale, Boolean intentionAnalysicRes) {
        JSONObject processStreamData = (JSONObject) context.getOrDefault("processStreamData", new JSONObject());

        String detail = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(msg) : msg;
        JSONObject intentionAnalysis = (JSONObject) processStreamData.getOrDefault(SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS.getType(), new JSONObject());
        intentionAnalysis.put("content", detail);
        // Status here is the analysis outcome, not a pending marker, unlike the status false
        // entries written for stages that have not finished.
        intentionAnalysis.put("status", intentionAnalysicRes);
        processStreamData.put(SseEventlEnum.SseEventDataTypeEnum.INTENTION_ANALYSIS.getType(), intentionAnalysis);
        context.put("processStreamData", processStreamData);

    }
}
