/*
 * Sends the current chart_design to the model, with a system message built from the context, and
 * asks it to reorder the design. When the reply parses as a JSON object, it overwrites
 * chart_design in the shared context. The raw reply, or an "error:" text when the call fails, is
 * handed to setContext either way.
 */
package com.drarenor.chatbi.reasoning.executor.extract.convoBoard;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.convoBoard.ChartPlanReq;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.List;

public class ChartDesignOrderPromptExecutor extends PromptExecutor {
    /**
     * Builds an executor whose client, type and name are fixed by the anonymous subclass rather
     * than held in fields.
     */
    public static ChartDesignOrderPromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new ChartDesignOrderPromptExecutor() {
            @Override public GPT_CLIENT getGptClient() {
                return gpt_client;
            }

            @Override public String getType() {
                return type;
            }

            @Override public String getName() {
                return name;
            }
        };
    }

    @Override
    public Output doProcess(JSONObject context) {
        ChartPlanReq req = context.getObject("chartPlanReq", ChartPlanReq.class);
        JSONObject system = new JSONObject();
        system.put("role","system");
        system.put("content",super.systemMessage(context));
        List<JSONObject> messages = new ArrayList<>();
        messages.add(system);
        String template = "排序原Json ： %s";
        JSONObject currentUserParam = new JSONObject();
        currentUserParam.put("role","user");
        // A missing chart_design formats as the text "null", so the model still receives a user
        // message.
        currentUserParam.put("content",String.format(template,context.getJSONObject("chart_design")));
        messages.add(currentUserParam);
        // On failure the lambda turns the exception into a string starting with "error:" instead
        // of throwing, so this method always reaches the parse step and setContext.
        String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(() -> callGpt(null,messages,Integer.valueOf(16384), "1.0",req.getToken()),
                e -> "error:" + e.getMessage());
        // When the model's reply parses as JSON it replaces chart_design, so later steps read the reordered design.
        try {
            context.put("chart_design",JSONObject.parseObject(gptResult));
        } catch (RuntimeException e) {
            // Keep the original chart_design when the reply is not a JSON object.
        }
        return setContext(gptResult,context);
    }

    @Override
    public boolean onCondition(JSONObject context) {
        // Always true, so this step runs whenever the pipeline reaches it.
        return true;
    }


}
