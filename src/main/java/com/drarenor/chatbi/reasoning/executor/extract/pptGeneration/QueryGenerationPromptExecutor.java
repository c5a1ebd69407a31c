/*
 * Asks the model to plan questions for a presentation. doProcess stamps the current time into the
 * context, then builds a three-line prompt from the user's question, the metrics found by
 * indicator_mining and metric data derived from final_dataSet. It calls the model at temperature
 * "0.8" with a 4096 token limit and hands the reply to setContext, so a later step such as
 * QueryGenerationAfterProcesser can read it.
 */
package com.drarenor.chatbi.reasoning.executor.extract.pptGeneration;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.QuestionPlanningReq;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.List;

import org.apache.http.client.utils.DateUtils;

public class QueryGenerationPromptExecutor  extends PromptExecutor {

    /**
     * Returns an anonymous subclass whose client, type and name are the captured arguments.
     */
    public static QueryGenerationPromptExecutor OfExecutor(final String type, final String name, GPT_CLIENT gpt_client) {
        return new QueryGenerationPromptExecutor() {
            public GPT_CLIENT getGptClient() {
                return gpt_client;
            }
            public String getType() {
                return type;
            }
            public String getName() {
                return name;
            }
        };
    }

    @Override
    public Output doProcess(final JSONObject context) {
        // The time is written in HTTP's RFC 1123 pattern with US locale, so day and month names
        // are English regardless of the server locale; it is set before systemMessage(context) is
        // built.
        context.put("currentDate", new SimpleDateFormat(DateUtils.PATTERN_RFC1123, Locale.US).format(new Date()));
        final QuestionPlanningReq questionPlanningReq = context.getObject("questionPlanningReq", QuestionPlanningReq.class);
        final JSONObject indicator_mining = context
                .getJSONObject("indicator_mining");
        // indicator_mining must already be in the context, because it is read without a null
        // check.
        final JSONArray metrics = indicator_mining.getJSONArray("metrics");
        // A missing final_dataSet is treated as an empty list.
        final List<JSONObject> finalDataset = (List<JSONObject>) context.getOrDefault("final_dataSet", new ArrayList<>());
        final List<JSONObject> metricData = PromptExecutor.getMetricData(true, finalDataset, null);
        String template = """
                - 用户问句：%s
                - 主题列表：%s
                - 数据源：%s""";
        // The three placeholders are filled in order; metrics and metricData are inserted through
        // their string forms.
        final String userMsg = String.format(
                template,
                questionPlanningReq.getQuestion(),
                metrics,
                metricData);

        int maxToken = 4096;
        // A failed call does not throw; the result becomes "error:" followed by the exception
        // message.
        final String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(
                () -> super.callGpt(null, super.systemMessage(context), userMsg, null, maxToken, "0.8", questionPlanningReq.getToken()),
                e -> "error:" + e.getMessage());
        return setContext(gptResult, context);
    }

    @Override
    public boolean onCondition(final JSONObject context) {
        // Returns true for every context, so the step is never skipped by its condition.
        return true;
    }
}
