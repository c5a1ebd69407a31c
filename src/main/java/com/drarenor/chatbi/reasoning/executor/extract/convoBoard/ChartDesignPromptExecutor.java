/*
 * Builds the prompt that asks the model to design the board's charts from the user's question, the
 * candidate datasets and the earlier intent analysis. It first writes a locale label and the
 * current date into the shared context, so systemMessage(context) can use them. Messages are
 * ordered as system, then prior conversation, then the current question. Each dataset is cut down
 * to name, id and field schema before it goes into the user message. The reply, or an "error:"
 * text on failure, goes to setContext.
 */
package com.drarenor.chatbi.reasoning.executor.extract.convoBoard;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.convoBoard.ChartPlanReq;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.http.client.utils.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChartDesignPromptExecutor extends PromptExecutor {
    private static final Logger log = LoggerFactory.getLogger(ChartDesignPromptExecutor.class);

    /**
     * The anonymous subclass fixes the client, type and name for this instance.
     */
    public static ChartDesignPromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new ChartDesignPromptExecutor() {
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
        // Prior turns default to an empty list when the context has no multipleMsg entry.
        List<JSONObject> multipleMsg =  (List<JSONObject>) context.getOrDefault("multipleMsg", new ArrayList<>());
        // Only a locale equal to zh_TW, ignoring case, picks the first label; any other value,
        // null included, picks the second.
        context.put("locale_zh","zh_TW".equalsIgnoreCase(req.getLocale())?"繁体中文":"简体中文");
        // The RFC 1123 pattern with Locale.US keeps day and month names in English whatever the
        // server locale is.
        context.put("currentDate", new SimpleDateFormat(DateUtils.PATTERN_RFC1123, Locale.US).format(new Date()));
        //2、构建prompt
        JSONObject system = new JSONObject();
        system.put("role","system");
        system.put("content",super.systemMessage(context));
        List<JSONObject> messages = new ArrayList<>();
        messages.add(system);
        if(CollectionUtils.isNotEmpty(multipleMsg)){
            messages.addAll(multipleMsg);
        }
        String template = "问句 ： %s\n数据源:  %s\n意图分析：%s";
        List<JSONObject> dataSets = (List<JSONObject>) context.getObject("final_dataSet", List.class);
        List<JSONObject> datasetReq = new ArrayList<>();
        // Copying only three keys per dataset keeps every other dataset property out of the
        // prompt; a key missing in obj is stored as null.
        for (JSONObject obj :dataSets) {
            JSONObject dataset = new JSONObject();
            dataset.put("datasetName",obj.get("datasetName"));
            dataset.put("datasetId",obj.get("datasetId"));
            dataset.put("fieldSchema",obj.get("fieldSchema"));
            datasetReq.add(dataset);
        }
        JSONObject currentUserParam = new JSONObject();
        currentUserParam.put("role", "user");
        // The dataset list and the intent analysis are formatted through toString, so they appear
        // as JSON-like text; a missing intent_analyze prints as "null".
        currentUserParam.put("content", String.format(template, req.getQuestion(), datasetReq,context.getJSONObject("intent_analyze")));
        messages.add(currentUserParam);
        String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(() -> callGpt(null,messages,Integer.valueOf(16384), "0.8",req.getToken()),
                e -> "error:" + e.getMessage());
        return setContext(gptResult,context);
    }

    @Override
    public boolean onCondition(JSONObject context) {
        // Always true, so this step runs whenever the pipeline reaches it.
        return true;
    }


}
