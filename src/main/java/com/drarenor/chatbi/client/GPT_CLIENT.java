package com.drarenor.chatbi.client;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.search.config.CustomModel;
import com.drarenor.chatbi.reasoning.search.config.GroundModelConfig;
import com.drarenor.chatbi.reasoning.search.config.ModelConfig;
import com.drarenor.chatbi.reasoning.search.config.RhEndpointConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;
import org.apache.commons.lang3.StringUtils;

/**
 * A large language model client. Callers pass endpoint, API key and model explicitly; the
 * constants below only name the client and give its configured defaults.
 *
 * <p>The value returned by call is a JSON string {"responseBody": reply text, "result": raw
 * response, "model": client model}. Failures are thrown; StandardOpenAIClient wraps them in
 * GPT_CALL_FAIL_ASSERT ("gpt调用失败...") and the executors turn that into "error:" + message.
 */
public interface GPT_CLIENT {

    /**
     * Shared HTTP client. Reads wait up to one minute, the model timeout the callers report.
     */
    OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    String getEndpoint();

    String getModel();

    String getApiKey();

    String call(Map<String, Object> modelParam, String systemPrompt, String userPrompt, String endPoint, Integer maxToken, String temperature, String token, String apiKey, String model, Boolean stream, StreamCallback streamCallback, JSONObject context);

    String call(Map<String, Object> modelParam, List<JSONObject> contents, String endPoint, Integer maxToken, String temperature, String token, String apiKey, String model, Boolean stream, StreamCallback streamCallback, JSONObject context);

    /**
     * Turns a non-streaming response body into the JSON string returned by call.
     */
    String parasContent(String responseBody);

    /**
     * POSTs a chat completion request. Without "stream" the body is read at once and handed to
     * parasContent. With "stream" each delta content of the server-sent chunks goes to onChunk,
     * then onComplete or onError is called; this thread waits for the end and returns the joined
     * text with the model and usage of the chunks as "result". Headers with a null value are not
     * sent.
     */
    default String callOpenAi(String paramJson, String endPoint, String token, Map<String, String> headerParam, String apiKey, StreamCallback streamCallback, JSONObject context) {
        Request.Builder builder = new Request.Builder().url(endPoint).post(RequestBody.create(paramJson, JSON_MEDIA_TYPE));
        headerParam.forEach((name, value) -> {
            if (value != null) {
                builder.header(name, value);
            }
        });
        Request request = builder.build();
        if (!JSONObject.parseObject(paramJson).getBooleanValue("stream")) {
            try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    throw new IllegalStateException("HTTP " + response.code() + ": " + body);
                }
                return parasContent(body);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        StringBuilder text = new StringBuilder();
        JSONObject raw = new JSONObject();
        RuntimeException[] failure = new RuntimeException[1];
        CountDownLatch done = new CountDownLatch(1);
        EventSources.createFactory(HTTP_CLIENT).newEventSource(request, new EventSourceListener() {
            @Override
            public void onEvent(EventSource eventSource, String id, String type, String data) {
                if ("[DONE]".equals(data)) {
                    return;
                }
                JSONObject chunk = JSONObject.parseObject(data);
                if (chunk.get("model") != null) {
                    raw.put("model", chunk.getString("model"));
                }
                // The usage arrives in the last chunk (stream_options.include_usage).
                if (chunk.get("usage") != null) {
                    raw.put("usage", chunk.getJSONObject("usage"));
                }
                JSONArray choices = chunk.getJSONArray("choices");
                if (choices == null || choices.isEmpty()) {
                    return;
                }
                JSONObject delta = choices.getJSONObject(0).getJSONObject("delta");
                String content = delta == null ? null : delta.getString("content");
                if (StringUtils.isNotEmpty(content)) {
                    text.append(content);
                    streamCallback.onChunk(content, context);
                }
            }

            @Override
            public void onClosed(EventSource eventSource) {
                try {
                    streamCallback.onComplete(context);
                } finally {
                    done.countDown();
                }
            }

            @Override
            public void onFailure(EventSource eventSource, Throwable t, Response response) {
                failure[0] = new IllegalStateException(response == null || response.isSuccessful()
                        ? String.valueOf(t) : "HTTP " + response.code(), t);
                try {
                    streamCallback.onError(failure[0], context);
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        JSONObject result = new JSONObject();
        result.put("responseBody", text.toString());
        result.put("result", raw);
        result.put("model", getModel());
        return result.toJSONString();
    }

    /**
     * Receives a streamed reply. Used as a two-argument lambda when only chunks matter.
     */
    @FunctionalInterface
    interface StreamCallback {
        void onChunk(String chunk, JSONObject context);

        default void onComplete(JSONObject context) {
        }

        default void onError(Exception e, JSONObject context) {
        }
    }

    /**
     * Models behind the RH middleware, reached at the configured RH endpoint. RH authenticates
     * with the digi-middleware headers, so these clients have no API key.
     */
    interface RH {
        enum HK implements StandardOpenAIClient {
            GPT3_5_TURBO("gpt-35-turbo"),
            GPT4("gpt-4"),
            GPT4O("gpt-4o"),
            GPT4_1("gpt-4.1");

            private final String model;

            HK(String model) {
                this.model = model;
            }

            @Override
            public String getEndpoint() {
                return SpringContextUtil.getBean(RhEndpointConfig.class).getHkEndpoint();
            }

            @Override
            public String getModel() {
                return model;
            }

            @Override
            public String getApiKey() {
                return null;
            }
        }

        enum PASS implements StandardOpenAIClient {
            GPT4("gpt-4");

            private final String model;

            PASS(String model) {
                this.model = model;
            }

            @Override
            public String getEndpoint() {
                return SpringContextUtil.getBean(RhEndpointConfig.class).getHkEndpoint();
            }

            @Override
            public String getModel() {
                return model;
            }

            @Override
            public String getApiKey() {
                return null;
            }
        }
    }

    /**
     * Any OpenAI-compatible service configured under model-config; the defaults are those of the
     * model named by modelMapping.defaultModelName.
     */
    interface STANDARD_OPENAI {
        enum AI_PROXY implements StandardOpenAIClient {
            GPT4;

            private static CustomModel defaultModel() {
                ModelConfig modelConfig = SpringContextUtil.getBean(ModelConfig.class);
                return modelConfig.getCustomModelConfig().get(modelConfig.getModelMapping().getDefaultModelName());
            }

            @Override
            public String getEndpoint() {
                return defaultModel().getServiceUrl();
            }

            @Override
            public String getModel() {
                return defaultModel().getModel();
            }

            @Override
            public String getApiKey() {
                return defaultModel().getApiKey();
            }
        }
    }

    /**
     * The locally deployed (ground) model configured under ground-config.
     */
    interface DIGI {
        enum AI_PROXY implements StandardOpenAIClient {
            QWEN_QWQ_32B;

            @Override
            public String getEndpoint() {
                return SpringContextUtil.getBean(GroundModelConfig.class).getServiceUrl();
            }

            @Override
            public String getModel() {
                return SpringContextUtil.getBean(GroundModelConfig.class).getModel();
            }

            @Override
            public String getApiKey() {
                return SpringContextUtil.getBean(GroundModelConfig.class).getApiKey();
            }
        }
    }
}
