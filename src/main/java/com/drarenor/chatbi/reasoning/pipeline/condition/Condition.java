/*
 * Each implementation maps a JSON context to the executors that should run for it. The static
 * factories build If, When and Switch routers, and Is and In build value predicates for Switch
 * cases.
 */
package com.drarenor.chatbi.reasoning.pipeline.condition;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

@FunctionalInterface
public interface Condition {

    static If If(Predicate<JSONObject> condition) {
        return new If(condition);
    }

    static When When(Predicate<JSONObject> condition, Executor... pipelines) {
        return new When(condition, pipelines);
    }

    static <T> Switch<T> Switch(Function<JSONObject, T> variable) {
        return new Switch<>(variable);
    }

    static <T> Predicate<T> Is(T v) {
        // Calls equals on the tested value, so a null value throws NullPointerException; a null
        // value can only match through In or a custom predicate.
        return s -> s.equals(v);
    }

    @SafeVarargs
    static <T> Predicate<T> In(T... v) {
        // Yields false for a null or empty array, and otherwise checks membership by equals; for
        // example, In("a", "b") accepts "b" and rejects "c".
        return s -> Objects.nonNull(v) && v.length > 0 && Arrays.asList(v).contains(s);
    }

    Executor[] choose(JSONObject context);

}
