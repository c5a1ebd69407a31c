/*
 * Two-way router: it tests one predicate against the context and returns the executor array set by
 * Then or by Else. Then and Else return this, so a router can be built in one chain before choose
 * is called.
 */
package com.drarenor.chatbi.reasoning.pipeline.condition;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;

import java.util.function.Predicate;

public class If implements Condition {

    private final Predicate<JSONObject> condition;
    /**
     * Both branch arrays stay null until Then or Else sets them, so choose returns null for a
     * branch that was never set.
     */
    private Executor[] pipelinesWhenCondition;
    private Executor[] pipelinesWhenNotCondition;

    public If(Predicate<JSONObject> condition) {
        this.condition = condition;
    }

    public If Then(Executor... pipelinesWhenCondition) {
        // Calling Then again replaces the earlier array instead of appending to it; Else behaves
        // the same way.
        this.pipelinesWhenCondition = pipelinesWhenCondition;
        return this;
    }

    public If Else(Executor... pipelinesWhenNotCondition) {
        this.pipelinesWhenNotCondition = pipelinesWhenNotCondition;
        return this;
    }

    @Override
    public Executor[] choose(JSONObject context) {
        // The predicate is tested once per call, and the stored array itself is returned, so
        // callers share it with this router.
        if (getCondition().test(context))
            return getPipelinesWhenCondition();
        else
            return getPipelinesWhenNotCondition();
    }

    public Predicate<JSONObject> getCondition() {
        return condition;
    }

    public Executor[] getPipelinesWhenCondition() {
        return pipelinesWhenCondition;
    }

    public Executor[] getPipelinesWhenNotCondition() {
        return pipelinesWhenNotCondition;
    }

}
