/*
 * Sends a prompt to the configured text-generation endpoint with web search forced on, and returns
 * the model's answer together with formatted source links. call builds a bearer header and hands
 * the JSON body from createParam to callAliyun, wrapped in
 * GptCallAssert.GPT_CALL_FAIL_ASSERT.tryCatch with the system prompt as its extra argument.
 * callAliyun posts the body through a new HTTP client on each call, and that client retries only
 * on timeouts. parasContent then turns the reply into an object with "searchResults" and "content"
 * keys. No state is shared between calls except the injected endpoint.
 */
package com.drarenor.chatbi.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.exception.BussinessException;
import com.drarenor.chatbi.common.exception.GptCallAssert;
import com.drarenor.chatbi.common.util.Logger;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 阿里云千问模型联网搜索
 */
@Component
public class InternetSearch4Aliyuncs {

     // The endpoint is the setting aliyunconfig.endPoint, defaulting to the DashScope URL.
     @Value("${aliyunconfig.endPoint:https://dashscope.aliyuncs.com/api/v1/services/aigc/text-generation/generation}")
     private String endPoint;

    public JSONObject call(String systemPrompt,String userPrompt, String apiKey,String modelName) {
        //鉴权
        Map<String, String> headerParam = new HashMap<>();
        // The key is sent unchanged after "Bearer ", so a null apiKey becomes the literal header
        // "Bearer null".
        headerParam.put("Authorization", "Bearer " + apiKey);
        return GptCallAssert.GPT_CALL_FAIL_ASSERT.tryCatch(() ->
                        callAliyun(createParam(systemPrompt, userPrompt, modelName), headerParam),
                systemPrompt
        );
    }

    private JSONObject callAliyun(String body ,Map<String, String> headerParams) throws Exception {
        // Apache passes executionCount as the number of attempts made so far, so retries happen
        // after attempts 1 and 2 and stop at 3, for at most three tries in all.
        HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
            private static final int MAX_RETRIES = 3;

            public boolean retryRequest(IOException exception, int executionCount, HttpContext httpContext) {
                // 如果请求已经达到3次，则放弃重试
                if (executionCount >= MAX_RETRIES) {
                    Logger.info("已达到最大重试次数: " + MAX_RETRIES);
                    return false;
                }

                // 如果请求是连接超时或者套接字超时，则重试
                if (exception instanceof ConnectTimeoutException || exception instanceof SocketTimeoutException) {
                    Logger.info("请求超时，进行第 " + executionCount + " 次重试,异常原因"+ exception.toString());
                    return true;
                }

                // 如果不是超时异常，则不进行重试
                return false;
            }
        };
        try {
            Logger.info("endPointLog4Aliyun:" + endPoint);
            HttpPost httpPost = new HttpPost(endPoint);
            httpPost.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
            for (Map.Entry<String, String> headerParam : headerParams.entrySet()) {
                httpPost.setHeader(headerParam.getKey(), headerParam.getValue());
            }
            httpPost.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
            // With three tries and 50-second limits, one stalled request can block the caller for
            // roughly 150 seconds per timeout phase.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(50000) // 设置连接超时时间为50秒
                    .setSocketTimeout(50000) // 设置套接字超时时间为50秒
                    .build();
            // The client is built per call in try-with-resources and closed after parsing, so the
            // entity is fully read before the connection is released.
            try (CloseableHttpClient httpClient = HttpClients.custom()
                    .setDefaultRequestConfig(requestConfig)
                    .setRetryHandler(retryHandler)
                    .build();) {

                Logger.info("调用阿里云千问flash入参：" + body);
                HttpResponse response = httpClient.execute(httpPost);
                // The body is read whatever the HTTP status; an error reply with no "output" is
                // turned into a BussinessException by parasContent.
                String responseBody = EntityUtils.toString(response.getEntity());

                Logger.info("调用阿里云千问flash出参：" + responseBody);

                return parasContent(responseBody);
            }
        } catch (Exception e) {
            // The exception is logged and rethrown unchanged, so the tryCatch wrapper in call
            // still sees the original failure.
            Logger.info("调用阿里云千问flash异常：" + e.toString());
            throw e;
        }
    }


    /**
     * Builds {"searchResults": [...], "content": text}; for example, an item with index 1, title "
     * Foo " and url u becomes "[1]: [Foo](u)", with the title trimmed.
     */
    private JSONObject parasContent(String responseBody) throws BussinessException {
        JSONObject result = JSONObject.parseObject(responseBody);
        JSONObject output = result.getJSONObject("output");

        // A reply without "output" is treated as an error, and its top-level "message" becomes the
        // exception text.
        if(Objects.isNull(output)) {
            String message = result.getString("message");
            throw new BussinessException(message);
        }

        JSONObject parseResult = new JSONObject();

        JSONObject searchInfo = output.getJSONObject("search_info");
        List<String> searchRes = new ArrayList<>();
        // When "search_info" is absent, "searchResults" is still set, as an empty list.
        if (Objects.nonNull(searchInfo)) {
            JSONArray searchResults = searchInfo.getJSONArray("search_results");
            for (int i = 0; i < searchResults.size(); i++) {
                JSONObject item = (JSONObject) searchResults.get(i);
                String sr = "[" +  item.get("index")+ "]: [" + item.getString("title").trim() + "](" + item.getString("url") + ")";
                searchRes.add(sr);
            }
        }
        parseResult.put("searchResults", searchRes);
        // Reads output.choices[0].message.content, the layout that result_format "message" in
        // createParam asks for.
        String content = output.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
        parseResult.put("content", content);
        return parseResult;
    }


    /**
     * The system message is added only when the prompt is not blank, so the user message is always
     * the last entry and may be the only one.
     */
    private String createParam(String systemPrompt, String userPrompt ,String model) {
        List<JSONObject> messages = new ArrayList<>();
        if (StringUtils.isNotBlank(systemPrompt)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("role", "system");
            jsonObject.put("content",systemPrompt);
            messages.add(jsonObject);
        }
        JSONObject roleJsonObject = new JSONObject();
        roleJsonObject.put("role", "user");
        roleJsonObject.put("content", userPrompt);
        messages.add(roleJsonObject);

        JSONObject input = new JSONObject();
        input.put("messages", messages);

        JSONObject param = new JSONObject();
        param.put("model", model);
        param.put("input", input);

        JSONObject parameters = new JSONObject();
        parameters.put("result_format", "message");
        parameters.put("enable_search", true);


        JSONObject searchOptions = new JSONObject();
        searchOptions.put("forced_search", true);
        searchOptions.put("enable_source", true);
        searchOptions.put("enable_citation", true);
        searchOptions.put("enable_search_extension", true);
        searchOptions.put("citation_format", "[ref_<number>]");
        searchOptions.put("search_strategy", "turbo");

        parameters.put("search_options", searchOptions);
        param.put("parameters", parameters);
        return param.toJSONString();
    }

 }
