/*
 * Runs the intent analysis prompt. It first puts the current date, a Chinese script name chosen
 * from the request locale, and the deduplicated metrics of the final data sets into the context,
 * and only then builds the system message from that context. The chat sent to the model is the
 * system message, then any earlier turns from multipleMsg, then the current question, and the
 * reply is handed to setContext.
 */
package com.drarenor.chatbi.reasoning.executor.extract.autoData;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.autoData.IntentionConfirmReq;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class IntentAnalysisPromptExecutor extends PromptExecutor {

    public static IntentAnalysisPromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new IntentAnalysisPromptExecutor() {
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
        //当前日期
        context.put("currentDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        // zh_TW in any letter case selects traditional Chinese; every other locale, including
        // null, selects simplified Chinese.
        context.put("locale_zh", "zh_TW".equalsIgnoreCase(intentionConfirmReq.getLocale()) ? "繁体中文" : "简体中文");

        //数据集
        List<JSONObject> dataSets = context.getObject("final_dataSet", List.class);
        //metrics数组拼接
        JSONArray metrics = dataSets.stream()
                .filter(dataSet -> CollectionUtils.isNotEmpty(dataSet.getJSONArray("metrics")))
                .flatMap(dataSet -> dataSet.getJSONArray("metrics").stream())
                .distinct()
                .collect(JSONArray::new, JSONArray::add, JSONArray::addAll);
        // Metric arrays of all data sets are flattened and deduplicated by equals, e.g. [a, b] and
        // [b, c] give [a, b, c]; data sets without metrics add nothing.
        context.put("available_metrics", metrics);

        //多轮对话时，历史消息附加在系统指令之后
        List<JSONObject> multipleMsg = (List<JSONObject>) context.getOrDefault("multipleMsg", new ArrayList<>());
        // The system message must come first and the current question last, with history turns
        // kept in their stored order between them.
        JSONObject system = new JSONObject();
        system.put("role", "system");
        system.put("content", super.systemMessage(context));
        List<JSONObject> messages = new ArrayList<>();
        messages.add(system);
        if (CollectionUtils.isNotEmpty(multipleMsg)) {
            messages.addAll(multipleMsg);
        }

        JSONObject currentUserParam = new JSONObject();
        currentUserParam.put("role", "user");
        currentUserParam.put("content", intentionConfirmReq.getQuestion());
        messages.add(currentUserParam);
        // A failed call becomes an "error:" prefixed string that setContext still receives; 4096
        // (1024 * 4) is passed as the limit argument.
        String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(
                () -> super.callGpt(null, messages, 1024 * 4, context.getString("temperature"),intentionConfirmReq.getToken()),
                e -> "error:" + e.getMessage());
        return setContext(gptResult, context);
    }

    @Override
    public boolean onCondition(JSONObject context) {
        return true;
    }
}
