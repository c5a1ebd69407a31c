/*
 * Collects pipeline steps and runs them for one or more initial contexts, using a fresh executor
 * for each run. Every step added through param, function or execute(Executor...) is stored as a
 * Condition that returns fixed executors, so steps run as sequential batches in the order they
 * were added. The final executors then run one at a time on the calling thread. Static
 * thread-local slots carry a user token, router key, message id and ptxId per thread, and each
 * getter hands its value out once and then removes it.
 */
package com.drarenor.chatbi.reasoning.pipeline;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.ttl.TransmittableThreadLocal;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.condition.Condition;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PipelineWithoutTrace {

    /**
     * Steps in insertion order; each one becomes one execute batch when a run is accepted.
     */
    private final List<Condition> conditionExecutors = new LinkedList<>();

    /**
     * Run after all conditions, in insertion order, each one replacing the run's result.
     */
    private final List<Executor> finalExecutors = new LinkedList<>();

    private static final TransmittableThreadLocal<List<Map<String, String>>> timeTrackingStack = new TransmittableThreadLocal<>();

    private static final TransmittableThreadLocal<List<Map<String, Output>>> outputTraceStack = new TransmittableThreadLocal<>();

    private static final TransmittableThreadLocal<String> userTokenStack = new TransmittableThreadLocal<>();

    private static final TransmittableThreadLocal<String> routerKeyStack = new TransmittableThreadLocal<>();

    private static final TransmittableThreadLocal<String> messageIdStack = new TransmittableThreadLocal<>();

    private static final TransmittableThreadLocal<String> ptxIdStack = new TransmittableThreadLocal<>();

    public static synchronized void addTimeTrace(Map<String, String> timeTrace) {
        log.info("PipelineWithoutTrace.addTimeTrace");
    }

    public static synchronized void addOutputTrace(Map<String, Output> outputTrace) {
        log.info("PipelineWithoutTrace.addOutputTrace");
    }


    public static synchronized void addUserToken(String userToken) {
        if(Objects.isNull(userTokenStack.get())){
            userTokenStack.set("");
        }
        userTokenStack.set(userToken);
    }

    public static synchronized void addRouterKey(String routerKey) {
        if(Objects.isNull(routerKeyStack.get())){
            routerKeyStack.set("");
        }
        routerKeyStack.set(routerKey);
    }

    public static synchronized void addMessageId(String messageId) {
        if(Objects.isNull(messageIdStack.get())){
            messageIdStack.set("");
        }
        messageIdStack.set(messageId);
    }

    public static synchronized void addPtxId(String ptxId) {
        if(Objects.isNull(ptxIdStack.get())){
            ptxIdStack.set("");
        }
        ptxIdStack.set(ptxId);
    }


    /**
     * Returns an empty list when nothing is stored. Otherwise it removes the stored list, so the
     * next call on this thread gets an empty list.
     */
    public static List<Map<String, String>> getTimeTrace() {
        if (Objects.isNull(timeTrackingStack.get())) {
            return Collections.emptyList();
        }
        List<Map<String, String>> timeTrace = timeTrackingStack.get();
        timeTrackingStack.remove();
        return timeTrace;
    }

    public static List<Map<String, Output>> getOutputTrace() {
        if (Objects.isNull(outputTraceStack.get())) {
            return Collections.emptyList();
        }
        List<Map<String, Output>> outputTrace = outputTraceStack.get();
        outputTraceStack.remove();
        return outputTrace;
    }

    /**
     * Read-once: the value is removed after reading, so a second call on the same thread returns
     * an empty string until addUserToken is called again. The router key, message id and ptxId
     * getters below work the same way.
     */
    public static String getUserToken() {
            if (Objects.isNull(userTokenStack.get())) {
                return "";
            }
            String userToken = userTokenStack.get();
            userTokenStack.remove();
            return userToken;
    }

    public static String getRouterKey() {
        if (Objects.isNull(routerKeyStack.get())) {
            return "";
        }
        String routerKey = routerKeyStack.get();
        routerKeyStack.remove();
        return routerKey;
    }

    public static String getMessageId() {
        if (Objects.isNull(messageIdStack.get())) {
            return "";
        }
        String messageId = messageIdStack.get();
        messageIdStack.remove();
        return messageId;
    }

    public static String getPtxId() {
        if (Objects.isNull(ptxIdStack.get())) {
            return "";
        }
        String ptxId = ptxIdStack.get();
        ptxIdStack.remove();
        return ptxId;
    }


    /**
     * Adds a step whose executor passes key and value on through Output.through, so later steps
     * can find them in the context.
     */
    public PipelineWithoutTrace param(String key, Object value) {
        return function(context -> Output.through(key, value));
    }

    /**
     * Adapts a plain function into an Executor, which then runs as a batch of its own.
     */
    public PipelineWithoutTrace function(Function<JSONObject, Output> executor) {
        return execute(executor::apply);
    }

    /**
     * Wraps the executors in a Condition that ignores the context and always returns this same
     * array, so they run together as one parallel batch, each still filtered by its own
     * onCondition.
     */
    public PipelineWithoutTrace execute(Executor... executor) {
        return execute(context -> executor);
    }

    /**
     * Only records the condition; choose is called when a run is accepted, against that run's
     * context.
     */
    public PipelineWithoutTrace execute(Condition conditionPipeline) {
        conditionExecutors.add(conditionPipeline);
        return this;
    }

    public PipelineWithoutTrace finallyExecute(Executor executor) {
        finalExecutors.add(executor);
        return this;
    }

    /**
     * The first batch seeds the context with key and value. This form uses PipelineExecutor, whose
     * batches report to Pipeline, while the map form uses PipelineWithoutTraceExecutor.
     */
    public Output accept(String key, Object value) {
        PipelineExecutor pipelineExecutor = new PipelineExecutor().execute(context -> Output.through(key, value));
        conditionExecutors.forEach(pipelineExecutor::executeWhen);
        finalExecutors.forEach(pipelineExecutor::finallyExecute);
        return pipelineExecutor.getResult();
    }

    /**
     * The seed batch adds every entry of initContext to a through output via keep, so all steps
     * see those entries in the context; an empty map seeds nothing.
     */
    public Output accept(Map<String, Object> initContext) {
        PipelineWithoutTraceExecutor pipelineExecutor = new PipelineWithoutTraceExecutor().execute(context -> {
            Output output = Output.through();
            initContext.forEach(output::keep);
            return output;
        });
        conditionExecutors.forEach(pipelineExecutor::executeWhen);
        finalExecutors.forEach(pipelineExecutor::finallyExecute);
        return pipelineExecutor.getResult();
    }

    /**
     * Each context runs through accept(Map) with its own executor on a parallel stream, and the
     * collected results keep the input order.
     */
    public List<Output> accept(List<? extends Map<String, Object>> initContexts) {
        return initContexts.parallelStream().map(this::accept).collect(Collectors.toList());
    }

}
