/*
 * Builds a JSON user message for the model from a fluctuation request: the question, the original
 * plan as a dsl step list, the step explanation, and the clicked metric and dimension. It sends
 * that message with the configured system prompt and stores the raw reply on the context.
 * OfExecutor returns an anonymous subclass that supplies the type, name and model client.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataAttribution;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.dataAttribution.FluctuateRequest;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.LinkedHashMap;

public class DataPointSolutionStepPromptExecutor extends PromptExecutor {

    @Override
    public String getType() {
            return getType();
        }
    @Override
        public String getName() {
            return getName();
        }
    @Override
    public GPT_CLIENT getGptClient() {
        return getGptClient();
    }

    public static DataPointSolutionStepPromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new DataPointSolutionStepPromptExecutor() {

            @Override
            public GPT_CLIENT getGptClient() {
                return gpt_client;
            }

            @Override
            public String getType() {
                return type;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }

    @Override
    public Output doProcess(JSONObject context) {
        FluctuateRequest fluctuateRequest = context.getObject("fluctuateRequest", FluctuateRequest.class);
        // A LinkedHashMap keeps the keys in insertion order, so the serialized message lists
        // question, dsl, explain and click_point in that order.
        JSONObject userMessageJson = new JSONObject(new LinkedHashMap<>());
        userMessageJson.put("question", fluctuateRequest.getQuestion());
        JSONObject dsl = new JSONObject();
        // A plan that already has a step array is passed as is; otherwise the whole plan object is
        // wrapped as a single step.
        if(fluctuateRequest.getOrgOutPutSql().containsKey("step")){
            dsl.put("step", fluctuateRequest.getOrgOutPutSql().getJSONArray("step"));
        }else{
            JSONObject orgOutPutSql = fluctuateRequest.getOrgOutPutSql();
            // mainDimension and timeDimension are removed before the plan becomes the step, so
            // they are not part of the message.
            orgOutPutSql.remove("mainDimension");
            orgOutPutSql.remove("timeDimension");
            JSONArray step = new JSONArray();
            step.add(orgOutPutSql);
            dsl.put("step", step);
        }

        userMessageJson.put("dsl", dsl);
        userMessageJson.put("explain", fluctuateRequest.getStep());
        JSONObject click_point = new JSONObject();
        click_point.put("metric", fluctuateRequest.getMetric());
        click_point.put("dimension", fluctuateRequest.getDimension());
        userMessageJson.put("click_point", click_point);
        // A failed call gives a string starting with "error:", which is stored like a normal
        // reply.
        String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(() ->
                        super.callGpt(null, super.systemMessage(context), JSONObject.toJSONString(userMessageJson),
                                null, 4096, context.getString("temperature"), fluctuateRequest.getToken())
                , e -> "error:" + e.getMessage());
        return setContext(gptResult, context);
    }
}
