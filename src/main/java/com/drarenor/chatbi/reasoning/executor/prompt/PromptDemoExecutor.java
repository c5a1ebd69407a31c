/*
 * Base class for prompt-driven pipeline steps. Each step renders a system prompt from a template
 * chosen by type and name, sends it with the user's question to the client returned by
 * getGptClient, and turns the reply into an Output. doProcess fixes the order: systemMessage
 * renders the template with the shared context, callGpt sends it and cuts the reply down to its
 * braced JSON, and setContext parses that text and sets "success" from intent_code. A failed call
 * becomes a string starting with "error:", which setContext turns into a finishing error Output.
 * Concrete steps come from subclasses or from the OfExecutor and OfConditionExecutor factories,
 * which wrap fixed type, name and client values.
 */
package com.drarenor.chatbi.reasoning.executor.prompt;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.QuestionDemo;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.enums.IntentType;
import com.drarenor.chatbi.common.exception.GptCallAssert;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.common.util.CommonUtil;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.PipelineFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.prompt.TemplateLocalFileBroker;
import com.drarenor.chatbi.reasoning.search.config.RhEndpointConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * prompt类型算子
 */
@Component
public abstract class PromptDemoExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(PromptDemoExecutor.class);

    /**
     * Prefix of the Output key used when a reply cannot be parsed as JSON; it is joined with
     * getPromptName, so type "A" and name "B" give the key "NOT_JSON_AB".
     */
    public static final String RESULT_NOT_JSON = "NOT_JSON_";
    /**
     * Filled once by the static block below and read by the instance initializer to pick the
     * default client; it is not changed after class loading.
     */
    private static final Map<String, GPT_CLIENT> GPT_CLIENT_MAP = new HashMap<>();
    private static final List<String> needAppendQList =
            Arrays.asList("Filter", "AnalysisPlanning", "Dimension");
    /**
     * Looked up in GPT_CLIENT_MAP by the instance initializer; if no entry has this key,
     * GPT_CLIENT.RH.HK.GPT4 is used instead.
     */
    private static final String DEFAULT_GPT_CLIENT = "RH_HK_GPT4";

    /**
     * 算子分类
     *
     * @return 位于prompt目录下的文件夹名
     */
    public abstract String getType();

    /**
     * 算子提示词文件名
     *
     * @return 算子提示词文件名
     */
    public abstract String getName();

    /**
     * 算子使用的GPT类型
     *
     * @return gpt4类型
     */
    public abstract GPT_CLIENT getGptClient();

    /**
     * 算子完整名称
     *
     * @return 分类/提示词文件名
     */
    protected String getPromptName() {
        // The two parts are joined with no separator, so type "Sql" and name "Filter" give
        // "SqlFilter"; this string is the pipeline name, the log label and the suffix of the
        // NOT_JSON_ key.
        return this.getType() + this.getName();
    }

    private GPT_CLIENT gptClient;

    /**
     * 自定义算子
     *
     * @param type prompt类型
     * @param name prompt名称
     * @param gpt_client 使用的模型
     * @return 自定义算子
     */
    public static PromptDemoExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        // The anonymous subclass captures the three arguments and returns them unchanged from its
        // getters, so a step needs only a template location and a client, with no named subclass.
        return new PromptDemoExecutor() {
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

    public static PromptDemoExecutor OfConditionExecutor(
            String type, String name, GPT_CLIENT gpt_client) {
        // Builds an executor with the same three getters as OfExecutor; onCondition is not
        // overridden here, so it keeps Executor's default.
        return new PromptDemoExecutor() {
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

    static {
        // Each HK constant is stored under two keys, "RH_HK_" and "RH_" plus its string form; the
        // PASS loop runs afterwards, so a PASS constant with the same string form replaces the HK
        // entry under that "RH_" key.
        for (GPT_CLIENT.RH.HK gptClient : GPT_CLIENT.RH.HK.values()) {
            GPT_CLIENT_MAP.put("RH_HK_" + gptClient, gptClient);
            GPT_CLIENT_MAP.put("RH_" + gptClient, gptClient);
        }
        for (GPT_CLIENT.RH.PASS gptClient : GPT_CLIENT.RH.PASS.values()) {
            GPT_CLIENT_MAP.put("RH_" + gptClient, gptClient);
        }
    }

    {
        // Runs for every instance, including the anonymous ones built by the factories, before any
        // constructor body.
        this.gptClient = GPT_CLIENT_MAP.getOrDefault(DEFAULT_GPT_CLIENT, GPT_CLIENT.RH.HK.GPT4);
    }

    /**
     * The template broker is fetched from the Spring context on each call, so this works only once
     * the application context is running; the template is found by type and name and rendered with
     * the whole context.
     */
    private String systemMessage(JSONObject context) {
        return SpringContextUtil.getBean(TemplateLocalFileBroker.class)
                .get(this.getType(), this.getName())
                .getContent(context);
    }

    /**
     * 请求gpt接口，获取回复
     *
     * @param systemMessage system信息
     * @param userMessage user信息
     * @param appendQuest 追加消息
     * @param maxToken max_token数
     * @param temperature temperature
     * @param token jwt请求token
     * @return 文本回复
     */
    public String callGpt(
            String systemMessage,
            String userMessage,
            String appendQuest,
            Integer maxToken,
            String temperature,
            String token) {
        // The timer measures only the client call; it is stopped right after the call returns,
        // before the reply is parsed.
        StopWatch stopWatch = StopWatch.createStarted();
        RhEndpointConfig rhEndpointConfig = SpringContextUtil.getBean(RhEndpointConfig.class);
        // modelParam, API key and model are passed as null, streaming is off and the chunk
        // callback does nothing; a non-null appendQuest is concatenated with no separator, so
        // "sales" plus "?" becomes "sales?".
        String result =
                this.getGptClient()
                        .call(
                                null,
                                systemMessage,
                                Objects.isNull(appendQuest)
                                        ? userMessage
                                        : userMessage.concat(appendQuest),
                                rhEndpointConfig.getHkEndpoint(),
                                maxToken,
                                temperature,
                                token,
                                null,
                                null,
                                false,
                                (chunk, content) -> {},
                                null);
        stopWatch.stop();
        log.info("GPT calling time: {}ms, prompt: {}", stopWatch.getTime(), getPromptName());
        String data =
                GptCallAssert.JSON_PARSE_FAIL_ASSERT.tryCatch(
                        () -> {
                            JSONObject jsonObject = JSONObject.parseObject(result);
                            // Only an envelope whose code is the string "0" takes the data branch;
                            // a missing or different code falls through to responseBody.
                            if (StringUtils.isNotEmpty(jsonObject.getString("code"))
                                    && "0".equals(jsonObject.getString("code"))) {

                                return CommonUtil.extractDataBetweenBraces(
                                        jsonObject.getString("data"));
                            }
                            // GPT_CLIENT.call answers {responseBody, result, model}, not the {code, data}
                            // envelope read above, so the reply text was never found: it is responseBody.
                            return CommonUtil.extractDataBetweenBraces(jsonObject.getString("responseBody"));
                        });
        // When nothing usable was extracted, the raw reply is returned, and setContext then sends
        // it to its fallback handler if it is not JSON.
        return StringUtils.isNotBlank(data) ? data : result;
    }

    /**
     * Writes RHErrorLog into the caller's context for an empty or failed result but still tries to
     * parse it, so the log entry and the Output are both produced.
     */
    protected Output setContext(String gptResult, JSONObject context) {
        return GptCallAssert.JSON_PARSE_FAIL_ASSERT.tryCatch(
                () -> {
                    if (StringUtils.isEmpty(gptResult)) {
                        context.put("RHErrorLog", getName() + "RH解析结果为空");
                    } else if (gptResult.startsWith("error:gpt调用失败")) {
                        context.put("RHErrorLog", getName() + "RH异常或超时");
                    }
                    JSONObject jsonObject = JSONObject.parseObject(gptResult);
                    // Only an intent_code of exactly "1" counts as success; any other value or a
                    // missing one gives success false, and a reply is filled with the default
                    // message key when the model gave none, e.g. {"intent_code":"2"} yields that
                    // key.
                    if ("1".equals(jsonObject.getString("intent_code"))) {
                        return Output.through(this.getName(), jsonObject).keep("success", true);
                    } else {
                        String reply = jsonObject.getString("reply");
                        return Output.through(this.getName(), jsonObject)
                                .keep("success", false)
                                .keep(
                                        "reply",
                                        StringUtils.isEmpty(reply)
                                                ? "message.scrumbi.query.mode.error"
                                                : reply);
                    }
                },
                (e) -> {
                    log.error("gpt执行异常：{}", e);
                    // Results starting with "error:" come from doProcess's failure path;
                    // Output.finish with the INTENT_CODE key set to the error code ends the
                    // pipeline instead of passing data on.
                    if (gptResult.startsWith("error:")) {
                        return Output.finish(
                                        PipelineFactory.PipelineKey.INTENT_CODE.getKey(),
                                        IntentType.ERROR.getCode())
                                .keep("error", e.getMessage())
                                .keep("success", false)
                                .keep(
                                        "reply",
                                        "message.scrumbi.query.mode.error"); // 中断流程，OUTPUT回复失败
                    }
                    // AI结果非预期，此处提供默认回复
                    Output keep =
                            Output.through(RESULT_NOT_JSON + this.getPromptName(), gptResult)
                                    .keep("reply", "message.scrumbi.query.mode.error");
                    return keep;
                });
    }

    @Override
    public Output doProcess(JSONObject context) {
        // The question object supplies both the user message and the token forwarded to the
        // client.
        QuestionDemo question = context.getObject("question", QuestionDemo.class);
        String gptResult =
                PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(
                        () ->
                                // Its own six-argument callGpt: the seven-argument one (with modelParam
                                // first) is Executor's default, which returns null.
                                callGpt(
                                        systemMessage(context),
                                        question.getMessage(),
                                        null,
                                        4096,
                                        context.getString("temperature"),
                                        question.getToken()),
                        (e) -> "error:" + e.getMessage());

        return setContext(gptResult, context);
    }

    @Override
    public String pipelineName() {
        // The step is registered in the pipeline under its type and name joined, as built by
        // getPromptName.
        return getPromptName();
    }
}
