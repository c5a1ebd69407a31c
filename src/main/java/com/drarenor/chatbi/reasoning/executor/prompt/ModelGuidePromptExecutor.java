/*
 * A MODEL-type prompt executor named Guide, bound to a fixed GPT client, that runs the inherited
 * prompt processing and stops the pipeline when the prompt's result does not report success.
 */
package com.drarenor.chatbi.reasoning.executor.prompt;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.vos.ChatResultVo;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.enums.ChatResultCode;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

public class ModelGuidePromptExecutor extends PromptExecutor {

    @Override
    public String getType() {
        return "MODEL";
    }

    @Override
    public String getName() {
        return "Guide";
    }

    @Override
    public GPT_CLIENT getGptClient() {
        return GPT_CLIENT.RH.HK.GPT3_5_TURBO;
    }

    @Override
    public Output doProcess(JSONObject context) {
        Output output = super.doProcess(context);
        // Reads success from this prompt's entry in the output context; when it is false,
        // Output.finish returns finalResult built from that entry's message with
        // MODEL_CENTER_FAIL.
        return output.getOutputContext().getJSONObject(getPromptName()).getBoolean("success").booleanValue() ? output : Output.finish("finalResult", ChatResultVo.createResult(context, msg -> output.getOutputContext().getJSONObject(getPromptName()).get("message"),ChatResultCode.MODEL_CENTER_FAIL));
    }

}
