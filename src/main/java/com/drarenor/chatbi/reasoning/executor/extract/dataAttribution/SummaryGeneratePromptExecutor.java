/*
 * Streams a generated report summary to the client over server-sent events while the language
 * model produces it. The request parameters are serialized as the user message, and the system
 * message is built from the context after locale_zh is set. Each streamed chunk is forwarded with
 * sendReportDetail. Completion or error ends the report with sendReportEnd, flagged true or false.
 * The full result, or an "error:" string, is returned through Output.finish.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataAttribution;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.dataAttribution.DataAttributionReportRequest;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.sse.SseSendService4DataAttribution;

public class SummaryGeneratePromptExecutor extends PromptExecutor {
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
     * Gives each instance its own type, name and client through closures over the arguments.
     */
    public static SummaryGeneratePromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new SummaryGeneratePromptExecutor() {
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
        return true;
    }

    @Override
    public Output doProcess(JSONObject context) {
        final DataAttributionReportRequest
                req =
                context.getObject("dataAttributionReportRequest", DataAttributionReportRequest.class);

        // Only "zh_TW", matched in any case (for example "ZH_tw"), selects the traditional label.
        // Any other locale, including null, selects the simplified one, because
        // equalsIgnoreCase(null) returns false.
        context.put("locale_zh", "zh_TW".equalsIgnoreCase(req.getLocale()) ? "繁体中文" :
                "简体中文");

        // The SSE service is fetched from the Spring context on every call instead of being
        // injected.
        SseSendService4DataAttribution
                sseSendService =
                SpringContextUtil.getBean(SseSendService4DataAttribution.class);
        // Unlike the step-A executor, this call passes null for temperature and sets the streaming
        // flag with a callback.
        String gptResult =
                PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(() -> super.callGpt(null, systemMessage(context),
                                JSONObject.toJSONString(req.getParam()), null, 4096, null,
                                req.getToken(), true, new GPT_CLIENT.StreamCallback() {
                                    @Override
                                    public void onChunk(String chunk, JSONObject context) {
                                        // Each chunk is pushed immediately, tagged with the
                                        // request id and locale.
                                        sseSendService.sendReportDetail(req.getId(), req.getLocale(), chunk);
                                    }

                                    @Override
                                    public void onComplete(JSONObject context) {
                                        sseSendService.sendReportEnd(req.getId(), true);
                                    }

                                    @Override
                                    public void onError(Exception e, JSONObject context) {
                                        // On a stream error the client still gets an end event,
                                        // with false as its flag.
                                        sseSendService.sendReportEnd(req.getId(), false);
                                    }
                                }, context)
                        , e -> "error:" + e.getMessage());
        // Finishes the pipeline under this executor's name, with the concatenated or error text.
        return Output.finish(getName(), gptResult);
    }
}
