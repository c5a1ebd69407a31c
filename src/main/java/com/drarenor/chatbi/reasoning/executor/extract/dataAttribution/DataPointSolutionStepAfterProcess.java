/*
 * Checks the model's data-point result before the pipeline goes on. It requires a confirmed
 * statistics period and an aggregate data type, and otherwise finishes with a matching reply
 * message key. On success it passes the explanation, the plan steps, the question date and the
 * data-point question onward, and clears the few-shot and knowledge entries to empty strings.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataAttribution;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.dataAttribution.FluctuateRequest;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.Objects;

public class DataPointSolutionStepAfterProcess implements Executor {

    @Override
    public Output doProcess(JSONObject context) {
        JSONObject dataPointSolutionStep = context.getJSONObject("data_point_solution_step");
        JSONObject dsl = dataPointSolutionStep.getJSONObject("dsl");
        String explain = dataPointSolutionStep.getString("explain");
        Boolean stat_period_confirmed = dataPointSolutionStep.getBoolean("stat_period_confirmed");
        String data_type = dataPointSolutionStep.getString("data_type");
        // A missing stat_period_confirmed counts the same as false.
        if(Objects.isNull(stat_period_confirmed) || !stat_period_confirmed){
            return Output.finish("success", false).keep("reply", "message.scrumbi.flucation.no.timedemension.error");

        }else if (!"aggregate".equalsIgnoreCase(data_type)){
            return Output.finish("success", false).keep("reply", "message.scrumbi.flucation.not.aggregate.error");
        }else{
            // The dsl object must hold a step array; its value becomes solution_step for later
            // executors.
            return Output.through("explain", explain)
                    .keep("solution_step", dsl.getJSONArray("step"))
                    .keep("currentYear", context.getObject("fluctuateRequest", FluctuateRequest.class).getQuestionDate())
                    .keep("data_point_question", dataPointSolutionStep.getString("question"))
                    .keep("generalSql_fewShot", "")
                    .keep("habitualknowledges", "")
                    .keep("nounknowledges", "");
        }
    }


}
