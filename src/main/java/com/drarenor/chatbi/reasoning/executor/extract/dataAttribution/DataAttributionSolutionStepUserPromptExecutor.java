/*
 * Builds a natural-language prompt asking the model to add one recommended dimension as a grouping
 * to a known query plan. The original plan, with mainDimension and timeDimension removed, and the
 * dataset metric data are embedded in the prompt. The model's reply is post-processed as JSON and
 * stored on the context. OfExecutor returns an anonymous subclass that supplies the type, name and
 * model client used by the pipeline.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataAttribution;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.dataAttribution.DataAttributionRequest;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.List;

public class DataAttributionSolutionStepUserPromptExecutor extends PromptExecutor {

    @Override
    public String getType() {
            return getType();
        }
    @Override
        public String getName() {
            return getName();
        }
    @Override
    public GPT_CLIENT getGptClient() {
        return getGptClient();
    }

    public static DataAttributionSolutionStepUserPromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new DataAttributionSolutionStepUserPromptExecutor() {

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
        DataAttributionRequest dataAttributionRequest = context.getObject("dataAttributionRequest", DataAttributionRequest.class);
        // Ten placeholders, filled in this order: question, title, title, step text, original plan
        // JSON, title, field name, field name, field name, metric data JSON.
        String template = "%s，按%s分组，并计算环比情况\n" + "\n" + "- 执行计划：\n"
                + "1. 已知不考虑按%s维度分组的情况下：\n"
                + "<查询步骤>如下:\n"
                + "\t- %s\n"
                + "该步骤查询的<Solution Step>如下:\n" + "%s\n" + "2. 在表中找到%s维度对应的字段%s，在前一步查询的基础上，将其做为G结点添加到正确的位置上\n"
                + "3. 当期与上期的连接方式由原来的cross join调整为按%s字段进行full join\n" + "4. 最后一步的输出内容中，在保持原有输出字段绝对不变的前提下，S结点中补充%s字段，并设置别名<DimensionValue>\n" + "\n"
                + "### 真实数据源 start ###\n" + "\n" + "%s\n" + "\n" + "### 真实数据源 end ###";

        JSONObject orgOutPutSql = (JSONObject) dataAttributionRequest.getOrgOutPutSql().clone();
        // Removed before serialising so these keys never reach the prompt. This changes only a
        // copy, not the request's own object.
        orgOutPutSql.remove("mainDimension");
        orgOutPutSql.remove("timeDimension");

        JSONObject recommended_dimension = context.getJSONObject("recommended_dimension");
        List<JSONObject> dataSets = (List<JSONObject>) context.getOrDefault("final_dataSet", new ArrayList<JSONObject>());
        // The metric data goes into the prompt and is also stored on the context as metricData.
        List<JSONObject> params = PromptExecutor.getMetricData(true, dataSets, null);
        String userMessage = String.format(template, dataAttributionRequest.getQuestion(),
                recommended_dimension.getString("title"),
                recommended_dimension.getString("title"),
                dataAttributionRequest.getStep(),
                JSONObject.toJSONString(orgOutPutSql),
                recommended_dimension.getString("title"),
                recommended_dimension.getString("name"),
                recommended_dimension.getString("name"),
                recommended_dimension.getString("name"),
                JSONObject.toJSONString(params));
        context.put("metricData", JSONObject.toJSONString(params));
        context.put("userMessage", userMessage);
        // An exception from the call is mapped to a string starting with "error:", which is then
        // passed to the JSON processor like any other reply.
        String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(() ->
                        super.callGpt(null, super.systemMessage(context), userMessage,
                                null, 4096, context.getString("temperature"), dataAttributionRequest.getToken())
                , e -> "error:" + e.getMessage());
        String res = OutPutProcessor.processJsonString(gptResult,context);
        return setContext(res, context);
    }

    @Override
    public boolean onCondition(JSONObject context) {
        return true;
    }
}
