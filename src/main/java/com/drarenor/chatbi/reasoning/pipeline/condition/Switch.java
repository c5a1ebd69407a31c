/*
 * Multi-way router that computes one value from the context and collects the executors of every
 * case whose predicate accepts that value. Case adds entries in call order, and choose flattens
 * all matching arrays into one result.
 */
package com.drarenor.chatbi.reasoning.pipeline.condition;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;

import groovy.lang.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public class Switch<T> implements Condition {

    Function<JSONObject, T> variable;
    /**
     * Cases keep insertion order, and every matching case contributes, so several cases can fire
     * at once.
     */
    private final List<Tuple2<Predicate<T>, Executor[]>> cases = new ArrayList<>();

    public Switch(Function<JSONObject, T> variable) {
        this.variable = variable;
    }

    public Switch<T> Case(Predicate<T> condition, Executor... pipelines) {
        cases.add(new Tuple2<>(condition, pipelines));
        return this;
    }

    public Switch<T> Case(T matchObject, Executor... pipelines) {
        // Matches by Condition.Is, which calls equals on the computed value, so a null value
        // throws NullPointerException instead of matching.
        Case(Condition.Is(matchObject), pipelines);
        return this;
    }

    @Override
    public Executor[] choose(JSONObject context) {
        // The value is computed once per call; for example, cases (x > 0 -> A) and (1 -> B) with
        // value 1 give [A, B], and no match gives an empty array rather than null.
        final T variable = getVariable().apply(context);
        return getCases()
                .stream()
                .filter(caseTuple -> caseTuple.getV1().test(variable))
                .map(Tuple2::getV2)
                .flatMap(Arrays::stream)
                .toArray(Executor[]::new);
    }

    public Function<JSONObject, T> getVariable() {
        return variable;
    }

    public List<Tuple2<Predicate<T>, Executor[]>> getCases() {
        return cases;
    }
}
