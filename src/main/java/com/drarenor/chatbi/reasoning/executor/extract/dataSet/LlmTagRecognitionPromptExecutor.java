/*
 * Sends a message to GPT with a system message built from the context, hands the reply to
 * setContext and adds productVersion to the Output. The message, token and product version come
 * from the request objects in the context, checked in the order question, dataAttributionRequest,
 * fluctuateRequest, with each later one overriding the earlier. A question listed in
 * MockGptQuestion skips the call when the MOCK retrieval reports "1".
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.beans.pojos.dataAttribution.DataAttributionRequest;
import com.drarenor.chatbi.beans.pojos.dataAttribution.FluctuateRequest;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.enums.MockGptQuestion;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LlmTagRecognitionPromptExecutor extends PromptExecutor {
    private static final Logger log = LoggerFactory.getLogger(LlmTagRecognitionPromptExecutor.class);

    /**
     * Binds type, name and GPT client into an anonymous subclass whose getters return them.
     */
    public static LlmTagRecognitionPromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new LlmTagRecognitionPromptExecutor() {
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

    /**
     * 执行操作
     *
     * @param context
     * @return Output
     */
    @Override
    public Output doProcess(JSONObject context) {

        // Defaults used when no request object is present: the flagship version, an empty message
        // and an empty token.
        String productVersion = ProductVersionEnum.FLAGSHIP_VERSION.getCode();
        String message = "";
        String token = "";
        Question req = context.getObject("question", Question.class);

        if (Objects.nonNull(req)) {
            // The question's own product version is used as given, even if it is null.
            productVersion = req.getProductVersion();
            message = req.getMessage();
            token = req.getToken();
        }

        // 数据归因请求
        DataAttributionRequest dataAttributionRequest = context.getObject("dataAttributionRequest", DataAttributionRequest.class);
        if (Objects.nonNull(dataAttributionRequest)) {
            // Attribution requests always run as flagship, whatever the question said.
            productVersion = ProductVersionEnum.FLAGSHIP_VERSION.getCode();
            message = dataAttributionRequest.getQuestion();
            token = dataAttributionRequest.getToken();
        }

        // 大模型异动请求
        FluctuateRequest fluctuateRequest = context.getObject("fluctuateRequest", FluctuateRequest.class);
        if (Objects.nonNull(fluctuateRequest)) {
            // Checked last, so it wins. With both a question and a fluctuateRequest present, the
            // call uses the fluctuate question and token, and productVersion becomes flagship.
            productVersion = ProductVersionEnum.FLAGSHIP_VERSION.getCode();
            message = fluctuateRequest.getQuestion();
            token = fluctuateRequest.getToken();
        }

        // 以下是Mock
        if (Objects.nonNull(req) && MockGptQuestion.allQuestion().contains(req.getMessage())) {
            try {
                List<String> mock = Optional.ofNullable(Retrieve.MOCK.retrieveSentence("mock"))
                        .map(temps ->
                                temps.getJSONObject("hits").getJSONArray("hits").stream()
                                        .map(hit -> ((JSONObject) hit).getJSONObject("_source").getString("mock"))
                                        .collect(Collectors.toList())).orElse(null);
                if (CollectionUtils.isNotEmpty(mock) && mock.contains("1")) {
                    // Mock mode returns an empty pass-through: no GPT call, nothing from
                    // setContext and no productVersion kept.
                    return Output.through();
                }
            } catch (Exception e) {
                log.error("mock失败");
            }
        }
        // No tryCatch wraps this call, so a GPT failure propagates out of doProcess.
        String gptResult = super.callGpt(null, systemMessage(context), message,
                null, 4096, null, token);
        return setContext(gptResult, context).keep("productVersion", productVersion);
    }
}
