/*
 * Builds chat-completions style JSON requests and sends them through callOpenAi. Both call
 * overloads set the same three headers, build the body with createParam, and wrap the send in
 * GptCallAssert's tryCatch, passing the prompt or contents as the failure arguments. The
 * string-prompt createParam only wraps the prompts into system and user messages and hands them to
 * the list overload, which applies model-specific switches and defaults. parasContent pulls the
 * first choice's message text out of a non-streaming reply.
 */
package com.drarenor.chatbi.client;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.exception.GptCallAssert;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.search.config.AppTokenConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public interface StandardOpenAIClient extends GPT_CLIENT {

    @Override
    String getEndpoint();
    @Override
    String getModel();
    @Override
    default  String call(Map<String, Object> modelParam, String systemPrompt, String userPrompt, String endPoint, Integer maxToken, String temperature, String token, String apiKey, String model, Boolean stream, StreamCallback streamCallback, JSONObject context) {
        Map<String, String> headerParam = new HashMap<>();
        headerParam.put("Authorization","Bearer " + apiKey);
        // AppTokenConfig is fetched from the Spring context on every call because a default method
        // in an interface cannot use an injected field.
        AppTokenConfig appTokenConfig = SpringContextUtil.getBean(AppTokenConfig.class);
        headerParam.put("digi-middleware-auth-app",appTokenConfig.getScrumbi());
        headerParam.put("digi-middleware-auth-user", StringUtils.isEmpty(token) ? getApiKey() : token);
        return GptCallAssert.GPT_CALL_FAIL_ASSERT.tryCatch(()->this.callOpenAi(this.createParam(modelParam, systemPrompt, userPrompt, null, model,stream, maxToken, temperature),endPoint,token,headerParam,apiKey, streamCallback, context), new Object[]{systemPrompt});
    }

    @Override
    default  String call(Map<String, Object> modelParam, List<JSONObject> contents,String endPoint,Integer maxToken, String temperature, String token, String apiKey, String model,Boolean stream, StreamCallback streamCallback, JSONObject context) {
        Map<String, String> headerParam = new HashMap<>();
        headerParam.put("Authorization","Bearer " + apiKey);
        AppTokenConfig appTokenConfig = SpringContextUtil.getBean(AppTokenConfig.class);
        headerParam.put("digi-middleware-auth-app",appTokenConfig.getScrumbi());
        headerParam.put("digi-middleware-auth-user",StringUtils.isEmpty(token) ? getApiKey() : token);
        return GptCallAssert.GPT_CALL_FAIL_ASSERT.tryCatch(()->this.callOpenAi(this.createParam(modelParam, contents, null,model,stream, maxToken, temperature),endPoint,token,headerParam,apiKey, streamCallback, context), new Object[]{contents});
    }

    /**
     * The system message is added only when systemPrompt has non-whitespace text, but the user
     * message is always added, even for a null userPrompt. The list therefore has one or two
     * entries, with the system message first.
     */
    default String createParam(Map<String, Object> modelParam, String systemPrompt, String userPrompt, String sessionId, String model, Boolean stream, Integer maxToken, String temperature) {
        List<JSONObject> messages = new ArrayList<>();
        if (StringUtils.isNotBlank(systemPrompt)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("role","system");
            jsonObject.put("content",systemPrompt);
            messages.add(jsonObject);
        }
        JSONObject roleJsonObject = new JSONObject();
        roleJsonObject.put("role","user");
        roleJsonObject.put("content",userPrompt);
        messages.add(roleJsonObject);
        return this.createParam(modelParam, messages, sessionId, model, stream, maxToken, temperature);
    }

    /**
     * Example: with an empty model and temperature, a null maxToken and stream false, the body
     * gets the model from getModel(), temperature 0.0, max_tokens 1000, top_p 1 and no
     * stream_options.
     */
    default String createParam(Map<String, Object> modelParam, List<JSONObject> contents,String sessionId, String model, Boolean stream, Integer maxToken, String temperature) {
        JSONObject param = new JSONObject();
        param.put("stream", stream);
        param.put("model", StringUtils.isNotEmpty(model) ? model : getModel());
        param.put("temperature", StringUtils.isEmpty(temperature) ? Float.parseFloat("0") : Float.parseFloat(temperature));
        
        // 强制禁用 Qwen 模型的思考模式(Thinking功能)
        boolean isQwen = StringUtils.isNotBlank(model) && model.toLowerCase().contains("qwen");
        // The flag is set both at the top level and inside chat_template_kwargs, so a server sees
        // false in either place it reads. The check uses the model argument only, not the
        // getModel() fallback.
        if (isQwen) {
            // 禁用思考模式
            param.put("enable_thinking", false);
            // 同时通过 chat_template_kwargs 传递
            JSONObject chatTemplateKwargs = new JSONObject();
            chatTemplateKwargs.put("enable_thinking", false);
            param.put("chat_template_kwargs", chatTemplateKwargs);
        }
        
        // 处理 modelParam 中的 response_format 配置
        if (isQwen && modelParam != null) {
            // response_format is copied only when ifJson is exactly Boolean.TRUE and the model
            // matched the check above; for any other model, modelParam is not read in this method.
            boolean isJson = Boolean.TRUE.equals(modelParam.get("ifJson"));
            if (isJson) {
                // 检查 modelParam 是否包含 response_format
                Object responseFormat = modelParam.get("response_format");
                if (responseFormat != null) {
                    param.put("response_format", responseFormat);
                }
            }
        }
        
        // Gemini：当是 gemini-2.5/gemini-3 系列模型时，使用 reasoning_effort 参数
        if(StringUtils.isNotEmpty(model) && (model.contains("gemini-2.5-pro") || model.contains("gemini-3"))){
            param.put("reasoning_effort", "minimal");
        } else if(StringUtils.isNotEmpty(model) && model.contains("gemini-2.5")){
            param.put("reasoning_effort", "none");
        }
        
        param.put("max_tokens", Objects.isNull(maxToken) ? 1000 : maxToken);
        param.put("top_p",1);
        param.put("messages",contents);
        // session_limit is fixed at 2 whenever a session id is given; both call overloads pass
        // null here.
        if(StringUtils.isNotBlank(sessionId)){
            param.put("session_id",sessionId);
            param.put("session_limit",2);
        }
        // Usage reporting is requested only for streaming requests.
        if(stream){
            JSONObject streamOptions = new JSONObject();
            streamOptions.put("include_usage",true);
            param.put("stream_options",streamOptions);
        }
        return param.toJSONString();
    }

    @Override
    default String parasContent(String responseBody) {
        JSONObject result = new JSONObject();
        result.put("responseBody", JSONObject.parseObject(responseBody).getJSONArray("choices")
                .getJSONObject(0).getJSONObject("message").getString("content"));
        result.put("result", responseBody);
        result.put("model", getModel());
        return result.toJSONString();
    }
}
