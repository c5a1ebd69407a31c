/*
 * Runs the parent's intent analysis, but with the question marked to say that internet search is
 * turned off.
 */
package com.drarenor.chatbi.reasoning.executor.extract.autoData;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.autoData.IntentionConfirmReq;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

public class IntentAnalysisDisableSearchPromptExecutor extends IntentAnalysisPromptExecutor {

    public static IntentAnalysisDisableSearchPromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new IntentAnalysisDisableSearchPromptExecutor() {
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
        IntentionConfirmReq intentionConfirmReq = context.getObject("intentionConfirmReq", IntentionConfirmReq.class);
        // Appends "(关闭互联网搜索)", meaning internet search disabled, to the question so the model sees
        // the restriction in the user message.
        intentionConfirmReq.setQuestion(intentionConfirmReq.getQuestion() + "(关闭互联网搜索)");
        // The suffixed request is kept in the output under intentionConfirmReq.
        return super.doProcess(context).keep("intentionConfirmReq",intentionConfirmReq);
    }

    @Override
    public boolean onCondition(JSONObject context) {
        return true;
    }
}
