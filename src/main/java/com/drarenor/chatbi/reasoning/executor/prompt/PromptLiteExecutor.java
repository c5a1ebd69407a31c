/*
 * Base class for prompt-driven pipeline steps that also choose which model service to use.
 * doProcess renders the template for this step's type and name, calls callGpt with the question
 * (or, for the multi-turn step, the follow-up question), and hands the text to setContext. callGpt
 * starts from the HK endpoint and configured model name, takes the client's own model on the AZURE
 * cloud, and then switches to a per-step custom model when enabled, or else to a locally deployed
 * model, returning null if the chosen settings are incomplete. Token usage is logged before and
 * after the call through a PromptExecutor built for the same step. setContext counts a reply as
 * failed only when it carries an intent_code other than "1".
 */
package com.drarenor.chatbi.reasoning.executor.prompt;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.QuestionLite;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.enums.CloudNameEnum;
import com.drarenor.chatbi.common.enums.IntentType;
import com.drarenor.chatbi.common.exception.GptCallAssert;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.common.util.CommonUtil;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.PipelineFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.prompt.TemplateLocalFileBroker;
import com.drarenor.chatbi.reasoning.search.config.CloudNameConfig;
import com.drarenor.chatbi.reasoning.search.config.CustomModel;
import com.drarenor.chatbi.reasoning.search.config.GroundModelConfig;
import com.drarenor.chatbi.reasoning.search.config.ModelConfig;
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
public abstract class PromptLiteExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(PromptLiteExecutor.class);

    /**
     * Prefix of the Output key for replies that are not JSON; joined with getPromptName, so type
     * "A" and name "B" give "NOT_JSON_AB".
     */
    public static final String RESULT_NOT_JSON = "NOT_JSON_";
    /**
     * Filled once by the static block and read by the instance initializer; callGpt chooses its
     * client separately.
     */
    private static final Map<String, GPT_CLIENT> GPT_CLIENT_MAP = new HashMap<>();
    private static final List<String> needAppendQList =
            Arrays.asList("Filter", "AnalysisPlanning", "Dimension");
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
        // Joined with no separator; type "Sql" and name "Filter" give "SqlFilter", used as
        // pipeline name, log label and NOT_JSON_ suffix.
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
    public static PromptLiteExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        // Anonymous subclass that returns the captured arguments unchanged, so a step can be built
        // from a template location and a client alone.
        return new PromptLiteExecutor() {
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

    public static PromptLiteExecutor OfConditionExecutor(
            String type, String name, GPT_CLIENT gpt_client) {
        // Same three getters as OfExecutor; onCondition is left to Executor's default.
        return new PromptLiteExecutor() {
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
        // HK constants get both "RH_HK_" and "RH_" keys; AI_PROXY constants get "AI_PROXY_" keys;
        // PASS constants are added last, so they replace any HK entry with the same "RH_" key.
        for (GPT_CLIENT.RH.HK gptClient : GPT_CLIENT.RH.HK.values()) {
            GPT_CLIENT_MAP.put("RH_HK_" + gptClient, gptClient);
            GPT_CLIENT_MAP.put("RH_" + gptClient, gptClient);
        }
        for (GPT_CLIENT.STANDARD_OPENAI.AI_PROXY gptClient :
                GPT_CLIENT.STANDARD_OPENAI.AI_PROXY.values()) {
            GPT_CLIENT_MAP.put("AI_PROXY_" + gptClient.toString(), gptClient);
        }
        for (GPT_CLIENT.RH.PASS gptClient : GPT_CLIENT.RH.PASS.values()) {
            GPT_CLIENT_MAP.put("RH_" + gptClient, gptClient);
        }
    }

    {
        // Runs for every instance before any constructor body; falls back to GPT_CLIENT.RH.HK.GPT4
        // when the default key is absent.
        this.gptClient = GPT_CLIENT_MAP.getOrDefault(DEFAULT_GPT_CLIENT, GPT_CLIENT.RH.HK.GPT4);
    }

    /**
     * The broker bean is fetched per call, so the Spring context must be running; the template for
     * this type and name is rendered with the whole context.
     */
    private String systemMessage(JSONObject context) {
        return SpringContextUtil.getBean(TemplateLocalFileBroker.class)
                .get(this.getType(), this.getName())
                .getContent(context);
    }

    /**
     * 请求gpt接口，获取回复
     *
     * @param modelParam 模型参数
     * @param systemMessage system信息
     * @param userMessage user信息
     * @param appendQuest 追加消息
     * @param maxToken max_token数
     * @param temperature temperature
     * @param token jwt请求token
     * @return 文本回复
     */
    @Override
    public String callGpt(
            Map<String, Object> modelParam,
            String systemMessage,
            String userMessage,
            String appendQuest,
            Integer maxToken,
            String temperature,
            String token) {
        // The timer keeps running until after the token log, so the elapsed time passed there
        // covers the call and the result handling before it.
        StopWatch stopWatch = StopWatch.createStarted();
        RhEndpointConfig rhEndpointConfig = SpringContextUtil.getBean(RhEndpointConfig.class);
        // PromptExecutor is abstract and no subclass is a bean, so getBean(PromptExecutor.class)
        // threw; the logging helpers used below need only an instance with this step's name.
        PromptExecutor promptExecutor =
                PromptExecutor.OfExecutor(getType(), getName(), getGptClient());

        ModelConfig modelConfig = SpringContextUtil.getBean(ModelConfig.class);
        // 大模型地址
        GroundModelConfig groundModelConfig =
                SpringContextUtil.getBean(GroundModelConfig.class);
        // 默认模型配置
        GPT_CLIENT gptClient = getGptClient();
        // Defaults for the plain path: the HK endpoint, no API key and the model name from
        // RhEndpointConfig; the branches below may replace each of them.
        String endpoint = rhEndpointConfig.getHkEndpoint();
        String apiKey = null;
        String model = rhEndpointConfig.getRhModelName();

        CloudNameConfig cloudNameConfig = SpringContextUtil.getBean(CloudNameConfig.class);
        // 获取当前云资源配置
        if(CloudNameEnum.AZURE.getValue().equals(cloudNameConfig.getName())) {
            model = gptClient.getModel();
        }

        // The input token log is written before the request, keyed by this step's name.
        promptExecutor.printGPTTokenLog(getName());
        // 自定义模型
        String enableCustomModel = modelConfig.getEnableCustomModel();
        // The custom-model branch wins over local deployment because of the else-if; the flag must
        // be exactly the string "true", so "True" or a null value falls through to the local
        // check.
        if ("true".equals(enableCustomModel)) {
            // 使用自定义模型配置
            gptClient = GPT_CLIENT.STANDARD_OPENAI.AI_PROXY.GPT4;
            // The custom settings are looked up per step by getName, so each step can point at a
            // different service.
            CustomModel customModel = PromptExecutor.getModeByStep(getName());
            endpoint = customModel.getServiceUrl();
            apiKey = customModel.getApiKey();
            model = customModel.getModel();

            // If any of the three settings is empty the method returns null without calling the
            // model; doProcess passes that null to setContext, which records the empty-result log
            // entry.
            if(StringUtils.isEmpty(endpoint)
                    || StringUtils.isEmpty(apiKey)
                    || StringUtils.isEmpty(model)) {
                log.error("自定义大模型参数配置缺失");
                return null;
            }
        } else if("local".equals(groundModelConfig.getGroundDeployment())) {
            // 使用本地部署模型配置
            gptClient = GPT_CLIENT.DIGI.AI_PROXY.QWEN_QWQ_32B;
            endpoint = groundModelConfig.getServiceUrl();
            apiKey = groundModelConfig.getApiKey();
            model = groundModelConfig.getModel();

            if(StringUtils.isEmpty(endpoint)
                    || StringUtils.isEmpty(apiKey)
                    || StringUtils.isEmpty(model)) {
                log.error("私有化大模型参数配置缺失");
                return null;
            }
        }

        // The client, endpoint, key and model chosen above are used together; on the plain path
        // apiKey is still null.
        String result =
                gptClient
                        .call(
                                modelParam,
                                systemMessage,
                                Objects.isNull(appendQuest)
                                        ? userMessage
                                        : userMessage.concat(appendQuest),
                                endpoint,
                                maxToken,
                                temperature,
                                token,
                                apiKey,
                                model,
                                false,
                                (chunk, content) -> {},
                                null
                                );

        // The text returned by this helper, not the raw result, is what gets parsed below.
        String finalResult = promptExecutor.getFinalResultAndInputTokenLog(getName(), result, stopWatch.getTime());

        stopWatch.stop();
        log.info("GPT calling time: {}ms, prompt: {}", stopWatch.getTime(), getPromptName());

        // Unlike an envelope format, the braced JSON is taken straight from the whole reply text.
        String data =
                GptCallAssert.JSON_PARSE_FAIL_ASSERT.tryCatch(() -> {
                            // 解析json结果
                            return CommonUtil.extractDataBetweenBraces(finalResult);
                        });
        // A blank extraction falls back to the full reply, which setContext will route to its
        // NOT_JSON fallback if it does not parse.
        return StringUtils.isNotBlank(data) ? data : finalResult;
    }

    /**
     * Records RHErrorLog in the caller's context for an empty or failed result, then still
     * attempts to parse it.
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
                    // Failure needs a non-empty intent_code other than "1"; a reply with no
                    // intent_code, e.g. {"dims":["region"]}, counts as success, and a failure
                    // without a reply gets the result.error message key.
                    if (StringUtils.isNotEmpty(jsonObject.getString("intent_code"))
                            && !"1".equals(jsonObject.getString("intent_code"))) {
                        String reply = jsonObject.getString("reply");
                        return Output.through(this.getName(), jsonObject)
                                .keep("success", false)
                                .keep(
                                        "reply",
                                        StringUtils.isEmpty(reply) ? "message.scrumbi.result.error" : reply);
                    } else {
                        return Output.through(this.getName(), jsonObject).keep("success", true);
                    }
                },
                (e) -> {
                    log.error("gpt执行异常：{}", e);
                    // StringUtils.startsWith accepts null, so a null result skips this branch and
                    // reaches the NOT_JSON fallback below.
                    if (StringUtils.startsWith(gptResult, "error:")) {
                        // Output.finish with the INTENT_CODE key set to the error code ends the
                        // pipeline for results produced by doProcess's failure path.
                        return Output.finish(
                                        PipelineFactory.PipelineKey.INTENT_CODE.getKey(),
                                        IntentType.ERROR.getCode())
                                .keep("error", e.getMessage())
                                .keep("success", false)
                                .keep("reply", "message.scrumbi.result.error"); // 中断流程，OUTPUT回复失败
                    }
                    // AI结果非预期，此处提供默认回复
                    Output keep =
                            Output.through(RESULT_NOT_JSON + this.getPromptName(), gptResult)
                                    .keep("reply", "message.scrumbi.result.error");
                    return keep;
                });

    }

    @Override
    public Output doProcess(JSONObject context) {
        QuestionLite question = context.getObject("question", QuestionLite.class);
        // 多轮追问处理
        String questionMsg = null;
        // Only the step with exactly this name reads multi_question; if that value is blank the
        // normal question message is sent instead.
        if ("Multi_dialogue_and_select".equals(getName())) {
            questionMsg = context.getString("multi_question");
        }
        // A final copy is needed because the lambda below can capture only effectively final
        // locals.
        String finalQuestionMsg = questionMsg;
        String gptResult =
                PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(
                        () ->
                                callGpt(
                                        null,
                                        systemMessage(context),
                                        StringUtils.isNotBlank(finalQuestionMsg) ? finalQuestionMsg : question.getMessage(),
                                        null,
                                        4096,
                                        context.getString("temperature"),
                                        question.getToken()),
                        (e) -> "error:" + e.getMessage());

        return setContext(gptResult, context);
    }

    @Override
    public String pipelineName() {
        return getPromptName();
    }
}
