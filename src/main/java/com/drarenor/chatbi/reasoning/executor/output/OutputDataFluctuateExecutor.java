/*
 * Produces the final result of a metric-fluctuation pipeline under OUTPUT_KEY. doProcess picks
 * GRAPH when "success" is true and REPLY otherwise, then runs the builder the constructor
 * registered for that intent. GRAPH returns the context's "solutionStep" array with the GRAPH
 * code. REPLY, APP and METRIC pass the "reply" string, or an empty one, each with its own code.
 */
package com.drarenor.chatbi.reasoning.executor.output;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.vos.ChatResultFluctuateVo;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.common.enums.MetricIntentType;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.EnumMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 最终结果输出
 *
 */
public class OutputDataFluctuateExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(OutputDataFluctuateExecutor.class);
    public static final String OUTPUT_KEY = "finalResult";
    /**
     * Written only in the constructor and read in doProcess.
     */
    private final EnumMap<MetricIntentType, Function<JSONObject, Output>> intentMap = new EnumMap<>(MetricIntentType.class);

    public OutputDataFluctuateExecutor() {
        intentMap.put(MetricIntentType.GRAPH, context -> finishWithResultVo(context, this::ofFluctuate, ChatResult4MetricCode.GRAPH));
        // The string form of createResult is used, so a missing "reply" key gives an empty string
        // rather than null; REPLY and METRIC below do the same.
        intentMap.put(MetricIntentType.APP, context -> Output.finish(OUTPUT_KEY,
                ChatResultFluctuateVo.createResult(context, context.containsKey("reply") ? context.getString("reply") : "", ChatResult4MetricCode.APP)));
        intentMap.put(MetricIntentType.REPLY, context -> Output.finish(OUTPUT_KEY,
                ChatResultFluctuateVo.createResult(context, context.containsKey("reply") ? context.getString("reply") : "", ChatResult4MetricCode.REPLY)));
        intentMap.put(MetricIntentType.METRIC, context -> Output.finish(OUTPUT_KEY,
                ChatResultFluctuateVo.createResult(context, context.containsKey("reply") ? context.getString("reply") : "", ChatResult4MetricCode.METRIC)));
    }

    @Override
    public Output doProcess(JSONObject context) {
        // getOrDefault supplies false only when the key is absent. A key present with a null value
        // gives null, which Boolean.TRUE.equals treats as not successful, the same as false.
        Boolean success = (Boolean) context.getOrDefault("success", false);
        MetricIntentType intentType = MetricIntentType.REPLY;
        if (Boolean.TRUE.equals(success)) {
            intentType = MetricIntentType.GRAPH;
        }
        // Used only for an intent without an entry. It wraps the whole context in a one-element
        // array, because finishWithResultVo requires the getter to return a JSONArray. The code is
        // UNKNOWN.
        Function<JSONObject, Output> action = intentMap.getOrDefault(intentType, data -> finishWithResultVo(data, jsonObject -> {
            JSONArray array = new JSONArray();
            array.add(jsonObject);
            return array;
        }, ChatResult4MetricCode.UNKNOWN));
        return action.apply(context);
    }

    /**
     * fastjson returns null here when "solutionStep" is absent, so the GRAPH reply is then null.
     */
    private JSONArray ofFluctuate(JSONObject context) {
        return context.getJSONArray("solutionStep");
    }

    /**
     * Unlike the other output executors, the reply getter is fixed to return a JSONArray.
     */
    private Output finishWithResultVo(JSONObject context, Function<JSONObject, JSONArray> replyGetter, ChatResult4MetricCode resultCode) {
        return Output.finish(OUTPUT_KEY, ChatResultFluctuateVo.createResult(context, replyGetter, resultCode));
    }

}
