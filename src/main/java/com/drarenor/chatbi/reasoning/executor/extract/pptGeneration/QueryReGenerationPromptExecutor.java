/*
 * Builds the chat prompt that asks the model for a fresh batch of planning questions that do not
 * repeat the current ones, and stores the model's answer in the context through setContext. It
 * retrieves datasets, turns them into metric data, and sends a four-message conversation: the
 * system prompt, the user's original question, the current plan as an assistant turn, and the
 * regeneration request carrying the data-source information. The static factory returns an
 * anonymous subclass that binds the model client, type and name.
 */
package com.drarenor.chatbi.reasoning.executor.extract.pptGeneration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.QuestionReGenerateReq;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.http.client.utils.DateUtils;

public class QueryReGenerationPromptExecutor extends PromptExecutor {


    /**
     * Each call creates a new anonymous subclass that captures the three arguments, so executors
     * made by separate calls can use different clients.
     */
    public static QueryReGenerationPromptExecutor OfExecutor(String type, String name,GPT_CLIENT gpt_client) {
        return new QueryReGenerationPromptExecutor() {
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
        // The current time is stored in RFC 1123 form with the US locale, so day and month names
        // are English whatever the server's default locale is.
        context.put("currentDate", new SimpleDateFormat(DateUtils.PATTERN_RFC1123, Locale.US).format(new Date()));
        QuestionReGenerateReq questionReGenerateReq = context.getObject("questionReGenarateReq", QuestionReGenerateReq.class);
        // datasetIds is written into the context before retrieve is called with that same context.
        context.put("datasetIds",questionReGenerateReq.getDatasetIds());
        // Only an exact match with the flagship version code picks DATASET_V2; any other value,
        // null included, falls back to DATASET_V1.
        Retrieve retrieve =   ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(questionReGenerateReq.getProductVersion()) ?
                 Retrieve.DATASET_V2 : Retrieve.DATASET_V1;
        // Takes the "_source" object of each entry in hits.hits; a null retrieval result gives an
        // empty list, not an exception.
        List<JSONObject> dataSets = Optional.ofNullable(retrieve.retrieve(context))
                .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit).getJSONObject("_source")).collect(Collectors.toList()))
                .orElse(Lists.newArrayList());
        List<JSONObject> metricData = PromptExecutor.getMetricData(true, dataSets, null);
        JSONObject system = new JSONObject();
        system.put("role", "system");
        system.put("content", super.systemMessage(context));

        //对话：系统提示、原用户问句、已生成的问句规划、重新生成请求及数据源信息
        List<JSONObject> messages = new ArrayList<>();
        messages.add(system);
        JSONObject currentUserParam = new JSONObject();
        currentUserParam.put("role", "user");
        currentUserParam.put("content", questionReGenerateReq.getQuestion());
        messages.add(currentUserParam);
        String template1 = "问句规划如下 ： %s";
        JSONObject assistantUserParam = new JSONObject();
        assistantUserParam.put("role", "assistant");
        // The current plan is serialized as JSON into an assistant turn, so the model sees it as
        // its own earlier answer to the question above.
        assistantUserParam.put("content", String.format(template1, JSON.toJSONString(questionReGenerateReq.getPlanningQuestions())));
        messages.add(assistantUserParam);
        String template2 = "问句：帮我重新生成一批问句，不要和之前的问句重复 数据源信息：%s";
        JSONObject userParam = new JSONObject();
        userParam.put("role", "user");

        userParam.put("content", String.format(template2, metricData));
        messages.add(userParam);
        // When the call throws, the error text prefixed with "error:" is passed to setContext in
        // place of a model answer, so later steps receive that string instead of an exception.
        String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(
                () ->  super.callGpt(null, messages, 16384, "0.8",questionReGenerateReq.getToken()),
                e -> "error:" + e.getMessage());
        return setContext(gptResult, context);
    }

    @Override
    public boolean onCondition(JSONObject context) {
        return true;
    }
}
