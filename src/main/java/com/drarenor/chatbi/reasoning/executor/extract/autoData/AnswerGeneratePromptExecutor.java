/*
 * Builds the final report answer. It packs the internal data and external insights found in the
 * context, plus the blueprint title and key metrics from the request's intent confirmation result,
 * into one JSON user message and sends it to the GPT client with the system prompt. An empty
 * result, a result with the call-failure marker, or a JSON result carrying "originalResult" counts
 * as failure: the SSE service gets a failure detail and the pipeline finishes with an error reply
 * key. Any other result is streamed as success and passed on under the executor's name.
 */
package com.drarenor.chatbi.reasoning.executor.extract.autoData;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.autoData.ReportCreateReq;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.enums.GPTResultTypeEnum;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.sse.SseSendService4AutoData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnswerGeneratePromptExecutor extends PromptExecutor {
    private static final Logger log = LoggerFactory.getLogger(AnswerGeneratePromptExecutor.class);

    /**
     * Instances come from this factory: an anonymous subclass fixes the client, type and name, and
     * getName() later becomes the output key for the answer.
     */
    public static AnswerGeneratePromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new AnswerGeneratePromptExecutor() {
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
        ReportCreateReq req = context.getObject("reportCreateReq", ReportCreateReq.class);
        SseSendService4AutoData sseSendService4AutoData = SpringContextUtil.getBean(SseSendService4AutoData.class);

        JSONObject userMsg = new JSONObject();

        // Absent keys fall back to empty lists, so the user message always carries both arrays; a
        // present value that is not a List fails the unchecked cast.
        List<JSONObject> datas_summary_results = (List<JSONObject>) context.getOrDefault("internal_data", new ArrayList<>());
        List<JSONObject> internet_search_results = (List<JSONObject>) context.getOrDefault("external_insights", new ArrayList<>());

        userMsg.put("external_insights", internet_search_results);
        userMsg.put("internal_data", datas_summary_results);
        // Requires the intent confirmation result to hold a "blueprint" object with a "scope"
        // object; if either is missing, getJSONObject yields null and this throws
        // NullPointerException.
        userMsg.put("title", req.getIntentConfirmResult().getJSONObject("blueprint").getString("title"));
        userMsg.put("key_metrics", req.getIntentConfirmResult().getJSONObject("blueprint").getJSONObject("scope").get("key_metrics"));

        // The fallback lambda turns a thrown exception into a string starting with "error:", which
        // the marker check below inspects.
        String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(() ->
                super.callGpt(null, systemMessage(context), JSONObject.toJSONString(userMsg), null, 16000, context.getString("temperature"), req.getToken(), GPTResultTypeEnum.STRING.getCode()), e1 -> "error:" + e1.getMessage()
        );


        // An empty answer is reported as failed and ends the pipeline via Output.finish instead of
        // passing through.
        if (StringUtils.isEmpty(gptResult)) {
            sseSendService4AutoData.asyncSendReportGenerationDetail(req.getId(), req.getLocale(), "报告生成失败", context, req.isIfStream(), false);
            return Output.finish("success", false).keep("reply", "message.scrumbi.rh.or.es.sys.error");
        }

        // Parsing only classifies the answer: plain prose makes parseObject throw, the catch below
        // swallows it, and the text still goes the success path.
        try {
            if (gptResult.contains("error:gpt调用失败")) {
                log.warn("gptResult异常：{}", gptResult);
                sseSendService4AutoData.asyncSendReportGenerationDetail(req.getId(), req.getLocale(), "报告生成失败", context, req.isIfStream(), false);
                return Output.finish("success", false).keep("reply", "message.scrumbi.rh.or.es.sys.error");
            }
            JSONObject jsonObject = JSONObject.parseObject(gptResult);
            if (jsonObject.containsKey("originalResult")) {
                log.warn("gptResult异常：{}", gptResult);
                sseSendService4AutoData.asyncSendReportGenerationDetail(req.getId(), req.getLocale(), "报告生成失败", context, req.isIfStream(), false);
                return Output.finish("success", false).keep("reply", "message.scrumbi.rh.or.es.sys.error");
            }

        } catch (Exception e) {
            log.info("gptResult为字符串");
        }

        // Reached for non-JSON text and for JSON without "originalResult"; the raw GPT string is
        // both streamed and kept.
        sseSendService4AutoData.asyncSendReportGenerationDetail(req.getId(), req.getLocale(), gptResult, context, req.isIfStream(), true);
        return Output.through("success", true).keep(getName(), gptResult);
    }

    /**
     * No precondition: this executor runs whenever the pipeline reaches it.
     */
    @Override
    public boolean onCondition(JSONObject jsonObject) {
        return true;
    }
}
