/*
 * Builds the user message for a language-model call that plans how to get a data point's current
 * value, its previous value, the change between them and the growth rate, sends it, and writes the
 * processed answer back into the shared context. It reads fluctuateRequest, data_point_question,
 * explain, solution_step, final_dataSet and temperature from the context. It also writes
 * metricData and userMessage into the context before the call. The model's reply goes through
 * OutPutProcessor.processJsonString and then setContext.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataAttribution;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.dataAttribution.FluctuateRequest;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.List;

public class SolutionStepAUserMessagePromptExecutor extends PromptExecutor {
    // The instances created by OfExecutor override these accessors with the supplied values.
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

    /**
     * Returns an anonymous subclass whose accessors return the captured type, name and client, so
     * each pipeline slot can have its own settings.
     */
    public static SolutionStepAUserMessagePromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new SolutionStepAUserMessagePromptExecutor() {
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
    public boolean onCondition(JSONObject context) {
        // No precondition, so this step runs whenever the pipeline reaches it.
        return true;
    }

    @Override
    public Output doProcess(JSONObject context) {
        FluctuateRequest fluctuateRequest = context.getObject("fluctuateRequest", FluctuateRequest.class);

        // The five %s slots are filled in order: the question twice, then explain, then the
        // solution_step array, then the JSON of the metric params. The text asks for values A, B,
        // C and D, in that order, with fixed aliases.
        String template = """
                %s，以及环比情况

                - 执行计划：
                1. 首先查询出 %s
                <具体步骤>如下:
                \t- %s
                该步骤查询的<Solution Step>如下:
                %s
                以得到当期整体度量值 A
                2. 参照第一步的具体步骤与<Solution Step>取出上期整体度量值 B；
                3. 对 B 和 A 进行 <cross join> 以计算数值变化量 C = B - A，并使用<GrowthRate>函数计算环比值D = GrowthRate(A,B)
                4. 最后一步的S结点中按A、B、C、D的顺序返回，并分别对A、B、C、D设置别名
                 - A:#CurrentValue#当期(以实际日期描述)度量值
                 - B:#PreValue#上期(以实际日期描述)度量值
                 - C:#ValueChange#数值变化量
                 - D:#GrowthRate#环比值

                ### 真实数据源 start ###

                %s

                ### 真实数据源 end ###""";

        // An absent key yields an empty list rather than null, so getMetricData always receives a
        // list.
        List<JSONObject> dataSets = (List<JSONObject>) context.getOrDefault("final_dataSet",
                new ArrayList<JSONObject>());
        List<JSONObject> params = getMetricData(true, dataSets, null);

        final String
                userMessage =
                String.format(template, context.getString("data_point_question"), context.getString("data_point_question"),
                        context.getString("explain"),
                        context.getJSONArray("solution_step"),
                        JSONObject.toJSONString(params));
        // Both entries are stored before the model call, so later steps can see them even when the
        // call fails.
        context.put("metricData", JSONObject.toJSONString(params));
        context.put("userMessage", userMessage);

        // The fallback lambda turns an exception into a string starting with "error:", and that
        // string continues down the same path as a normal reply.
        String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(() -> super.callGpt(null, super.systemMessage(context),
                userMessage,
                null, 4096, context.getString("temperature"),
                fluctuateRequest.getToken()), e -> "error:" + e.getMessage());

        // An "error:" string is also passed to the processor, so it must cope with text that is
        // not JSON.
        String res = OutPutProcessor.processJsonString(gptResult, context);
        return setContext(res, context);
    }
}
