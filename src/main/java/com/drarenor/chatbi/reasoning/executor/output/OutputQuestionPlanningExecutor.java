/*
 * Builds the final question-planning result from the pipeline context. doProcess maps the success
 * flag to GRAPH or REPLY and runs the builder stored for that intent in intentMap. Each builder
 * wraps a ChatResultQuestionPlanningVo in a finished Output under OUTPUT_KEY. GRAPH passes a
 * getter that binds the questionPlanningRes entry to a typed QuestionPlanningRes, while APP, REPLY
 * and METRIC pass the reply text instead.
 */
package com.drarenor.chatbi.reasoning.executor.output;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.QuestionPlanningRes;
import com.drarenor.chatbi.beans.vos.ChatResultQuestionPlanningVo;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.common.enums.MetricIntentType;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.EnumMap;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import static com.drarenor.chatbi.common.enums.MetricIntentType.*;

/**
 * 问题策划的输出
 */

@Slf4j
public class OutputQuestionPlanningExecutor implements Executor{

    public static final String OUTPUT_KEY = "finalResult";

    private final EnumMap<MetricIntentType, Function<JSONObject, Output>> intentMap = new EnumMap<>(MetricIntentType.class);


    public OutputQuestionPlanningExecutor() {
        intentMap.put(GRAPH, (context) -> finishWithResultVo(context, this::ofQuestionPlanning, ChatResult4MetricCode.GRAPH));
        // A reply key that is absent is sent as an empty string.
        intentMap.put(APP, (context) -> Output.finish(OUTPUT_KEY, ChatResultQuestionPlanningVo.createResult(context, context.containsKey("reply") ? context.getString("reply") : "", ChatResult4MetricCode.APP)));
        intentMap.put(REPLY, (context) -> Output.finish(OUTPUT_KEY, ChatResultQuestionPlanningVo.createResult(context, context.containsKey("reply") ? context.getString("reply") : "", ChatResult4MetricCode.REPLY)));
        intentMap.put(METRIC, (context) -> Output.finish(OUTPUT_KEY, ChatResultQuestionPlanningVo.createResult(context, context.containsKey("reply") ? context.getString("reply") : "", ChatResult4MetricCode.METRIC)));
    }

    @Override
    public Output doProcess(JSONObject context) {

        // Absent or false success yields REPLY; a present non-Boolean value fails the cast.
        Boolean success = (Boolean) context.getOrDefault("success", false);
        MetricIntentType intentType = REPLY;
        if (Boolean.TRUE.equals(success)) {
            intentType = GRAPH;
        }
        Function<JSONObject, Output> action = intentMap.getOrDefault(intentType, (jsonObject1 ->
                finishWithResultVo(jsonObject1, jsonObject -> new QuestionPlanningRes(), ChatResult4MetricCode.UNKNOWN)
        ));
        return action.apply(context);
    }

    /**
     * 数据的map
     */
    private QuestionPlanningRes ofQuestionPlanning(JSONObject context) {
        // fastjson converts the stored entry, a map or JSON text, into the bean by matching field
        // names.
        return context.getObject("questionPlanningRes", QuestionPlanningRes.class);
    }
   
    /** 构造最终结果 **/
    private Output finishWithResultVo(JSONObject context, Function<JSONObject, QuestionPlanningRes> replyGetter, ChatResult4MetricCode resultCode){
       return Output.finish(
                OUTPUT_KEY,
                ChatResultQuestionPlanningVo.createResult(
                        context,
                        replyGetter,
                        resultCode
                )
        );
   }
    	
}
