/*
 * Builds the final data-attribution result and returns it through Output.finish under finalResult.
 * The success flag chooses GRAPH when true and REPLY otherwise. GRAPH hands
 * ChatResultAttributionVo a getter for the solutionStep array. REPLY hands it the reply string, or
 * an empty string when the key is missing. The map also holds APP and METRIC handlers, built like
 * REPLY but with their own result codes.
 */
package com.drarenor.chatbi.reasoning.executor.output;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.vos.ChatResultAttributionVo;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.common.enums.MetricIntentType;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.EnumMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputDataAttributionExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(OutputDataAttributionExecutor.class);
    public static final String OUTPUT_KEY = "finalResult";

    /**
     * This maps each intent to the handler that builds its result; it is filled once in the
     * constructor.
     */
    private final EnumMap<MetricIntentType, Function<JSONObject, Output>> intentMap = new EnumMap<>(MetricIntentType.class);

    public OutputDataAttributionExecutor() {
        intentMap.put(MetricIntentType.GRAPH,
                context -> finishWithResultVo(context, this::ofAttribution, ChatResult4MetricCode.GRAPH));
        intentMap.put(MetricIntentType.APP,
                context -> Output.finish(OUTPUT_KEY,
                        ChatResultAttributionVo.createResult(context, context.containsKey("reply")? context.getString("reply") : "", ChatResult4MetricCode.APP)));
        intentMap.put(MetricIntentType.REPLY,
                context -> Output.finish(OUTPUT_KEY,
                        ChatResultAttributionVo.createResult(context, context.containsKey("reply") ? context.getString("reply") : "", ChatResult4MetricCode.REPLY)));
        intentMap.put(MetricIntentType.METRIC,
                context -> Output.finish(OUTPUT_KEY,
                        ChatResultAttributionVo.createResult(context, context.containsKey("reply") ? context.getString("reply") : "", ChatResult4MetricCode.METRIC)));
    }

    @Override
    public Output doProcess(JSONObject context) {
        // A missing success key counts as false, which gives REPLY.
        Boolean success = (Boolean) context.getOrDefault("success", false);
        MetricIntentType intentType = MetricIntentType.REPLY;
        if (Boolean.TRUE.equals(success)) {
            intentType = MetricIntentType.GRAPH;
        }
        // An intent without a handler wraps the whole context in a one-element array and uses code
        // UNKNOWN.
        Function<JSONObject, Output> action = intentMap.getOrDefault(intentType,
                data -> finishWithResultVo(data, jsonObject -> {
                    JSONArray array = new JSONArray();
                    array.add(jsonObject);
                    return array;
                }, ChatResult4MetricCode.UNKNOWN));
        return action.apply(context);
    }

    private JSONArray ofAttribution(JSONObject context) {
        // The solutionStep array becomes the GRAPH payload.
        return context.getJSONArray("solutionStep");
    }

    /**
     * replyGetter turns the context into the array payload; the result code marks which intent
     * produced it.
     */
    private Output finishWithResultVo(JSONObject context, Function<JSONObject,JSONArray> replyGetter, ChatResult4MetricCode resultCode) {
        return Output.finish(OUTPUT_KEY, ChatResultAttributionVo.createResult(context, replyGetter, resultCode));
    }

}
