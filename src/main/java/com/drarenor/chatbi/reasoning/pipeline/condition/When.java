/*
 * Single-branch router: it returns its executors when the predicate holds for the context and null
 * otherwise.
 */
package com.drarenor.chatbi.reasoning.pipeline.condition;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;

import java.util.function.Predicate;

public class When implements Condition {

    private final Predicate<JSONObject> condition;
    private final Executor[] pipelinesWhenCondition;

    public When(Predicate<JSONObject> condition, Executor... pipelinesWhenCondition) {
        this.condition = condition;
        this.pipelinesWhenCondition = pipelinesWhenCondition;
    }

    @Override
    public Executor[] choose(JSONObject context) {
        // A failed test returns null rather than an empty array, so callers must check for null
        // before using the result.
        if (getCondition().test(context))
            return getPipelinesWhenCondition();
        else
            return null;
    }

    public Predicate<JSONObject> getCondition() {
        return condition;
    }

    public Executor[] getPipelinesWhenCondition() {
        return pipelinesWhenCondition;
    }

}
