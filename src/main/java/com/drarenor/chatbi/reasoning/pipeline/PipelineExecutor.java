/*
 * Runs batches of executors against one shared JSON context. Each execute call checks every
 * executor's onCondition, runs the ones that pass in parallel on the pipeline thread pool, merges
 * each result's output context into the shared context and blocks until the whole batch ends. An
 * endpoint output or a failure sets finish, so later execute and executeWhen calls return without
 * running anything, while finallyExecute still runs on the caller thread. Timings and outputs from
 * each batch go to Pipeline's static trace methods, and getResult returns whichever output was
 * recorded last.
 */
package com.drarenor.chatbi.reasoning.pipeline;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.beans.pojos.QuestionLite;
import com.drarenor.chatbi.common.util.MdcUtil;
import com.drarenor.chatbi.config.ThreadPoolManager;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.condition.Condition;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.MDC;

import static com.drarenor.chatbi.common.exception.PipelineAssert.PIPELINE_EXECUTE_FAIL_ASSERT;
import static com.drarenor.chatbi.common.exception.PipelineAssert.PIPE_LINE_PARAM_MISSING_ASSERT;

@Slf4j
public class PipelineExecutor {

    /**
     * Shared by all tasks of a batch and by later batches. The synchronized map lets pool threads
     * write to it at the same time; when two executors emit the same key, the one that merges last
     * wins.
     */
    private final JSONObject context = new JSONObject(Collections.synchronizedMap(new HashMap<>()));

    /**
     * Once true it stays true for this instance. It is only checked at the start of execute, so
     * tasks already submitted in the same batch still run.
     */
    private boolean finish = false;

    /**
     * Written by each finishing task, by the failure path of the batch wait and by finallyExecute.
     * It stays null if none of them has run, for example after execute was given no executors.
     */
    private Output lastOutput;

