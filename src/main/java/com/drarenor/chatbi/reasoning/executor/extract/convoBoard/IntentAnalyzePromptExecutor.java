/*
 * Runs the intent-analysis prompt. The de-duplicated metric list is stored as available_metrics
 * before the system message is built from the context. Prior conversation turns follow the system
 * message, and the question closes the message list. The temperature comes from the context rather
 * than being fixed. The reply, or an "error:" text when the call fails, is passed to setContext.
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
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntentAnalyzePromptExecutor extends PromptExecutor {
    private static final Logger log = LoggerFactory.getLogger(IntentAnalyzePromptExecutor.class);

    public static IntentAnalyzePromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new IntentAnalyzePromptExecutor() {
            @Override
            public GPT_CLIENT getGptClient() {
                 return gpt_client;
             }

            @Override
            public String getType() {
                return type;
            }

            @Override public String getName() {
                return name;
            }
         };
    }

    @Override public Output doProcess(JSONObject context) {
        //1、获取参数
        ChartPlanReq req = context.getObject("chartPlanReq", ChartPlanReq.class);
        List<JSONObject> multipleMsg =  (List<JSONObject>) context.getOrDefault("multipleMsg", new ArrayList<>());
        // The stream below runs on metriclist directly, so an earlier step has to set it.
        List<String> metrics = (List<String>) context.get("metriclist");
        //2、构建prompt
        JSONObject system = new JSONObject();
        system.put("role","system");
        // This is set before systemMessage(context) runs, so the context it receives already holds
        // the list; distinct keeps first-seen order, e.g. [x, y, x] becomes [x, y].
        context.put("available_metrics",metrics.stream().distinct().collect(Collectors.toList()));
        system.put("content",super.systemMessage(context));
        List<JSONObject> messages = new ArrayList<>();
        messages.add(system);
        if(CollectionUtils.isNotEmpty(multipleMsg)){
            messages.addAll(multipleMsg);
        }
        String template = "问句: %s";
        JSONObject currentUserParam = new JSONObject();
        currentUserParam.put("role","user");
        currentUserParam.put("content",String.format(template,req.getQuestion()));
        messages.add(currentUserParam);
        // getString returns null when temperature is absent, and that null is passed on as is.
        String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(() -> callGpt(null,messages,Integer.valueOf(4096), context.getString("temperature"),req.getToken()),
                e -> "error:" + e.getMessage());
        return setContext(gptResult,context);
    }

    @Override
    public boolean onCondition(JSONObject context) {
        // Always true, so this step runs whenever the pipeline reaches it.
        return true;
    }


}
