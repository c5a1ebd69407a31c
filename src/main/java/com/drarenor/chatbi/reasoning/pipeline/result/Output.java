/*
 * Carries the JSON context that a pipeline step produces, plus a flag telling whether processing
 * stops there. The finish factories set that flag and the through factories leave it false. The
 * keep overloads merge entries into the context and return this for chaining. execute hands the
 * context to a Pipeline, and forkExecute splits a JSON array out of the context and runs the
 * pipeline once per element in parallel.
 */
package com.drarenor.chatbi.reasoning.pipeline.result;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.pipeline.Pipeline;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public class Output {

    /**
     * Only the finish factories set this flag and no setter exists, so an Output built through a
     * through factory never becomes an endpoint.
     */
    private boolean endpoint;
    private final JSONObject outputContext;

    private Output() {
        this.endpoint = false;
        this.outputContext = new JSONObject();
    }

    public static Output finish() {
        final Output output = new Output();
        output.endpoint = true;
        return output;
    }

    /**
     * Merges the JSONObject first and then marks the endpoint; a null argument makes putAll throw.
     */
    public static Output finish(JSONObject result) {
        final Output output = new Output();
        output.keep(result);
        output.endpoint = true;
        return output;
    }

    public static Output finish(String resultKey, Object result) {
        final Output output = new Output();
        output.endpoint = true;
        output.keep(resultKey, result);
        return output;
    }

    public static Output through() {
        return new Output();
    }

    public static Output through(JSONObject result) {
        final Output output = new Output();
        output.keep(result);
        return output;
    }

    public static Output through(Map.Entry<String, Object> result) {
        final Output output = new Output();
        output.keep(result);
        return output;
    }

    public static Output through(Collection<Map.Entry<String, Object>> result) {
        final Output output = new Output();
        output.keep(result);
        return output;
    }

    public static Output through(String resultKey, Object result) {
        final Output output = new Output();
        output.keep(resultKey, result);
        return output;
    }

    public Output keep(Map.Entry<String, Object> result) {
        getOutputContext().put(result.getKey(), result.getValue());
        return this;
    }

    public Output keep(JSONObject result) {
        getOutputContext().putAll(result);
        return this;
    }

    public Output keep(Collection<Map.Entry<String, Object>> result) {
        // Collectors.toMap throws IllegalStateException on duplicate keys and NullPointerException
        // on null values, before anything is written to the context.
        getOutputContext().putAll(result.stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        return this;
    }

    public Output keep(String key, Object result) {
        this.getOutputContext().put(key, result);
        return this;
    }

    public <T> Output assertOutput(Consumer<T> assertFun, Function<Output, T> outputFunction) {
        // outputFunction picks what to check from this Output, and assertFun checks it; an
        // exception thrown by assertFun propagates, otherwise this is returned for chaining.
        assertFun.accept(outputFunction.apply(this));
        return this;
    }

    public List<Output> forkExecute(String collectionKey, Pipeline pipeline) {
        // Each element becomes its own non-endpoint Output; the collect keeps array order even
        // though the runs happen in parallel.
        return split(collectionKey)
                .parallelStream()
                .map(output -> output.execute(pipeline))
                .collect(Collectors.toList());
    }

    public Output execute(Pipeline pipeline) {
        // Passes this Output's own context map to the pipeline, and the pipeline's Output is
        // returned in place of this one.
        return pipeline.accept(outputContext);
    }

    public List<Output> split(String collectionKey) {
        return splitContext(collectionKey)
                .stream()
                .map(Output::through)
                .collect(Collectors.toList());
    }

    public List<JSONObject> splitContext(String collectionKey) {
        // getJSONArray returns null for a missing key, so stream then throws NullPointerException;
        // an element that is not a JSONObject makes the cast throw ClassCastException.
        return outputContext.getJSONArray(collectionKey)
                .stream()
                .map(obj -> ((JSONObject) obj))
                .collect(Collectors.toList());
    }

    public boolean isEndpoint() {
        return endpoint;
    }

    public JSONObject getOutputContext() {
        return outputContext;
    }
}
