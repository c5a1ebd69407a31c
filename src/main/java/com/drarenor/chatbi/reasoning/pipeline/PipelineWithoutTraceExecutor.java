/*
 * Runs the same batch flow as PipelineExecutor: parallel tasks on the pipeline pool, merging into
 * a shared context, finish on an endpoint or failure, and a blocking wait. It differs in two ways:
 * batch timings and outputs go to PipelineWithoutTrace instead of Pipeline, and the trace id comes
 * from converting the question rather than from type checks. It declares its own context, finish
 * and lastOutput and overrides every public method of the parent, so the parent's private fields
 * with the same names play no part in these calls. PipelineWithoutTrace.accept drives it as a seed
 * batch, then the condition batches, then the final executors.
 */
package com.drarenor.chatbi.reasoning.pipeline;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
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
public class PipelineWithoutTraceExecutor extends PipelineExecutor {

    /**
     * Separate from the parent's context; the parent constructor still builds its own, which the
     * overridden methods never use.
     */
    private final JSONObject context = new JSONObject(Collections.synchronizedMap(new HashMap<>()));

    /**
     * Once set it stays set, and it is only checked when a new batch starts.
     */
    private boolean finish = false;

    /**
     * Null until a task, the failure path or finallyExecute writes it.
     */
    private Output lastOutput;
    @Override
    public PipelineWithoutTraceExecutor execute(Executor... executors) {
        if (finish) {
            return this;
        }
        if (executors == null || executors.length == 0) {
            return this;
        }
        Map<String, String> currentTimeTracking = Collections.synchronizedMap(new HashMap<>());
        Map<String, Output> outputTrace = Collections.synchronizedMap(new HashMap<>());

        // 检查 question 对象是否存在
        String ptxId = null;
        // Whatever the question value is, fastjson converts it to Question. If that conversion or
        // the read throws, the exception is logged at info level and ptxId stays null, so the
        // tasks run without a trace id.
        if(Objects.nonNull(context) && Objects.nonNull(context.get("question"))){
            try{
                Question question = context.getObject("question", Question.class);
                ptxId = question.getPtxId(); // 在主线程中提取所需字段
            }catch (Exception e){
                log.info("ptxId未设置");
            }
        }

        ExecutorService customThreadPool = ThreadPoolManager.getPipelineExecutorPool();
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (Executor pipeline : executors) {
            // Checked on the caller thread against the context at submission time, which running
            // tasks of this batch may be changing.
            if (pipeline.onCondition(context)) {


                String finalPtxId = ptxId; // 捕获 ptxId
                CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                    try {
                        log.info("PipelineExecutor_execute_ptxId:{}", finalPtxId);
                        // 只在必要时设置 ptxId
                        if (StringUtils.isNotEmpty(finalPtxId)) {
                            MdcUtil.setTraceId(finalPtxId);
                        }
                        // A missing parameter fails the task's future, and the wait below turns it
                        // into an error endpoint.
                        Arrays.stream(pipeline.requiredParams())
                                .forEach(requiredParam -> PIPE_LINE_PARAM_MISSING_ASSERT.isTrue(context.containsKey(requiredParam)));

                        // Exceptions from doProcess are caught here and turned into an
                        // Output.finish that holds the exception under error, so they never reach
                        // the batch wait.
                        Output output = PIPELINE_EXECUTE_FAIL_ASSERT.tryCatch(() -> {
                            StopWatch stopWatch = StopWatch.createStarted();
                            Output result = pipeline.doProcess(context);
                            stopWatch.stop();

                            log.info("Pipeline: " + pipeline.pipelineName() + " execution time: " + stopWatch.getTime() + "ms");
                            // A 0 ms run records no timing. A pipeline named sql taking 42 ms
                            // writes sql=42 plus "sql startTime " mapped to its formatted start.
                            if (stopWatch.getTime() > 0L) {
                                currentTimeTracking.put(pipeline.pipelineName(), String.valueOf(stopWatch.getTime()));
                                // Built per task because SimpleDateFormat instances are not
                                // thread-safe and these tasks run on pool threads.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                                Date date = new Date(stopWatch.getStartTime());
                                String formattedDate = sdf.format(date);
                                currentTimeTracking.put(pipeline.pipelineName() + " startTime ", formattedDate);
                            }
                            // Keyed by pipelineName: with duplicate names in one batch, the later
                            // finisher's output stays, and a run that threw is not recorded.
                            outputTrace.put(pipeline.pipelineName(), result);
                            return result;
                        }, e -> {
                            log.error("Pipeline异常：{}", e);
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("error", e);
                            return Output.finish(jsonObject);
                        });
                        // Merged before lastOutput and finish are updated, so the context is
                        // complete once the batch wait returns.
                        context.putAll(output.getOutputContext());

                        // Locks this subclass instance; the last task through decides what
                        // getResult returns.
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
                            // Clears the pool thread's whole MDC so the trace id does not carry
                            // over to the next task on that thread.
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
            // Errors from any task outside its tryCatch end up here and become an error endpoint.
            allFutures.get(); // 阻塞直到所有任务完成
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error("执行任务时发生异常", e);
            JSONObject jsonObject = new JSONObject();
            // An ExecutionException is unwrapped so that error holds the task's own exception.
            jsonObject.put("error", e instanceof ExecutionException ? e.getCause() : e);
            lastOutput = Output.finish(jsonObject);
            finish = true;
        }

        // 添加追踪信息
        if (!currentTimeTracking.isEmpty()) {
            // Sent to PipelineWithoutTrace rather than Pipeline, and only when the batch produced
            // entries.
            PipelineWithoutTrace.addTimeTrace(currentTimeTracking);
        }
        if (!outputTrace.isEmpty()) {
            PipelineWithoutTrace.addOutputTrace(outputTrace);
        }

        return this;
    }


    @Override
    public void executeWhen(Condition condition) {
        // Chooses from this class's context; choose is still called after finish even though
        // execute then runs nothing.
        execute(condition.choose(context));
    }

    @Override
    public PipelineWithoutTraceExecutor finallyExecute(Executor executor) {
        // Runs on the caller thread regardless of finish, with no required-parameter check and no
        // tracing; its output replaces lastOutput.
        lastOutput = PIPELINE_EXECUTE_FAIL_ASSERT.tryCatch(() -> executor.doProcess(context), e -> {
            log.error("Pipeline异常：{}", e);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("error", e);
            return Output.finish(jsonObject);
        });
        context.putAll(lastOutput.getOutputContext());
        return this;
    }

    @Override
    public Output getResult() {
        return lastOutput;
    }

    @Override
    public String toString() {
        // Serializes this subclass's own context.
        return context.toJSONString();
    }


}
