/*
 * Builds the final chart-plan result and returns it through Output.finish under finalResult.
 * doProcess chooses GRAPH when the context's success flag is true and REPLY otherwise, then runs
 * the handler registered for that intent. GRAPH hands ChartPlanResultVo a getter for the
 * chart_design object; REPLY hands it the reply string from the context.
 */
package com.drarenor.chatbi.reasoning.executor.output;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.vos.ChartPlanResultVo;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.common.enums.MetricIntentType;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.EnumMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputChartPlanExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(OutputChartPlanExecutor.class);
    public static final String OUTPUT_KEY = "finalResult";

    /**
     * Handlers per intent are filled in the constructor. Only GRAPH and REPLY are registered, the
     * two intents doProcess can choose.
     */
    private final EnumMap<MetricIntentType, Function<JSONObject, Output>> intentMap = new EnumMap<>(MetricIntentType.class);

    public OutputChartPlanExecutor() {
        intentMap.put(MetricIntentType.GRAPH,
                context -> finishWithResultVo(context, this::ofChartPlan, ChatResult4MetricCode.GRAPH));
        intentMap.put(MetricIntentType.REPLY,
                context -> Output.finish(OUTPUT_KEY,
                        ChartPlanResultVo.createResult(context, context.getString("reply"), ChatResult4MetricCode.REPLY)));
    }

    @Override
    public Output doProcess(JSONObject context) {
        // A missing success key counts as false, which gives REPLY.
        Boolean success = (Boolean) context.getOrDefault("success", false);
        MetricIntentType intentType = MetricIntentType.REPLY;
        if (Boolean.TRUE.equals(success)) {
            intentType = MetricIntentType.GRAPH;
        }
        // An intent without a handler would hand the whole context itself to the result, with code
        // UNKNOWN.
        Function<JSONObject, Output> action = intentMap.getOrDefault(intentType,
                data -> finishWithResultVo(data, jsonObject -> jsonObject, ChatResult4MetricCode.UNKNOWN));
        return action.apply(context);
    }

    private JSONObject ofChartPlan(JSONObject context) {
        return context.getJSONObject("chart_design");
    }

    /**
     * replyGetter derives the result's payload from the context; GRAPH passes ofChartPlan here.
     */
    private Output finishWithResultVo(JSONObject context, Function<JSONObject, JSONObject> replyGetter, ChatResult4MetricCode resultCode) {
        return Output.finish(OUTPUT_KEY, ChartPlanResultVo.createResult(context, replyGetter, resultCode));
    }

}
