/*
 * Treats KMFilter conditions that use the "in" operator as unsupported: onCondition detects the
 * operator and doProcess finishes with the matching intent code.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.enums.IntentType;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.PipelineFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

public class KMfilterUnsupportExecutor implements Executor {

    private static final String FILTER_NAME = "KMFilter";
    private static final String CONDITION = "condition";

    @Override
    public boolean onCondition(JSONObject context) {
        boolean hasOutputKey = context.containsKey(FILTER_NAME);
        boolean hasConditionKey = hasOutputKey && context.getJSONObject(FILTER_NAME).containsKey(CONDITION);
        // This is a plain substring test on the condition text, which must contain "op": "in" with
        // exactly that spacing; "op":"in" without the space is not caught.
        return hasConditionKey && context.getJSONObject(FILTER_NAME).getString(CONDITION).contains("\"op\": \"in\"");
    }

    @Override
    public Output doProcess(JSONObject context) {
        return Output.finish(PipelineFactory.PipelineKey.INTENT_CODE.getKey(),IntentType.FILTER_IN_NOT_SUPPORT.getCode());
    }

}