    public PipelineExecutor execute(Executor... executors) {
        if (finish) {
            return this;
        }
        if (executors == null || executors.length == 0) {
            return this;
        }

        // Created fresh on every call, so each batch reports only its own timings and outputs;
        // synchronized because tasks write into them concurrently.
        Map<String, String> currentTimeTracking = Collections.synchronizedMap(new HashMap<>());
        Map<String, Output> outputTrace = Collections.synchronizedMap(new HashMap<>());

        // 检查 question 对象是否存在
        String ptxId = null;
        // The trace id is read on the caller thread so each task can put it into its own thread's
        // MDC. A question of any other type leaves ptxId null, and the tasks then run without a
        // trace id.
        if(Objects.nonNull(context) && Objects.nonNull(context.get("question"))){
            if( context.get("question") instanceof Question){
                Question question = context.getObject("question", Question.class);
                ptxId = question.getPtxId(); // 在主线程中提取所需字段
            }else if( context.get("question") instanceof QuestionLite){
                QuestionLite question = context.getObject("question", QuestionLite.class);
                ptxId = question.getPtxId(); // 在主线程中提取所需字段
            }

        }

        ExecutorService customThreadPool = ThreadPoolManager.getPipelineExecutorPool();
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (Executor pipeline : executors) {
            // onCondition is checked on the caller thread against the context as it is at
            // submission time, and tasks of this batch that have already started may be changing
            // that context.
            if (pipeline.onCondition(context)) {


                // An effectively final copy is needed so the lambda can capture it.
                String finalPtxId = ptxId; // 捕获 ptxId
                CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                    try {
                        log.info("PipelineExecutor_execute_ptxId:{}", finalPtxId);
                        // 只在必要时设置 ptxId
                        if (StringUtils.isNotEmpty(finalPtxId)) {
                            MdcUtil.setTraceId(finalPtxId);
                        }
                        // A missing parameter throws inside the task and fails its future, which the
                        // wait below turns into an error endpoint.
                        Arrays.stream(pipeline.requiredParams())
                                .forEach(requiredParam -> PIPE_LINE_PARAM_MISSING_ASSERT.isTrue(context.containsKey(requiredParam)));

                        Output output = PIPELINE_EXECUTE_FAIL_ASSERT.tryCatch(() -> {
                            StopWatch stopWatch = StopWatch.createStarted();
                            Output result = pipeline.doProcess(context);
                            stopWatch.stop();

                            log.info("Pipeline: " + pipeline.pipelineName() + " execution time: " + stopWatch.getTime() + "ms");
                            // A run measured at 0 ms adds no timing entries, though its output is
                            // still traced. Otherwise two keys are written: a pipeline named sql
                            // taking 42 ms gives sql=42 and "sql startTime " mapped to the
                            // formatted start time.
                            if (stopWatch.getTime() > 0L) {
                                currentTimeTracking.put(pipeline.pipelineName(), String.valueOf(stopWatch.getTime()));
                                // A new formatter is built inside each task because
                                // SimpleDateFormat instances are not thread-safe and these tasks
                                // run on pool threads.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                                Date date = new Date(stopWatch.getStartTime());
                                String formattedDate = sdf.format(date);
                                currentTimeTracking.put(pipeline.pipelineName() + " startTime ", formattedDate);
                            }
                            // Keyed by pipelineName, so with two same-named executors in one batch
                            // only the output of the one that finishes later stays. A run that
                            // throws never reaches this line and is not traced.
                            outputTrace.put(pipeline.pipelineName(), result);
                            return result;
                        }, e -> {
                            log.error("Pipeline异常：{}", e);
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("error", e);
                            return Output.finish(jsonObject);
                        });
                        // The merge happens before lastOutput and finish are set, so once the
                        // batch wait returns, the context holds the outputs of every task that
                        // completed.
                        context.putAll(output.getOutputContext());

                        // Locks this instance; the last task to get here decides what getResult
                        // returns.
                        synchronized (this) {
                            lastOutput = output;
                        }

                        if (output.isEndpoint()) {
                            synchronized (this) {
                                finish = true;
                            }
                        }
                    } finally {
                        // 只在设置过 ptxId 的情况下清理
                        if (StringUtils.isNotEmpty(finalPtxId)) {
                            // Clears the pool thread's whole MDC so the trace id does not stay on
                            // the thread when it runs an unrelated task.
                            MDC.clear();
                        }
                    }
                }, customThreadPool);

                futures.add(future);
            }
        }

        // 等待所有任务完成
        CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        try {
            // A failure in any task outside its tryCatch ends up here and becomes an error
            // endpoint, as a failed executor does.
            allFutures.get(); // 阻塞直到所有任务完成
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error("执行任务时发生异常", e);
            JSONObject jsonObject = new JSONObject();
            // An ExecutionException is unwrapped so that error holds the task's own exception
            // rather than the wrapper.
            jsonObject.put("error", e instanceof ExecutionException ? e.getCause() : e);
            lastOutput = Output.finish(jsonObject);
            finish = true;
        }

        // 添加追踪信息
        if (!currentTimeTracking.isEmpty()) {
            // Traces are sent only when non-empty, so a batch where every run took 0 ms or failed
            // adds no timing map.
            Pipeline.addTimeTrace(currentTimeTracking);
        }
        if (!outputTrace.isEmpty()) {
            Pipeline.addOutputTrace(outputTrace);
        }

        return this;
    }


    /**
     * Lets the condition pick executors from the current context. choose is still called after
     * finish, although execute then runs nothing.
     */
    public void executeWhen(Condition condition) {
        execute(condition.choose(context));
    }

    /**
     * Runs synchronously with no finish check, no required-parameter check and no tracing, so a
     * final step runs even after an endpoint or failure, and its output replaces lastOutput.
     */
    public PipelineExecutor finallyExecute(Executor executor) {
        lastOutput = PIPELINE_EXECUTE_FAIL_ASSERT.tryCatch(() -> executor.doProcess(context), e -> {
            log.error("Pipeline异常：{}", e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("error", e);
            return Output.finish(jsonObject);
        });
        context.putAll(lastOutput.getOutputContext());
        return this;
    }

    public Output getResult() {
        return lastOutput;
    }

    @Override
    public String toString() {
        // Serializes the shared context, not the result.
        return context.toJSONString();
    }
}
