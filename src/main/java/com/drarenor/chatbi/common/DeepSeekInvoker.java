/*
 * Sends a single user message to an OpenAI-style chat-completions endpoint and turns the reply
 * into a {think, content} object. callDeepSeek builds the request, opens a fresh HTTP client with
 * 60-second timeouts for each call, and passes the response text to parseResponse. parseResponse
 * digs out choices[0].message.content and falls back to the whole parsed response when any step is
 * missing. extractThinkData then separates the text inside <think> tags from the rest, and
 * cleanJsonContent removes markdown json fences from that rest.
 */
package com.drarenor.chatbi.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.search.config.DeepSeekHostConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeepSeekInvoker {

    private static final Logger log = LoggerFactory.getLogger(DeepSeekInvoker.class);

    @Autowired
    private DeepSeekHostConfig deepSeekHostConfig;
    private static final String CHAT_COMPLETIONS_URL = "/v1/chat/completions";

    public JSONObject callDeepSeek(String userMessage) {
        // The configured host must not end with a slash, since the path is concatenated directly.
        HttpPost httpPost = new HttpPost(deepSeekHostConfig.getUrl().concat(CHAT_COMPLETIONS_URL));
        httpPost.setHeader("Content-Type", "application/json");

        JSONObject requestBody = new JSONObject();
        requestBody.put("model", "openchat");
        JSONObject messages = new JSONObject();
        messages.put("role", "user");
        messages.put("content", userMessage);
        requestBody.put("messages", new JSONObject[]{messages}); // 将用户消息包裹在数组中
        try {

            httpPost.setEntity(
                    new StringEntity(requestBody.toJSONString(), ContentType.APPLICATION_JSON));

            // Both the connect and socket timeouts are 60000 ms, applied through the client's
            // default request config.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(60000)
                    .setSocketTimeout(60000)
                    .build();

            com.drarenor.chatbi.common.util.Logger.info("调用deepSeek入参：" + requestBody);
            // The try-with-resources closes both the response and the client after each call, so
            // no connection is reused between calls.
            try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
                 CloseableHttpResponse response = httpClient.execute(httpPost)) {

                // A response with no entity skips parsing and leads to the null return below, as
                // does any exception.
                if (response.getEntity() != null) {
                    String result = EntityUtils.toString(response.getEntity());
                    com.drarenor.chatbi.common.util.Logger.info("调用gpt出参：" + result);
                    return parseResponse(result);
                }
            }

        } catch (Exception e) {
            log.error("调用deepSeek失败：{} ", e);
        }

        return null;
    }

    /*
     * 解析返回结果，提取首个 choice 中的 content
     * */
    private JSONObject parseResponse(String jsonResponse) {
        // Starts as an empty object so that a parse failure in the first step returns {} from the
        // catch block.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = JSONObject.parseObject(jsonResponse);
            // Each missing piece (choices, message, content) or blank content returns the full
            // parsed response instead of the {think, content} shape, so callers must handle both
            // forms.
            if (!jsonObject.containsKey("choices")) {
                return jsonObject;
            }
            JSONArray choices = jsonObject.getJSONArray("choices");
            // An empty choices array throws here and lands in the catch block, which returns the
            // parsed response.
            JSONObject choice = choices.getJSONObject(0);
            if (!choice.containsKey("message")) {
                return jsonObject;
            }
            JSONObject message = choice.getJSONObject("message");
            if (!message.containsKey("content")) {
                return jsonObject;
            }
            if (!StringUtils.isNotBlank(message.getString("content"))) {
                return jsonObject;
            }
            return extractThinkData(message.getString("content"));
        } catch (Exception e) {
            log.error("解析deepSeek返回结果转JSON失败：{} ", e);
            return jsonObject;
        }
    }

    /**
     * Always returns an object with both "think" and "content" keys. Without a <think> block,
     * think is "" and content is the whole input, cleaned.
     */
    public JSONObject extractThinkData(String content) {
        JSONObject jsonObject = new JSONObject();
        // 正则表达式匹配 <think> 标签中的内容
        String thinkContent = "";
        String outsideContent;
        String outsideThinkContent1 = content;

        // The non-greedy group stops at the first </think>, and DOTALL lets both groups span
        // newlines. Text before <think> is discarded when the pattern matches.
        Pattern pattern = Pattern.compile("<think>(.*?)</think>(.*)", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(content);

        if (matcher.find()) {
            thinkContent = matcher.group(1) != null ? matcher.group(1) : "";
            outsideThinkContent1 = matcher.group(2) != null ? matcher.group(2) : content;
        }
        outsideContent = cleanJsonContent(outsideThinkContent1);
        jsonObject.put("think", thinkContent);
        // A think section made only of whitespace is stored as "".
        if (StringUtils.isBlank(thinkContent)) {
            jsonObject.put("think", "");
        }
        jsonObject.put("content", outsideContent);
        return jsonObject;
    }

    // 移除 JSON 块的标记和多余空白
    private String cleanJsonContent(String content) {
        // For example, "```json\n{\"a\":1}\n```" becomes "{\"a\":1}": trimming runs first, the
        // fences are removed next, and then the leading and trailing newlines the fences left
        // behind are stripped.
        return content.trim().replaceAll("```json", "").replaceAll("```", "")
                .replaceAll("^\\n+", "")
                .replaceAll("\\n+$", "");
    }
}
