/*
 * Turns the multi-dialogue prompt answer in the context into pipeline output. A raw-text answer
 * becomes an OTHER-intent reply item under the analysis-planning result key, while a JSON answer
 * supplies the intent code, the rewritten question and the reply.
 */
package com.drarenor.chatbi.reasoning.executor.prompt;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.enums.IntentType;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.PipelineFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.Arrays;
import java.util.Objects;

public class MultiDialoguePromptExecutor implements Executor {

    @Override
    public Output doProcess(JSONObject context) {
        // Requires a context key ending in Multi_dialogue; get() throws NoSuchElementException
        // when there is none.
        String multiDialoguePromptName = context.keySet().stream()
                .filter(key -> key.endsWith("Multi_dialogue"))
                .findFirst()
                .get();
        // NOT_JSON_ keys hold plain text, which becomes the reply as it stands.
        if (multiDialoguePromptName.startsWith("NOT_JSON_")) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(PipelineFactory.PipelineKey.INTENT_CODE.getKey(), IntentType.OTHER.getCode());
            jsonObject.put("reply", context.getString(multiDialoguePromptName));
            jsonObject.put("intent", PipelineFactory.PipelineKey.QUESTION.getKey());
            return Output.through(PipelineFactory.PipelineKey.ANALYSIS_PLANNING_RESULT.getKey(), Arrays.asList(jsonObject));
        }
        // semantic_rewriting from the JSON answer is kept as finally_question alongside its reply.
        return Output.through(PipelineFactory.PipelineKey.INTENT_CODE.getKey(), Objects.isNull(context.getJSONObject(multiDialoguePromptName)) ? null : context.getJSONObject(multiDialoguePromptName).getString("intent_code"))
                .keep("finally_question", context.getJSONObject(multiDialoguePromptName).getString("semantic_rewriting"))
                .keep("reply", context.getJSONObject(multiDialoguePromptName).getString("reply"));
    }

}
