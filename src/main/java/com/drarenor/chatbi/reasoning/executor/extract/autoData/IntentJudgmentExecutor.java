/*
 * Checks the intent analysis result and decides whether the flow continues or finishes with a
 * reply to the user.
 */
package com.drarenor.chatbi.reasoning.executor.extract.autoData;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.autoData.IntentionConfirmReq;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class IntentJudgmentExecutor implements Executor {
    @Override
    public Output doProcess(JSONObject context) {
        IntentionConfirmReq intentionConfirmReq = context.getObject("intentionConfirmReq", IntentionConfirmReq.class);
        // The result is read from Intent_analysis or Intent_analysis_disable_search, depending on
        // whether data search is enabled.
        String intent_analysis_prompt_name = intentionConfirmReq.isEnableDataSearch() ? "Intent_analysis" :"Intent_analysis_disable_search";
        JSONObject intent_analysis = context.getJSONObject(intent_analysis_prompt_name);
        if (Objects.isNull(intent_analysis) || StringUtils.isEmpty(intent_analysis.getString("type"))) {
            // A missing result or type finishes the flow with success false and a fixed message
            // key as the reply.
            return Output.finish("success", false).keep("reply", "message.scrumbi.rh.or.es.sys.error");
        }
        // Any type other than confirm finishes the flow and replies with the text in the result's
        // replay field.
        if (!"confirm".equals(intent_analysis.getString("type"))) {
            return Output.finish("success", false).keep("reply", intent_analysis.getString("replay"));
        }
        // With search disabled, query_internet is removed from every blueprint section in place
        // before the result passes on.
        if(!intentionConfirmReq.isEnableDataSearch()){
            for (Object o : intent_analysis.getJSONObject("blueprint").getJSONArray("sections")) {
                JSONObject section = (JSONObject) o;
                section.remove("query_internet");
            }
        }
        return Output.through(intent_analysis_prompt_name,intent_analysis);
    }
}
