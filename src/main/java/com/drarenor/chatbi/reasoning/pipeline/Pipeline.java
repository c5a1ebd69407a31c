/*
 * Builds chains of conditional executors, runs them on a JSON context, and holds per-thread
 * request values used across the reasoning code. Builder methods append Conditions and final
 * executors to two lists. Each accept call replays them into a new PipelineExecutor after a seed
 * step that puts the initial values into the context, so one Pipeline can run many times. Static
 * TransmittableThreadLocal slots hold traces and request identifiers: add methods set them,
 * getters return a value or an empty default, and clearAll removes all nine.
 */
package com.drarenor.chatbi.reasoning.pipeline;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.ttl.TransmittableThreadLocal;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.condition.Condition;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public class Pipeline {
    //包含条件的执行器,如果条件为true则执行
    private final List<Condition> conditionExecutors = new LinkedList<>();
    //不考虑条件,必须执行的执行器集合
    private final List<Executor> finalExecutors = new LinkedList<>();

    //记录线程上下文中的运行时间
    private static final TransmittableThreadLocal<List<Map<String, String>>> timeTrackingStack = new TransmittableThreadLocal<>();
    //记录线程上下文中的输出值Output
    private static final TransmittableThreadLocal<List<Map<String, Output>>> outputTraceStack = new TransmittableThreadLocal<>();
    //记录线程上下文中的用户令牌userToken
    private static final TransmittableThreadLocal<String> userTokenStack = new TransmittableThreadLocal<>();
    //记录线程上下文中的路由key
    private static final TransmittableThreadLocal<String> routerKeyStack = new TransmittableThreadLocal<>();
    //记录线程上下文中的问题的会话id
    private static final TransmittableThreadLocal<String> messageIdStack = new TransmittableThreadLocal<>();
    //记录线程上下文中的问题的id
    private static final TransmittableThreadLocal<String> ptxIdStack = new TransmittableThreadLocal<>();

    private static final TransmittableThreadLocal<String> sIdStack = new TransmittableThreadLocal<>();

    private static final TransmittableThreadLocal<String> userIdStack = new TransmittableThreadLocal<>();

    private static final TransmittableThreadLocal<String> tenantIdStack = new TransmittableThreadLocal<>();

    /**
     * Traces build up in call order until getTimeTrace hands over the list and clears the slot.
     */
    public synchronized static void addTimeTrace(Map<String, String> timeTrace) {
        if (Objects.isNull(timeTrackingStack.get())) {
            timeTrackingStack.set(new ArrayList<>());
        }
        timeTrackingStack.get().add(timeTrace);
    }

    public synchronized static void addOutputTrace(Map<String, Output> outputTrace) {
        if (Objects.isNull(outputTraceStack.get())) {
            outputTraceStack.set(new ArrayList<>());
        }
        outputTraceStack.get().add(outputTrace);
    }

    /**
     * The empty-string set is replaced at once by the given value, so addUserToken(null) leaves no
     * token and getUserToken then returns "".
     */
    public synchronized static void addUserToken(String userToken) {
        if (Objects.isNull(userTokenStack.get())) {
            userTokenStack.set("");
        }
        userTokenStack.set(userToken);
    }

    public synchronized static void addRouterKey(String routerKey) {
        if (Objects.isNull(routerKeyStack.get())) {
            routerKeyStack.set("");
        }
        routerKeyStack.set(routerKey);
    }

    public synchronized static void addMessageId(String messageId) {
        if (Objects.isNull(messageIdStack.get())) {
            messageIdStack.set("");
        }
        messageIdStack.set(messageId);
    }

    public synchronized static void addPtxId(String ptxId) {
        if (Objects.isNull(ptxIdStack.get())) {
            ptxIdStack.set("");
        }
        ptxIdStack.set(ptxId);
    }

    public synchronized static void addsId(String sId) {
        if (Objects.isNull(sIdStack.get())) {
            sIdStack.set("");
        }
        sIdStack.set(sId);
    }

    public synchronized static void addUserId(String userId) {
        if (Objects.isNull(userIdStack.get())) {
            userIdStack.set("");
        }
        userIdStack.set(userId);
    }

    public synchronized static void addTenantId(String tenantId) {
        if (Objects.isNull(tenantIdStack.get())) {
            tenantIdStack.set("");
        }
        tenantIdStack.set(tenantId);
    }


    /**
     * Read once: this returns the list and removes it from this thread, so a second call returns
     * an empty immutable list until new traces are added; the caller owns the list it gets.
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
     * Like getRouterKey, getsId, getUserId and getTenantId, this removes the value after reading,
     * so a token is returned once and later calls return "".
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

    /**
     * getMessageId and getPtxId leave their values in place, so repeated reads agree until
     * clearAll or a new add.
     */
    public static String getMessageId() {
        if (Objects.isNull(messageIdStack.get())) {
            return "";
        }
        return messageIdStack.get();
    }

    public static String getPtxId() {
        if (Objects.isNull(ptxIdStack.get())) {
            return "";
        }
        return ptxIdStack.get();
    }

    public static String getsId() {
        if (Objects.isNull(sIdStack.get())) {
            return "";
        }
        String sId = sIdStack.get();
        sIdStack.remove();
        return sId;
    }

    public static String getUserId() {
        if (Objects.isNull(userIdStack.get())) {
            return "";
        }
        String userId = userIdStack.get();
        userIdStack.remove();
        return userId;
    }


    public static String getTenantId() {
        if (Objects.isNull(tenantIdStack.get())) {
            return "";
        }
        String tenantId = tenantIdStack.get();
        tenantIdStack.remove();
        return tenantId;
    }


    /**
     * Removes every slot for this thread, including those the read-once getters never clear.
     */
    public static void clearAll() {
        timeTrackingStack.remove();
        outputTraceStack.remove();
        userTokenStack.remove();
        routerKeyStack.remove();
        messageIdStack.remove();
        ptxIdStack.remove();
        sIdStack.remove();
        userIdStack.remove();
        tenantIdStack.remove();
    }

    /**
     * Reads the user id without the removal that getUserId does, for code that needs it more than
     * once.
     */
    public static String getUserIdNotDelete() {
        if (Objects.isNull(userIdStack.get())) {
            return "";
        }
        return userIdStack.get();
    }


    public static String getTenantIdNotDelete() {
        if (Objects.isNull(tenantIdStack.get())) {
            return "";
        }
        return tenantIdStack.get();
    }


    /**
     * Adds a step that puts this fixed key and value into the context whatever the input is.
     */
    public Pipeline param(String key, Object value) {
        return function(context -> Output.through(key, value));
    }

    public Pipeline function(Function<JSONObject, Output> executor) {
        // The method reference turns the function into an Executor for the varargs overload.
        return execute(executor::apply);
    }

    public Pipeline execute(Executor... executors) {
        // This lambda resolves to execute(Condition), because an overload without varargs is
        // chosen first; the Condition returns the same executors for any context.
        return execute(context -> executors);
    }

    public Pipeline execute(Condition conditionPipeline) {
        conditionExecutors.add(conditionPipeline);
        return this;
    }

    /**
     * Final executors are kept apart and are registered after all Conditions in each accept call,
     * whatever the order of builder calls.
     */
    public Pipeline finallyExecute(Executor executor) {
        finalExecutors.add(executor);
        return this;
    }


    public Output accept(String key, Object value) {
        // A new PipelineExecutor per call keeps runs independent; the seed step makes the key and
        // value visible to the first Condition.
        PipelineExecutor pipelineExecutor = new PipelineExecutor()
                .execute(context -> Output.through(key, value));

        // Conditions are registered in the order they were added, then the final executors, and
        // only then is the result taken.
        conditionExecutors.stream().forEach(pipelineExecutor::executeWhen);
        finalExecutors.stream().forEach(pipelineExecutor::finallyExecute);
        return pipelineExecutor.getResult();
    }

    public Output accept(Map<String, Object> initContext) {
        PipelineExecutor pipelineExecutor = new PipelineExecutor()
                .execute(context ->  {
                    Output output = Output.through();
                    initContext.forEach(output::keep);
                    return output;
                });

        conditionExecutors.stream().forEach(pipelineExecutor::executeWhen);
        finalExecutors.stream().forEach(pipelineExecutor::finallyExecute);
        return pipelineExecutor.getResult();
    }

    public List<Output> accept(List<? extends Map<String, Object>> initContexts) {
        Thread caller = Thread.currentThread();
        // Each context runs on a parallel stream; collect keeps the input order in the results.
        return initContexts.parallelStream().map(initContext -> {
            try {
                return accept(initContext);
            } finally {
                // Worker threads drop the trace lists they gathered, so later tasks on that thread
                // start empty; the caller's own traces stay for getTimeTrace and getOutputTrace,
                // and the other slots are not removed here.
                if (Thread.currentThread() != caller) {
                    timeTrackingStack.remove();
                    outputTraceStack.remove();
                }
            }
        }).collect(Collectors.toList());
    }

}
