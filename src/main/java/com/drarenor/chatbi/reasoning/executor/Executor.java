package com.drarenor.chatbi.reasoning.executor;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.Map;

/**
 * running over the context to complete some business logic
 */
@FunctionalInterface
public interface Executor {


    /**
     * No parameters are required unless an implementation overrides this.
     */
    default String[] requiredParams() {
        return new String[0];
    }

    /**
     * 执行条件定义
     */
    default boolean onCondition(JSONObject context) {
        // The executor runs on every context unless an implementation overrides this.
        return true;
    }


    /**
     * This is the only abstract method, so a lambda can serve as an Executor.
     */
    Output doProcess(JSONObject context);

    default String pipelineName() {
        return this.getClass().getSimpleName();
    }


    /**
     * call gpt
     *
     * @param modelParam
     * @param systemMessage
     * @param userMessage
     * @param appendQuest
     * @param maxToken
     * @param temperature
     * @param token
     */
    default String callGpt(Map<String, Object> modelParam, String systemMessage, String userMessage, String appendQuest, Integer maxToken, String temperature, String token) {
        // Returns null unless overridden, so callers must handle a null reply.
        return null;
    }

    /**
     * 联网搜索
     *
     * @param systemMessage
     * @param userMessage
     * @param appCode
     * @param token
     * @param routerKey
     */
    default JSONObject internetSearch(String systemMessage, String userMessage, String appCode, String token, String routerKey) {
        // Returns null unless overridden, so callers must handle a null result.
        return null;
    }

}
