/*
 * Turns the pipeline context into the final PPT re-generation result. doProcess picks an intent
 * from the success flag and runs the builder that intentMap holds for it. Each builder wraps a
 * ChatResultPPTReGenerationVo in a finished Output under OUTPUT_KEY. The GRAPH builder hands the
 * VO a getter that pulls the nested questionPlanningRes object, while the APP, REPLY and METRIC
 * builders hand it the plain reply text.
 */
package com.drarenor.chatbi.reasoning.executor.output;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.vos.ChatResultPPTReGenerationVo;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.common.enums.MetricIntentType;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.EnumMap;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import static com.drarenor.chatbi.common.enums.MetricIntentType.*;

/**
 * 二次生成PPT输出
 */

@Slf4j
public class OutputPPTReGenerationExecutor implements Executor{

    public static final String OUTPUT_KEY = "finalResult";

    /**
     * Filled once in the constructor and only read afterwards; an intent without an entry falls to
     * the default built in doProcess.
     */
    private final EnumMap<MetricIntentType, Function<JSONObject, Output>> intentMap = new EnumMap<>(MetricIntentType.class);


    public OutputPPTReGenerationExecutor() {
        intentMap.put(GRAPH, (context) -> finishWithResultVo(context, this::ofPPTGeneration, ChatResult4MetricCode.GRAPH));
        // A reply key that is absent becomes an empty string rather than null.
        intentMap.put(APP, (context) -> Output.finish(OUTPUT_KEY, ChatResultPPTReGenerationVo.createResult(context, context.containsKey("reply") ? context.getString("reply") : "", ChatResult4MetricCode.APP)));
        intentMap.put(REPLY, (context) -> Output.finish(OUTPUT_KEY, ChatResultPPTReGenerationVo.createResult(context, context.containsKey("reply") ? context.getString("reply") : "", ChatResult4MetricCode.REPLY)));
        intentMap.put(METRIC, (context) -> Output.finish(OUTPUT_KEY, ChatResultPPTReGenerationVo.createResult(context, context.containsKey("reply") ? context.getString("reply") : "", ChatResult4MetricCode.METRIC)));
    }

    @Override
    public Output doProcess(JSONObject context) {

        // Absent or false success selects REPLY and true selects GRAPH; a present value that is
        // not a Boolean fails this cast.
        Boolean success = (Boolean) context.getOrDefault("success", false);
        MetricIntentType intentType = REPLY;
        if (Boolean.TRUE.equals(success)) {
            intentType = GRAPH;
        }
        Function<JSONObject, Output> action = intentMap.getOrDefault(intentType, (jsonObject1 ->
                finishWithResultVo(jsonObject1, jsonObject -> jsonObject, ChatResult4MetricCode.UNKNOWN)
        ));
        return action.apply(context);
    }

    /**
     * 数据的map
     */
    private JSONObject ofPPTGeneration(JSONObject context) {
        return context.getJSONObject("questionPlanningRes");
    }
   
    /** 构造最终结果 **/
    private Output finishWithResultVo(JSONObject context, Function<JSONObject, JSONObject> replyGetter, ChatResult4MetricCode resultCode){
       return Output.finish(
                OUTPUT_KEY,
                ChatResultPPTReGenerationVo.createResult(
                        context,
                        replyGetter,
                        resultCode
                )
        );
   }
    	
}
