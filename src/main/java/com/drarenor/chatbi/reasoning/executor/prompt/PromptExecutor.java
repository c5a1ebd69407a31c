/*
 * Runs one named LLM step of a question-answering pipeline, from building the prompt to turning
 * the model's reply into an Output. doProcess drives each step: getQuestionMsg or
 * getCheckTimeMatch produce the user text, getAppendQ builds a suffix from metric, dimension and
 * knowledge data, systemMessage renders the system prompt, callGpt sends both to the configured
 * client, and setContext parses the reply, records LogCheckDto entries and decides whether the
 * pipeline continues or finishes. Static name lists, filled once in the static initializer, decide
 * which step names get which suffix pieces, which stop the pipeline on model errors and, through
 * onCondition, under which context flags a step runs. The shared JSONObject context is both read
 * and written along the way, for example metricData, questionRegion, <name>_system_input and
 * RHErrorLog.
 */
package com.drarenor.chatbi.reasoning.executor.prompt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.dtos.chart.ExtractDimensionRes;
import com.drarenor.chatbi.beans.dtos.chart.FieldInfo;
import com.drarenor.chatbi.beans.dtos.chart.ModelInfo;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.constant.Constants;
import com.drarenor.chatbi.common.enums.CloudNameEnum;
import com.drarenor.chatbi.common.enums.GPTResultTypeEnum;
import com.drarenor.chatbi.common.enums.IntentType;
import com.drarenor.chatbi.common.enums.MockGptQuestion;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.common.enums.RhErrorEnum;
import com.drarenor.chatbi.common.enums.ScrumBIPromptEnum;
import com.drarenor.chatbi.common.exception.GptCallAssert;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.common.util.CommonUtil;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.common.util.StringUtil;
import com.drarenor.chatbi.config.TimeCheckMatch;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.Pipeline;
import com.drarenor.chatbi.reasoning.pipeline.PipelineFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.prompt.DynamicPromptEngine;
import com.drarenor.chatbi.reasoning.prompt.PromptCsvCache;
import com.drarenor.chatbi.reasoning.prompt.PromptNode;
import com.drarenor.chatbi.reasoning.prompt.TemplateLocalFileBroker;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.reasoning.search.config.CloudNameConfig;
import com.drarenor.chatbi.reasoning.search.config.CustomModel;
import com.drarenor.chatbi.reasoning.search.config.GroundModelConfig;
import com.drarenor.chatbi.reasoning.search.config.ModelConfig;
import com.drarenor.chatbi.reasoning.search.config.RhEndpointConfig;
import com.drarenor.chatbi.service.MessageUtils;
import com.drarenor.chatbi.service.TranslateService;
import com.github.houbb.opencc4j.util.ZhConverterUtil;
import com.google.common.collect.Lists;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.text.StringSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public abstract class PromptExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(PromptExecutor.class);
    /**
     * Key prefix for the Output entry used when a reply cannot be parsed as JSON and is not an
     * "error:" string; the full key is this prefix plus getPromptName().
     */
    public static final String RESULT_NOT_JSON = "NOT_JSON_";

    /**
     * Client lookup keyed by a prefix plus each enum constant's toString(). HK constants get two
     * keys ("RH_HK_x" and "RH_x"). PASS constants are inserted last, so a PASS constant whose
     * "RH_" key matches an HK one replaces it.
     */
    private static final Map<String, GPT_CLIENT> GPT_CLIENT_MAP = new HashMap<>();

    /**
     * Maps a model group key to the step-name prefixes that belong to it. getModeByStep matches by
     * prefix, so versioned names such as "nl2sql_cot_V2" fall into the same group as "nl2sql_cot".
     */
    private static final Map<String, List<String>> model_mapping_map;

    /**
     * Step-name prefixes that receive the "nounknowledgesAppend" text. This list is matched with
     * prefixContains, so it needs no versioned copies.
     */
    private static List<String> needAppendNounknowledgesList;

    /**
     * Step names, matched exactly, whose filter words are joined into the suffix. The static
     * initializer adds a "_V1" copy of each entry but no "_V2" copy.
     */
    private static List<String> needAppendQList;

    /**
     * Step names, matched exactly, that read the special filter-word set instead of the plain one.
     * Only "_V1" copies are added in the static initializer.
     */
    private static List<String> needAppendSpecailFilterQ;

    /**
     * Step names, matched exactly, that get metric data, the metric and dimension synonym texts
     * and the execution-plan suffix. Both "_V1" and "_V2" copies are added.
     */
    private static List<String> needAppendSqlParam;

    /**
     * Step names, matched exactly, whose reply carrying "originalResult" finishes the pipeline in
     * setContext instead of continuing. Both "_V1" and "_V2" copies are added.
     */
    private static List<String> stopProcessIfErrorExecutorList;

    /**
     * Steps that onCondition runs only when the context holds a scene-selection key.
     */
    private static List<String> scenePromptList;

    /**
     * Steps that onCondition runs only when "scelect_metric" is present. Entries are matched
     * exactly, and no versioned copies are added.
     */
    private static List<String> metricPromptList;

    /**
     * Steps that onCondition runs only when "scelect_dataSet" is present. Versioned names are
     * listed here explicitly, so a name such as "nl2sql_cot_V1" is gated on the dataset flag
     * rather than the metric flag.
     */
    private static List<String> dataSetPromptList;

    private static final String DEFAULT_GPT_CLIENT = "RH_HK_GPT4";

    /**
     * Resolved from GPT_CLIENT_MAP, which is already filled because class initialization runs
     * before any instance is created. If the key is absent, the lookup falls back to
     * GPT_CLIENT.RH.HK.GPT4.
     */
    private GPT_CLIENT gptClient = GPT_CLIENT_MAP.getOrDefault(DEFAULT_GPT_CLIENT, GPT_CLIENT.RH.HK.GPT4);


    static {
        // HK
        for (GPT_CLIENT.RH.HK gptClient : GPT_CLIENT.RH.HK.values()) {
            // The same HK client is reachable under the region-qualified key and under the shorter
            // key.
            GPT_CLIENT_MAP.put("RH_HK_" + gptClient, gptClient);
            GPT_CLIENT_MAP.put("RH_" + gptClient, gptClient);
        }
        // AI_PROXY
        for (GPT_CLIENT.STANDARD_OPENAI.AI_PROXY gptClient : GPT_CLIENT.STANDARD_OPENAI.AI_PROXY.values()) {
            GPT_CLIENT_MAP.put("AI_PROXY_" + gptClient.toString(), gptClient);
        }
        // PASS
        for (GPT_CLIENT.RH.PASS gptClient : GPT_CLIENT.RH.PASS.values()) {
            GPT_CLIENT_MAP.put("RH_" + gptClient, gptClient);
        }

        // Only the three group keys below exist. A name that matches none of their prefixes makes
        // getModeByStep use "default-model-name".
        model_mapping_map = new HashMap<>();

        model_mapping_map.put("semantic-analysis",
                Arrays.asList("nl2ele_easy",
                        "nl2sql_general",
                        "nl2sql_nest",
                        "Multi_dialogue",
                        "Query_Classification",
                        "SemanticFuzzyResolver","nl2sql_cot"));
        model_mapping_map.put("dataset-search",
                Arrays.asList("QueryLogicForm",
                        "TableFilter"));
        model_mapping_map.put("recommended-summary",
                Arrays.asList("none_metric_suggested_queries",
                        "Autocomplete_Rec",
                        "businessTypeIdentification",
                        "result_summary",
                        "Query_Rec_no_metric",
                        "Query_Rec_with_metric",
                        "Query_Rec"));

        needAppendNounknowledgesList = new ArrayList<>(Arrays.asList(
                "SemanticFuzzyResolver",
                "nl2sql_cot",
                "nl2sql_general",
                "nl2sql_nest",
                "nl2ele_easy"));

        needAppendQList = new ArrayList<>(Arrays.asList("Filter",
                "AnalysisPlanning",
                "Dimension",
                "Query_Classification",
                "nl2ele_easy",
                "nl2sql_general",
                "nl2sql_cot",
                "nl2sql_nest",
                "SemanticFuzzyResolver",
                "Autocomplete_Rec",
                "TableFilter",
                "QueryLogicForm"));
        needAppendSpecailFilterQ = new ArrayList<>(Arrays.asList("Filter",
                "nl2ele_easy",
                "nl2sql_general",
                "nl2sql_cot",
                "nl2sql_nest",
                "SemanticFuzzyResolver",
                "Autocomplete_Rec"));
        needAppendSqlParam = new ArrayList<>(Arrays.asList("nl2ele_easy",
                "nl2sql_general",
                "Query_Classification",
                "nl2sql_cot",
                "nl2sql_nest",
                "SemanticFuzzyResolver"));

        stopProcessIfErrorExecutorList = new ArrayList<>(Arrays.asList("Multi_dialogue",
                "Filter",
                "AnalysisPlanning",
                "Dimension",
                "SortAndLimit",
                "Metric_with_app",
                "SemanticFuzzyResolver",
                "Query_Classification",
                "nl2ele_easy",
                "nl2sql_general",
                "nl2sql_cot",
                "nl2sql_nest",
                "QueryLogicForm",
                "TableFilter",
                "llm_tag_recognition"));
        scenePromptList = new ArrayList<>(Arrays.asList("AlikeTarget",
                "Filter",
                "AnalysisPlanning",
                "Dimension",
                "SortAndLimit"));
        metricPromptList = new ArrayList<>(Arrays.asList("Metric_with_app",
                "Query_Classification",
                "nl2sql_cot",
                "nl2ele_easy",
                "nl2sql_general",
                "uncertain_metric_suggested_queries",
                "none_metric_suggested_queries",
                "SemanticFuzzyResolver",
                "Autocomplete_Rec"));
        dataSetPromptList = new ArrayList<>(Arrays.asList(
                "Query_Classification_V1",
                "Query_Classification_V2",
                "nl2sql_cot_V1",
                "nl2sql_cot_V2",
                "nl2sql_nest_V1",
                "nl2sql_nest_V2",
                "nl2ele_easy_V1",
                "nl2ele_easy_V2",
                "nl2sql_general_V1",
                "nl2sql_general_V2",
                "none_metric_suggested_queries_V1",
                "none_metric_suggested_queries_V2",
                "SemanticFuzzyResolver_V1",
                "SemanticFuzzyResolver_V2",
                "Autocomplete_Rec_V1",
                "Autocomplete_Rec_V2",
                "TableFilter",
                "QueryLogicForm"));
        // 补充带版本后缀的名称
        List<String> addNeedAppendQList = new ArrayList<>();
        // Copies are collected in a separate list and added after the loop, because adding to
        // needAppendQList while iterating it would throw ConcurrentModificationException.
        for (String s : needAppendQList) {
            addNeedAppendQList.add(s + "_V1");
        }
        needAppendQList.addAll(addNeedAppendQList);

        List<String> addNeedAppendSpecailFilterQ = new ArrayList<>();
        // Only the "_V1" variant is added here, so "Filter_V2" and the other "_V2" names never
        // take the special filter-word set.
        for (String s : needAppendSpecailFilterQ) {
            addNeedAppendSpecailFilterQ.add(s + "_V1");
        }
        needAppendSpecailFilterQ.addAll(addNeedAppendSpecailFilterQ);

        List<String> addNeedAppendDimensionFilterQ = new ArrayList<>();
        // Both suffixes are added here, so for example "nl2sql_cot" also yields "nl2sql_cot_V1"
        // and "nl2sql_cot_V2".
        for (String s : needAppendSqlParam) {
            addNeedAppendDimensionFilterQ.add(s + "_V1");
            addNeedAppendDimensionFilterQ.add(s + "_V2");
        }
        needAppendSqlParam.addAll(addNeedAppendDimensionFilterQ);

        List<String> addStopProcessIfErrorExecutorList = new ArrayList<>();
        // After this loop every base name in the stop list has three forms: the plain name, "_V1"
        // and "_V2".
        for (String s : stopProcessIfErrorExecutorList) {
            addStopProcessIfErrorExecutorList.add(s + "_V1");
            addStopProcessIfErrorExecutorList.add(s + "_V2");
        }
        stopProcessIfErrorExecutorList.addAll(addStopProcessIfErrorExecutorList);

    }


    // 由子类覆盖
    public String getType() {
        // The type chooses the template group in systemMessage and forms the first half of
        // getPromptName.
        return getType();
    }

    // 由子类覆盖
    public String getName() {
        // The name is the key for every name-based branch in this class, for the context keys
        // written here and for the model group lookup.
        return getName();
    }

    // 由子类覆盖
    public GPT_CLIENT getGptClient() {
        // The client returned here is the starting point in every callGpt overload. It is replaced
        // when custom or local models are configured.
        return getGptClient();
    }

    /**
     * Concatenates type and name with no separator; for example type "t" and name "Filter" give
     * "tFilter". The result is used in timing logs, in pipelineName and in the RESULT_NOT_JSON
     * output key.
     */
    protected String getPromptName() {
        return this.getType() + this.getName();
    }

    /**
     * Creates an executor whose type, name and client are fixed by the arguments. All processing
     * logic comes from this base class.
     */
    public static PromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new PromptExecutor() {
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
     * Same as OfExecutor, but the anonymous class extends PromptConditionExecutor instead of this
     * class directly.
     */
    public static PromptExecutor OfConditionExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new PromptConditionExecutor() {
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
     * The rendered prompt is also written into the context, so later steps can read the exact
     * system text that was sent.
     */
    public String systemMessage(JSONObject context) {
        String type = this.getType();
        ModelConfig modelConfig = SpringContextUtil.getBean(ModelConfig.class);
        GroundModelConfig groundModelConfig = SpringContextUtil.getBean(GroundModelConfig.class);
        String enableCustomModel = modelConfig.getEnableCustomModel();
        // When a local ground deployment is configured and custom models are not enabled,
        // templates are read from the "prompts_ground" group instead of the executor's own type.
        if ("local".equals(groundModelConfig.getGroundDeployment()) && !"true".equals(enableCustomModel)) {
            type = "prompts_ground";
        }
        // Only these six versioned nl2sql names build their prompt dynamically. The nl2ele_easy
        // versions and the unversioned names take the template path below.
        if (this.getName().equals("nl2sql_cot_V1")
                || this.getName().equals("nl2sql_cot_V2")
                || this.getName().equals("nl2sql_general_V1")
                || this.getName().equals("nl2sql_nest_V1")
                || this.getName().equals("nl2sql_general_V2")
                || this.getName().equals("nl2sql_nest_V2")) {
            // StringSubstitutor fills ${key} placeholders in the generated prompt with values from
            // the context. This includes metricData and metricDataMd, which doProcess stores
            // before the system message is built.
            String prompt = new StringSubstitutor(context).replace(getDynamicPrompt(context));
            context.put(this.getName() + "_system_input", prompt);
            return prompt;
        }

        // Any other name is resolved by the template broker from the (type, name) pair and
        // rendered against the context.
        String prompt = SpringContextUtil.getBean(TemplateLocalFileBroker.class).get(type, this.getName()).getContent(context);
        context.put(this.getName() + "_system_input", prompt);
        return prompt;
    }

    /**
     * Depends on an "llm_tag_recognition" result already being in the context. Its "tags" list
     * selects the prompt rows, and a missing list counts as no tags.
     */
    private String getDynamicPrompt(JSONObject context) {
        JSONObject LLM_TAG_RECOGNITION = context.getJSONObject("llm_tag_recognition");
        List<String> tags = (List<String>) LLM_TAG_RECOGNITION.getOrDefault("tags", new ArrayList<>());
        String productVersion = context.getOrDefault("productVersion", ProductVersionEnum.FLAGSHIP_VERSION.getCode()).toString();
        // Both version suffixes are stripped so that versions share one prompt table; for example
        // "nl2sql_general_V2" reads the "nl2sql_general" tab.
        List<PromptNode> promptNodes = SpringContextUtil.getBean(PromptCsvCache.class).getPromptRowsByTab(this.getName().replaceAll("_V1","").replaceAll("_V2",""));
        DynamicPromptEngine engine = new DynamicPromptEngine();
        return engine.generatePrompt(productVersion, new HashSet<>(tags),promptNodes);
    }

    /**
     * Defaults the reply handling to JSON, so the returned text is the part extracted between
     * braces whenever that extraction succeeds.
     */
    @Override
    public String callGpt(Map<String, Object> modelParam, String systemMessage, String userMessage, String appendQuest, Integer maxToken, String temperature, String token) {
        return this.callGpt(modelParam, systemMessage, userMessage, appendQuest, maxToken, temperature, token, GPTResultTypeEnum.JSON.getCode());
    }

    public String callGpt(Map<String, Object> modelParam, String systemMessage, String userMessage, String appendQuest, Integer maxToken, String temperature, String token, String GPTResultType) {
        //主要用于统计调用gpt的执行时间
        StopWatch stopWatch = StopWatch.createStarted();
        // Resolves the client, endpoint, key and model in order of precedence. The defaults come
        // from RhEndpointConfig; custom models override them, and a local ground deployment
        // overrides them only when custom models are off.
        RhEndpointConfig rhEndpointConfig = SpringContextUtil.getBean(RhEndpointConfig.class);
        ModelConfig modelConfig = SpringContextUtil.getBean(ModelConfig.class);
        GroundModelConfig groundModelConfig = SpringContextUtil.getBean(GroundModelConfig.class);
        GPT_CLIENT gptClient = this.getGptClient();
        String endpoint = rhEndpointConfig.getHkEndpoint();
        String apiKey = null;
        String model = rhEndpointConfig.getRhModelName();
        CloudNameConfig cloudNameConfig = SpringContextUtil.getBean(CloudNameConfig.class);
        // On the AZURE cloud entry the model name comes from the client constant instead of the
        // shared configured model name.
        if (CloudNameEnum.AZURE.getValue().equals(cloudNameConfig.getName())) {
            model = gptClient.getModel();
        }
        String enableCustomModel = modelConfig.getEnableCustomModel();
        // Custom models use the AI_PROXY client, with settings chosen per step group by
        // getModeByStep. If the endpoint, key or model is empty the method returns null, and
        // setContext then treats the null as an empty result.
        if ("true".equals(enableCustomModel)) {
            gptClient = GPT_CLIENT.STANDARD_OPENAI.AI_PROXY.GPT4;
            CustomModel customModel = PromptExecutor.getModeByStep(this.getName());
            endpoint = customModel.getServiceUrl();
            apiKey = customModel.getApiKey();
            model = customModel.getModel();
            if (StringUtils.isEmpty(endpoint) || StringUtils.isEmpty(apiKey) || StringUtils.isEmpty(model)) {
                log.error("自定义大模型参数配置缺失");
                return null;
            }
        } else if ("local".equals(groundModelConfig.getGroundDeployment())) {
            gptClient = GPT_CLIENT.DIGI.AI_PROXY.QWEN_QWQ_32B;
            endpoint = groundModelConfig.getServiceUrl();
            apiKey = groundModelConfig.getApiKey();
            model = groundModelConfig.getModel();
            if (StringUtils.isEmpty(endpoint) || StringUtils.isEmpty(apiKey) || StringUtils.isEmpty(model)) {
                log.error("私有化大模型参数配置缺失");
                return null;
            }
        }
        printGPTTokenLog(this.getName());

        // When appendQuest is present it is appended directly to the user text with no separator.
        // The call is non-streaming and the chunk callback does nothing.
        String result = gptClient.call(modelParam, systemMessage, Objects.isNull(appendQuest) ? userMessage : userMessage.concat(appendQuest), endpoint, maxToken, temperature, token, apiKey, model, false, (chunk,c) -> {
            // do nothing
        }, null);
        stopWatch.stop();
        log.info("GPT calling time: {}ms, prompt: {}", stopWatch.getTime(), this.getPromptName());
        // The client's raw output is a JSON envelope. Token usage is logged from it, and its
        // "responseBody" field is what the rest of this method works with.
        String finalResult = getFinalResultAndInputTokenLog(this.getName(), result, stopWatch.getTime());

        // For the STRING result type the body is returned as is. Otherwise only the text between
        // braces is kept, which removes any prose around the JSON object.
        String data = GptCallAssert.JSON_PARSE_FAIL_ASSERT.tryCatch(() -> {
            if (GPTResultTypeEnum.STRING.getCode().equals(GPTResultType)) {
                return finalResult;
            }
            return CommonUtil.extractDataBetweenBraces(finalResult);
        });
        String res = null;
        res = finalResult;
        // If extraction produced nothing usable, the whole response body is returned so that
        // setContext can still report what the model said.
        return StringUtils.isNotBlank(data)?data:res;
    }

    /**
     * Streaming variant. Stream mode, the chunk callback and the context are passed through to the
     * client, and the reply is always reduced to the text between braces, since there is no
     * result-type choice.
     */
    public String callGpt(Map<String, Object> modelParam, String systemMessage, String userMessage, String appendQuest, Integer maxToken, String temperature, String token,Boolean ifStream, GPT_CLIENT.StreamCallback streamCallback,JSONObject context) {
        //主要用于统计调用gpt的执行时间
        StopWatch stopWatch = StopWatch.createStarted();
        RhEndpointConfig rhEndpointConfig = SpringContextUtil.getBean(RhEndpointConfig.class);
        ModelConfig modelConfig = SpringContextUtil.getBean(ModelConfig.class);
        GroundModelConfig groundModelConfig = SpringContextUtil.getBean(GroundModelConfig.class);
        GPT_CLIENT gptClient = this.getGptClient();
        String endpoint = rhEndpointConfig.getHkEndpoint();
        String apiKey = null;
        String model = rhEndpointConfig.getRhModelName();
        CloudNameConfig cloudNameConfig = SpringContextUtil.getBean(CloudNameConfig.class);
        if (CloudNameEnum.AZURE.getValue().equals(cloudNameConfig.getName())) {
            model = gptClient.getModel();
        }
        String enableCustomModel = modelConfig.getEnableCustomModel();
        if ("true".equals(enableCustomModel)) {
            gptClient = GPT_CLIENT.STANDARD_OPENAI.AI_PROXY.GPT4;
            CustomModel customModel = PromptExecutor.getModeByStep(this.getName());
            endpoint = customModel.getServiceUrl();
            apiKey = customModel.getApiKey();
            model = customModel.getModel();
            if (StringUtils.isEmpty(endpoint) || StringUtils.isEmpty(apiKey) || StringUtils.isEmpty(model)) {
                log.error("自定义大模型参数配置缺失");
                return null;
            }
        } else if ("local".equals(groundModelConfig.getGroundDeployment())) {
            gptClient = GPT_CLIENT.DIGI.AI_PROXY.QWEN_QWQ_32B;
            endpoint = groundModelConfig.getServiceUrl();
            apiKey = groundModelConfig.getApiKey();
            model = groundModelConfig.getModel();
            if (StringUtils.isEmpty(endpoint) || StringUtils.isEmpty(apiKey) || StringUtils.isEmpty(model)) {
                log.error("私有化大模型参数配置缺失");
                return null;
            }
        }
        printGPTTokenLog(this.getName());
        String result = gptClient.call(modelParam, systemMessage, Objects.isNull(appendQuest) ? userMessage : userMessage.concat(appendQuest), endpoint, maxToken, temperature, token, apiKey, model, ifStream, streamCallback,context);
        stopWatch.stop();
        log.info("GPT calling time: {}ms, prompt: {}", stopWatch.getTime(), this.getPromptName());
        String finalResult = getFinalResultAndInputTokenLog(this.getName(), result, stopWatch.getTime());
        String data = GptCallAssert.JSON_PARSE_FAIL_ASSERT.tryCatch(() ->
                CommonUtil.extractDataBetweenBraces(finalResult)
        );
        String res = null;
        res = finalResult;
        return StringUtils.isNotBlank(data)?data:res;
    }

    /**
     * Sends a prepared message list without streaming, using a callback that does nothing and no
     * context.
     */
    public String callGpt(Map<String, Object> modelParam, List<JSONObject> messages,
                          Integer maxToken, String temperature, String token) {
        return this.callGpt(modelParam, messages, maxToken, temperature, token, false, (a, b) -> {
        },null);
    }

    /**
     * Message-list variant with the same client, endpoint and model selection as the other
     * overloads. The list goes to the client unchanged, so no question suffix is added here.
     */
    public String callGpt(Map<String, Object> modelParam, List<JSONObject> messages, Integer maxToken, String temperature, String token, Boolean stream, GPT_CLIENT.StreamCallback streamCallback,JSONObject context) {
        //主要用于统计调用gpt的执行时间
        StopWatch stopWatch = StopWatch.createStarted();
        RhEndpointConfig rhEndpointConfig = SpringContextUtil.getBean(RhEndpointConfig.class);
        ModelConfig modelConfig = SpringContextUtil.getBean(ModelConfig.class);
        GroundModelConfig groundModelConfig = SpringContextUtil.getBean(GroundModelConfig.class);
        GPT_CLIENT gptClient = this.getGptClient();
        String endpoint = rhEndpointConfig.getHkEndpoint();
        String apiKey = null;
        String model = rhEndpointConfig.getRhModelName();
        CloudNameConfig cloudNameConfig = SpringContextUtil.getBean(CloudNameConfig.class);
        if (CloudNameEnum.AZURE.getValue().equals(cloudNameConfig.getName())) {
            model = gptClient.getModel();
        }
        String enableCustomModel = modelConfig.getEnableCustomModel();
        if ("true".equals(enableCustomModel)) {
            gptClient = GPT_CLIENT.STANDARD_OPENAI.AI_PROXY.GPT4;
            CustomModel customModel = PromptExecutor.getModeByStep(this.getName());
            endpoint = customModel.getServiceUrl();
            apiKey = customModel.getApiKey();
            model = customModel.getModel();
            if (StringUtils.isEmpty(endpoint) || StringUtils.isEmpty(apiKey) || StringUtils.isEmpty(model)) {
                log.error("自定义大模型参数配置缺失");
                return null;
            }
        } else if ("local".equals(groundModelConfig.getGroundDeployment())) {
            gptClient = GPT_CLIENT.DIGI.AI_PROXY.QWEN_QWQ_32B;
            endpoint = groundModelConfig.getServiceUrl();
            apiKey = groundModelConfig.getApiKey();
            model = groundModelConfig.getModel();
            if (StringUtils.isEmpty(endpoint) || StringUtils.isEmpty(apiKey) || StringUtils.isEmpty(model)) {
                log.error("私有化大模型参数配置缺失");
                return null;
            }
        }
        printGPTTokenLog(this.getName());

        String result = gptClient.call(modelParam, messages, endpoint, maxToken, temperature, token, apiKey, model, stream, streamCallback,context);
        stopWatch.stop();
        log.info("GPT calling time: {}ms, prompt: {}", stopWatch.getTime(), this.getPromptName());
        String finalResult = getFinalResultAndInputTokenLog(this.getName(), result, stopWatch.getTime());

        String data = GptCallAssert.JSON_PARSE_FAIL_ASSERT.tryCatch(() ->
                CommonUtil.extractDataBetweenBraces(finalResult)
        );
        String res = null;
        res = finalResult;
        return StringUtils.isNotBlank(data)?data:res;
    }

    /**
     * Maps a step name to its custom model settings. The name's prefix chooses a group, the group
     * chooses a configured model name, and that name is looked up in the custom model
     * configuration.
     */
    public static CustomModel getModeByStep(String name) {
        ModelConfig modelConfig = SpringContextUtil.getBean(ModelConfig.class);
        String modelKey = "default-model-name";
        // HashMap iteration order is unspecified. The break ends only the scan of the current
        // group's list, and the given prefix lists do not overlap across groups; for example
        // "Query_Rec_with_metric" lands in "recommended-summary".
        for (Map.Entry<String, List<String>> modeMap : model_mapping_map.entrySet()) {
            List<String> steps = modeMap.getValue();
            for (String step : steps) {
                if (name.startsWith(step)) {
                    modelKey = modeMap.getKey();
                    break;
                }
            }
        }
        String modelName = "";
        if ("default-model-name".equals(modelKey)) {
            modelName = modelConfig.getModelMapping().getDefaultModelName();
        } else if ("semantic-analysis".equals(modelKey)) {
            modelName = modelConfig.getModelMapping().getSemanticAnalysis();
        } else if ("dataset-search".equals(modelKey)) {
            modelName = modelConfig.getModelMapping().getDatasetSearch();
        } else if ("recommended-summary".equals(modelKey)) {
            modelName = modelConfig.getModelMapping().getRecommendedSummary();
        }
        return modelConfig.getCustomModelConfig().get(modelName);
    }

    /**
     * <pre>
     *     1. 如果成功, 存储到context
     *     2. 如果失败, 直接返回失败结果
     *     3. 如果是异常, 直接返回异常结果
     * </pre>
     */
    protected Output setContext(final String gptResult, final JSONObject context) {
        // Reuses the context's existing log list when there is one; otherwise a new list is
        // created. A new list is not put back into the context: it reaches later steps only
        // through the "logCheckDtos" entry of the returned Output.
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
        String input = "";
        // The step label is the literal "prompts" followed by the name; for example "Filter"
        // becomes "promptsFilter".
        String step = "prompts" + this.getName();
        String resultTitle = "";
        // Chooses the input text and title recorded in the log entry for each step. Names not
        // listed here keep an empty input and title.
        if ("Multi_dialogue".equals(this.getName())) {
            input = context.getString("multi_question");
            resultTitle = "LLM解析多轮问句组装";
        } else if ("Metric_with_app".equals(this.getName())) {
            input = JSONObject.toJSONString(context.getOrDefault("no_metric_gpt_param", new java.lang.Object()));
            resultTitle = "LLM解析指标兜底";
        } else if (this.getName().startsWith("nl2ele_easy")
                || this.getName().startsWith("nl2sql_general")
                || this.getName().startsWith("nl2sql_nest")) {
            input = context.getString("metricData");
            resultTitle = "根据当前语句产生执行计划";
        } else if (this.getName().startsWith("Query_Classification")) {
            resultTitle = "对当前语句意图识别";
            input = context.getString("metricData");
        } else if ("SortAndLimit".equals(this.getName())) {
            resultTitle = "LLM解析排序分页";
            // The "explain:" marker is removed so that the log shows the plain question.
            input = context.getObject("question", Question.class).getMessage().replace("explain:", "");
        } else if ("Filter".equals(this.getName())) {
            JSONObject inputJson = new JSONObject();
            List<JSONObject> schemaList = (List<JSONObject>) ((JSONObject) context.getOrDefault("schemas", new JSONObject())).getOrDefault("Schemas", new ArrayList<>());
            inputJson.put("schemas", schemaList);
            inputJson.put("question", context.getObject("question", Question.class).getMessage().replace("explain:", ""));
            input = inputJson.toJSONString();
            resultTitle = "LLM解析过滤条件";
        } else if ("Dimension".equals(this.getName())) {
            JSONObject inputJson = new JSONObject();
            List<JSONObject> dimensions = (List<JSONObject>) context.getOrDefault("dimensions", new ArrayList<>());
            inputJson.put("dimensions", dimensions);
            inputJson.put("question", context.getObject("question", Question.class).getMessage().replace("explain:", ""));
            input = inputJson.toJSONString();
            resultTitle = "LLM解析维度";
        } else if ("AnalysisPlanning".equals(this.getName())) {
            resultTitle = "LLM解析模板";
            input = context.getObject("question", Question.class).getMessage().replace("explain:", "");
        }

        // Copies are made because the lambdas below can only capture effectively final locals.
        String finalInput = input;
        String finalStep = step;
        LogCheckDto logCheckDto = new LogCheckDto();

        // 场景类执行器在场景与指标混合时，错误码改为警告
        boolean changeErrorCodeFlag = Constants.SCENE_CALL_GPT_NAME_LIST.contains(this.getName())
                && context.containsKey("scelect_scene_metric_mix");

        String finalResultTitle = resultTitle;
        return GptCallAssert.JSON_PARSE_FAIL_ASSERT.tryCatch(() -> {
            // An empty or null reply is logged with error code "2" but does not return here.
            // Control continues to the name-specific checks and the final parse below.
            if (StringUtils.isEmpty(gptResult)) {
                // 调用gpt成功, 但是返回字符串为空
                context.put("RHErrorLog", this.getName() + "RH解析结果为空");
                logCheckDto.buildParams(finalStep, (changeErrorCodeFlag ? LogUtils.WARING : RhErrorEnum.getErrorCode(this.getName(), "2")), finalInput, finalResultTitle + "无结果，返回字符串为空", "请联系系统管理员");

            } else if (gptResult.startsWith("error:gpt调用失败")) {
                // 调用gpt失败
                logCheckDto.buildParams(finalStep, (changeErrorCodeFlag ? LogUtils.WARING : RhErrorEnum.getErrorCode(this.getName(), "3")), finalInput, finalResultTitle + "超时，可能是RH服务不可用或LLM执行时间超过了系统预设的等待时间，例如默认的1分钟", "请等待1分钟再重试，如果问题仍然存在，请联系系统管理员检查RH服务");
                context.put("RHErrorLog", this.getName() + "RH异常或超时");
            } else {
                // A parse failure here skips the rest of this block and goes to the failure
                // handler with the exception.
                JSONObject jsonObject = JSONObject.parseObject(gptResult);

                // An "originalResult" key marks a reply that carries an error from the model
                // service. The reply text is taken from its "msg" field, or from the localized
                // system-error message when "msg" is empty.
                if (jsonObject.containsKey("originalResult")) {
                    // 调用gpt成功, 并且返回字符串不为空, 但是返回内容包含RH异常内容

                    /*
                        可能 msg 包含RH提示
                     */
                    String msg = jsonObject.getString("msg");

                    MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
                    String locale = context.getObject("question", Question.class).getLocale();
                    String error = messageUtils.getMessageByLangName("message.scrumbi.rh.or.es.sys.error",locale);

                    String reply = StringUtils.isNotEmpty(msg) ? msg : error;
                    context.put("RHErrorLog", this.getName() + "RH异常 异常原因：" + reply);
                    // Only steps in the stop list finish the pipeline here. For any other step the
                    // error is recorded in RHErrorLog and the reply is still passed on as a
                    // success.
                    if (stopProcessIfErrorExecutorList.contains(this.getName())) {
                        logCheckDto.setCode("U.SCRUMBI.901.0128");
                        logCheckDto.setResult("大模型访问异常，异常原因:" + reply);
                        logCheckDto.setSuggestion("1.请请稍后重试，\n2.重试无果后联系平台技术支持人员。");
                        logCheckDtos.add(logCheckDto);
                        return Output.finish("error", error).keep("success", false).keep("reply", "message.scrumbi.rh.or.es.sys.error").keep("logCheckDtos", logCheckDtos);
                    }
                }
                // A reply that parsed is logged as success with the raw reply as its result.
                logCheckDto.buildParams(finalStep, LogUtils.SUCCESS, finalInput, gptResult, "");
                // code 非 0 时记录返回的 reply
                if (StringUtils.isNotEmpty(jsonObject.getString("code")) && (!"0".equals(jsonObject.getString("code")))) {
                    String reply = jsonObject.getString("reply");
                    if (StringUtils.isNotBlank(reply) && (!reply.startsWith("对不起，我"))) {
                        context.put("RHErrorLog", "RH异常 异常原因：" + reply);
                    }
                }

            }
            // An intent_code of "0" means no template matched. The pipeline continues with the
            // OTHER intent and a localized reply that lists the template names and the target
            // name. This path returns before the log entry is added.
            if ("AnalysisPlanning".equals(this.getName())) {
                if ("0".equals(JSONObject.parseObject(gptResult).getString("intent_code"))) {
                    Output keep = Output.through(PipelineFactory.PipelineKey.INTENT_CODE.getKey(), IntentType.OTHER.getCode())
                            .keep("error", "未解析到模板")
                            .keep("success", false);
                    List<String> templateNames = context.getJSONArray("templates").stream().map(t -> ((JSONObject) t).getString("templateName")).collect(Collectors.toList());
                    MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
                    String locale = context.getObject("question", Question.class).getLocale();
                    String targetName = getTargetName(context);
                    String param = StringUtil.formatListToBrackets(templateNames, locale);
                    String reply =  messageUtils.getMessageByLangNameWithFormat("message.scrumbi.template.error", locale, targetName, param);
                    keep.keep("tempLateReply", reply);
                    return keep;
                }
            }


            // An empty application index or an empty matched-metric list means no metric matched.
            // The step logs code U.SCRUMBI.901.0111, looks up similar metrics to build suggested
            // sentences, and lets the pipeline continue with success set to false.
            if ("Metric_with_app".equals(this.getName())) {
                String appIndex = JSONObject.parseObject(gptResult).getString("selected_application_index");
                JSONArray jsonArray = JSONObject.parseObject(gptResult).getJSONArray("matched_metrics");
                if (StringUtils.isEmpty(appIndex) || CollectionUtils.isEmpty(jsonArray)) {
                    logCheckDto.setCode("U.SCRUMBI.901.0111");
                    logCheckDto.setResult("LLM未匹配到合适的指标，可能是因为\n1.句子中提到的指标未配置，\n2.配置了指标但描述不明确，\n3.配置了指标但未发版（切版）\n4.同义词配错");
                    logCheckDto.setSuggestion("1.打开指标和同义词的配置页面。\n2.确认所需指标是否已配置，指标信息是否完整。\n3.检查指标的同义词是否已设置，确保其准确性。\n4.执行发版或切版操作，若不解决，联系平台技术支持人员。");
                    logCheckDtos.add(logCheckDto);
                    MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
                    String locale = context.getObject("question", Question.class).getLocale();
                    String error = messageUtils.getMessageByLangName("message.scrumbi.no.metric",locale);
                    String originFinallyQuestion = context.getObject("question", Question.class).getOriginFinallyQuestion();
                    if (org.apache.commons.lang.StringUtils.isEmpty(originFinallyQuestion)) {
                        originFinallyQuestion = context.getObject("question", Question.class).getMessage();
                    }
                    // Stored before the retrieval, which receives the whole context. The original
                    // final question is used when set; otherwise the current message is used.
                    context.put("origin_finally_question", originFinallyQuestion);
                    // Reads the search-response shape hits.hits[]._source. A null retrieval result
                    // gives an empty list, so the suggestion text is built from no metrics.
                    List<JSONObject> metricList = Optional.ofNullable(Retrieve.METRIC_ALIKE.retrieve(context))
                            .map(temps -> temps.getJSONObject("hits")
                                    .getJSONArray("hits")
                                    .stream()
                                    .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                                    .collect(Collectors.toList()))
                            .orElse(Lists.newArrayList());
                    return Output.through("error", error)
                            .keep("success", false)
                            .keep("need_sentences_4_without_metric", true)
                            .keep("sentences_param_4_without_metric", StringUtil.buildSentencesParamNoneMetric(metricList,locale))
                            .keep("reply", "message.scrumbi.no.metric.4.sentence")
                            .keep("logCheckDtos", logCheckDtos);
                }
            }
            // The variant without an application finishes the pipeline at once when no metric was
            // selected, and offers no suggestions.
            if ("Metric_without_app".equals(this.getName())) {
                JSONArray jsonArray = JSONObject.parseObject(gptResult).getJSONArray("selected_metrics");
                if (CollectionUtils.isEmpty(jsonArray)) {
                    MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
                    String locale = context.getObject("question", Question.class).getLocale();
                    String error = messageUtils.getMessageByLangName("message.scrumbi.no.metric",locale);
                    return Output.finish("error", error)
                            .keep("success", false)
                            .keep("reply", "message.scrumbi.no.metric.4.sentence");
                }
            }
            logCheckDtos.add(logCheckDto);
            // On success the parsed reply is stored under the step's own name.
            // Feature.OrderedField keeps the keys in the order the model produced them.
            return Output.through(this.getName(), JSONObject.parseObject(gptResult, Feature.OrderedField))
                    .keep("success", true)
                    .keep("logCheckDtos", logCheckDtos);
        }, e -> {
            log.error("gpt执行异常：{}", e.toString());
            StringBuilder result = new StringBuilder();
            result = result.append(finalResultTitle)
                    .append("出错，输出结果不是合法的JSON字符串,可能是LLM输出结果超长导致被截断,失败原因:")
                    .append("【")
                    .append(e.getMessage())
                    .append("】");
            logCheckDto.buildParams(finalStep, (changeErrorCodeFlag ? LogUtils.WARING : RhErrorEnum.getErrorCode(this.getName(), "1")), finalInput, result.toString(), "请联系系统管理员检查输出日志");
            // An "error:" prefix comes either from the failed call in doProcess or from the
            // service's failure marker. The step is then treated as failed, not as a reply that
            // merely needs reformatting.
            if (gptResult.startsWith("error:")) {
                // AnalysisPlanning falls back to the OTHER intent with a template-list reply, so
                // the pipeline continues instead of stopping.
                if ("AnalysisPlanning".equals(this.getName())) {
                    Output keep = Output.through(PipelineFactory.PipelineKey.INTENT_CODE.getKey(), IntentType.OTHER.getCode())
                            .keep("error", e.getMessage())
                            .keep("success", false);
                    List<String> templateNames = context.getJSONArray("templates").stream().map(t -> ((JSONObject) t).getString("templateName")).collect(Collectors.toList());
                    logCheckDtos.add(logCheckDto);
                    MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
                    String locale = context.getObject("question", Question.class).getLocale();
                    String param = StringUtil.formatListToBrackets(templateNames, locale);
                    String reply =  messageUtils.getMessageByLangNameWithFormat("message.scrumbi.template.error", locale, getTargetName(context), param);
                    keep.keep("tempLateReply", reply)
                            .keep("logCheckDtos", logCheckDtos);
                    return keep;
                }
                // Both metric steps finish the pipeline with the system-error reply key.
                if ("Metric_with_app".equals(this.getName())
                        || "Metric_without_app".equals(this.getName())) {
                    logCheckDtos.add(logCheckDto);
                    return Output.finish("error", "message.scrumbi.rh.error")
                            .keep("success", false)
                            .keep("reply", "message.scrumbi.rh.or.es.sys.error")
                            .keep("logCheckDtos", logCheckDtos);
                }
                // An empty Output lets the pipeline continue, so a failed autocomplete step does
                // not end the request.
                if ("Autocomplete_Rec".equals(this.getName())) {
                    logCheckDtos.add(logCheckDto);
                    return Output.through();
                }
                logCheckDtos.add(logCheckDto);
                // Any other failed step finishes the pipeline with the ERROR intent.
                return Output.finish(PipelineFactory.PipelineKey.INTENT_CODE.getKey(),IntentType.ERROR.getCode())
                        .keep("error", e.getMessage())
                        .keep("success", false)
                        .keep("logCheckDtos", logCheckDtos)
                        .keep("reply", "message.scrumbi.rh.or.es.sys.error");
            }

            // Here the model answered but not with valid JSON. The raw text is passed on under the
            // RESULT_NOT_JSON key, and the pipeline continues except for the metric steps below.
            Output keep = Output.through(RESULT_NOT_JSON + this.getPromptName(), gptResult);
            if ("AnalysisPlanning".equals(this.getName())) {
                List<String> templateNames = context.getJSONArray("templates").stream().map(t -> ((JSONObject) t).getString("templateName")).collect(Collectors.toList());
                MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
                String locale = context.getObject("question", Question.class).getLocale();
                String param = StringUtil.formatListToBrackets(templateNames, locale);
                String reply =  messageUtils.getMessageByLangNameWithFormat("message.scrumbi.template.error", locale, getTargetName(context), param);
                keep.keep("tempLateReply", reply);
            }
            if ("Metric_with_app".equals(this.getName())
                    || "Metric_without_app".equals(this.getName())) {
                logCheckDtos.add(logCheckDto);
                MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
                String locale = context.getObject("question", Question.class).getLocale();
                String error = messageUtils.getMessageByLangName("message.scrumbi.no.metric",locale);
                return Output.finish("error", error)
                        .keep("success", false)
                        .keep("reply", "message.scrumbi.rh.or.es.sys.error")
                        .keep("logCheckDtos", logCheckDtos);
            }
            logCheckDtos.add(logCheckDto);
            return keep.keep("logCheckDtos", logCheckDtos);
        });

    }
    
    /**
     * Returns the datasourceName of the target whose datasourceId equals the context's
     * datasourceId. With targets present but no match, the datasourceId itself is returned, and
     * without targets the result is "". Example: datasourceId "7" and a target {datasourceId "7",
     * datasourceName "Sales"} give "Sales".
     */
    public String getTargetName(JSONObject context){
        String targetName = Optional.ofNullable(context.getObject("targets", List.class)).map(targets -> {
            for (Object t : targets) {
                JSONObject jsonObject = (JSONObject) t;
                if (org.apache.commons.lang.StringUtils.isNotEmpty(context.getString("datasourceId")) && context.getString("datasourceId").equals(jsonObject.getString("datasourceId"))) {
                    return jsonObject.getString("datasourceName");
                }
            }
            return context.getString("datasourceId");
        }).orElse("");
        return targetName;
    }

    @Override
    public Output doProcess(JSONObject context) {
        // The question object must be in the context, because its message, token and locale are
        // read from it throughout this method.
        Question question = context.getObject(PipelineFactory.PipelineKey.QUESTION.getKey(), Question.class);

        // All three texts are computed before the mock check and before metricData is stored, so
        // getAppendQ builds its metric sections from the context directly.
        String finalAppendQ = getAppendQ(context, this.getName());
        String finalCheckTimeMatch = getCheckTimeMatch(question.getSimpleMessage(), this.getName());
        String finalQuestionMsg = getQuestionMsg(context, this.getName());
        // 判断问题是否是全量指定问题，如果是则直接返回指定结果
        if (MockGptQuestion.allQuestion().contains(question.getMessage())) {
            try {
                List<String> mock = Optional.ofNullable(Retrieve.MOCK.retrieveSentence("mock"))
                        .map(temps -> temps.getJSONObject("hits")
                                .getJSONArray("hits")
                                .stream()
                                .map(hit -> ((JSONObject) hit)
                                        .getJSONObject("_source")
                                        .getString("mock"))
                                .collect(Collectors.toList()))
                        .orElse(null);
                if (CollectionUtils.isNotEmpty(mock) && mock.contains("1")) {
                    String responseBody = MockGptQuestion.getResultByQuestionAndType(question.getMessage(), this.getName());
                    return setContext(CommonUtil.extractDataBetweenBraces(JSONObject.parseObject(responseBody).getString("data")), context);
                }
            } catch (Exception e) {
                log.error("mock失败");
            }
        }

        // These values are stored before the model call, whose lambda builds the system message,
        // so template rendering and substitution can read metricData, metricDataMd and
        // questionRegion from the context.
        if (needAppendSqlParam.contains(this.getName())) {
            context.put("metricData", getMetricData(context));
            context.put("metricDataMd", getMetricDataMd(context));
            context.put("questionRegion", getQuestionRegion(context));
        }
        // For SortAndLimit the user text is the question with configured time phrases removed. The
        // token limit is fixed at 4096, the temperature comes from the context, and a thrown
        // exception becomes an "error:" string that setContext handles.
        String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(
                () -> this.callGpt(null,
                        this.systemMessage(context),
                        StringUtils.isNotBlank(finalCheckTimeMatch) ? finalCheckTimeMatch : finalQuestionMsg,
                        finalAppendQ,
                        4096,
                        context.getString("temperature"),
                        question.getToken()),
                (e) -> "error:" + e.getMessage());
        Output output = setContext(gptResult, context);

        return output;
    }

    /**
     * Used only for SortAndLimit; other names get null, which makes doProcess fall back to the
     * normal question text. Each configured entry is applied as a regular expression and removed;
     * for example an entry "today" turns "sales today" into "sales ".
     */
    public static String getCheckTimeMatch(String msg, String name) {
        String checkTimeMatch = null;
        if ("SortAndLimit".equals(name)) {
            TimeCheckMatch timeCheckMatch = SpringContextUtil.getBean("timeCheckMatch", TimeCheckMatch.class);
            List<String> strings = Optional.ofNullable(timeCheckMatch.getTimeCheckList()).orElse(new ArrayList<>());
            checkTimeMatch = msg;
            for (int i = 0; i < strings.size(); i++) {
                checkTimeMatch = checkTimeMatch.replaceAll(strings.get(i), "");
            }
        }
        return checkTimeMatch;
    }

    /**
     * Builds the text appended to the user message. The pieces are concatenated in the order of
     * the checks below, and each piece is added only for the names it applies to; null means
     * nothing is appended.
     */
    public static String getAppendQ(JSONObject context, String name) {
        // SemanticFuzzyResolver names read separate word sets, keyed for the schema check, instead
        // of the general filter-word sets.
        String appendKey = name.startsWith("SemanticFuzzyResolver") ? "appendFilterWords4SchemasCheck" : "appendFilterQ";
        String appendSpecailKey = name.startsWith("SemanticFuzzyResolver") ? "appendSpecailFilterWords4SchemasCheck" : "appendSpecailFilterQ";
        // Only names in needAppendSpecailFilterQ use the special set. A missing set is treated as
        // empty.
        Set<String> appendFilterQ = needAppendSpecailFilterQ.contains(name)
                ? Optional.ofNullable(context.getObject(appendSpecailKey, Set.class)).orElse(new HashSet<>())
                : Optional.ofNullable(context.getObject(appendKey, Set.class)).orElse(new HashSet<>());
        Set<String> appendAnalysisQ = Optional.ofNullable(context.getObject("appedAnalysisWords", Set.class)).orElse(new HashSet<>());

        // For AnalysisPlanning the filter words are first merged into the analysis words, and then
        // the simplified-Chinese form of every analysis word is added to the filter words that are
        // joined below.
        if ("AnalysisPlanning".equals(name) && CollectionUtils.isNotEmpty(appendAnalysisQ)) {
            appendAnalysisQ.addAll(appendFilterQ);
            appendAnalysisQ.forEach(str -> appendFilterQ.add(ZhConverterUtil.toSimple(str)));
        }
        String appendQ = null;

        // Words are joined inside one pair of parentheses; for example {"a","b"} gives "(a,b)".
        // The order follows set iteration, so it is not guaranteed.
        if (CollectionUtils.isNotEmpty(appendFilterQ) && needAppendQList.contains(name)) {
            appendQ = new StringBuilder("(").append(StringUtils.join(appendFilterQ, ",")).append(")").toString();
        }
        // Dimension converts the filter text to simplified Chinese and then appends the dimension
        // synonym text in its own parentheses.
        if ("Dimension".equals(name)) {
            appendQ = ZhConverterUtil.toSimple(appendQ);
            String synonymToStandardName4Dimension = buildDimensionSynonym(context);
            if (StringUtils.isNotEmpty(synonymToStandardName4Dimension)) {
                appendQ = (StringUtils.isEmpty(appendQ) ? "" : appendQ) + "(" + synonymToStandardName4Dimension + ")";
            }
        }
        // Matched by prefix, so versioned names also receive the supplied background-knowledge
        // text.
        if (prefixContains(needAppendNounknowledgesList, name) && context.containsKey("nounknowledgesAppend")) {
            appendQ = Objects.isNull(appendQ) ? "(" + context.getString("nounknowledgesAppend") + ")" : appendQ + "(" + context.getString("nounknowledgesAppend") + ")";
        }
        List<JSONObject> personalKnowledges = (List<JSONObject>) context.getOrDefault("personalKnowledges", new ArrayList<>());
        // When nothing has been appended yet, the kgContent values are joined directly. When there
        // is earlier text, the separate "personalKnowledgesAppend" value is appended instead.
        if (CollectionUtils.isNotEmpty(personalKnowledges)) {
            List<String> kgContents = personalKnowledges.stream().map(personalKnowledge -> personalKnowledge.getString("kgContent")).collect(Collectors.toList());
            appendQ = Objects.isNull(appendQ) ? "(" + String.join(",", kgContents) + ")" : appendQ + "(" + context.getString("personalKnowledgesAppend") + ")";
        }
        // Adds metric synonyms and then dimension synonyms, each in its own parentheses and each
        // only when not empty.
        if (needAppendSqlParam.contains(name)) {
            String synonymToStandardName = buildSqlParamsV2(context);
            if (StringUtils.isNotEmpty(synonymToStandardName)) {
                appendQ = (StringUtils.isEmpty(appendQ) ? "" : appendQ) + "(" + synonymToStandardName + ")";
            }
            String synonymToStandardName4Dimension = buildDimensionSynonym(context);
            if (StringUtils.isNotEmpty(synonymToStandardName4Dimension)) {
                appendQ = (StringUtils.isEmpty(appendQ) ? "" : appendQ) + "(" + synonymToStandardName4Dimension + ")";
            }
            // Plan-based SQL steps get "cot_sql" when an earlier step produced it. Otherwise they
            // get a section with the language type and one line per "sqlExplain" entry.
            if (name.startsWith("nl2ele_easy")
                    || name.startsWith("nl2sql_general")
                    || name.startsWith("nl2sql_nest")) {
                if (context.containsKey("cot_sql")) {
                    appendQ = Objects.isNull(appendQ) ? context.getString("cot_sql") : appendQ + context.getString("cot_sql");
                } else  {
                    JSONArray sqlExplain = context.getJSONArray("sqlExplain");
                    String languageType = context.getString("languageType");
                    StringBuilder cotAppendQ = new StringBuilder();
                    cotAppendQ.append("\n" + "- 用户语言别：" + languageType + "\n" + "- 执行计划：");
                    if (CollectionUtils.isNotEmpty(sqlExplain)) {
                        for (Object s : sqlExplain) {
                            cotAppendQ.append("\n" + s);
                        }
                    }
                    appendQ = Objects.isNull(appendQ) ? cotAppendQ.toString() : appendQ + cotAppendQ.toString();
                }
            }
        }

        // The versioned generation steps also get the full metric JSON from getMetricData, wrapped
        // in start and end markers so that the data block stands apart from the question.
        if (name.equals("nl2ele_easy_V1")
                || name.equals("nl2sql_general_V1")
                || name.equals("nl2sql_nest_V1")
                || name.equals("nl2ele_easy_V2")
                || name.equals("nl2sql_general_V2")
                || name.equals("nl2sql_nest_V2")) {
            // The "%s" receives the metric data built from context by getMetricData.
            String template = "\n\n### 真实数据源 start ###\n\n%s\n\n### 真实数据源 end ###";
            String metricData = String.format(template, getMetricData(context));
            appendQ = Objects.isNull(appendQ) ? metricData : appendQ + metricData;
        }

        // TableFilter gets the matched table description and the field list. Missing values render
        // as empty sections instead of the text "null".
        if("TableFilter".equals(name)){
            String template="\n\n数据库表结构信息：\n%s\n\n字段列表信息：\n%s";
            String dataSetsAndFieldsMd = String.format(template,context.getOrDefault("matched_tables_md",""),context.getOrDefault("field_list_info",""));
            appendQ = Objects.isNull(appendQ) ? dataSetsAndFieldsMd : appendQ + dataSetsAndFieldsMd;
        }

        // SemanticFuzzyResolver gets the metric data as a markdown table, which is a different
        // format from the JSON block the generation steps receive.
        if (name.startsWith("SemanticFuzzyResolver")) {
            String template = "\n\n<数据表集合>如下：\n%s";
            String metricDataMd = String.format(template, getMetricDataMd(context));
            appendQ =Objects.isNull(appendQ) ? metricDataMd : appendQ + metricDataMd;
        }

        return appendQ;
    }

    /**
     * Starts from the question message with every backslash removed; the regular expression "\\\\"
     * matches one literal backslash. Only the name-specific branches below change it further.
     */
    public static String getQuestionMsg(JSONObject context, String name) {
        Question question = context.getObject(PipelineFactory.PipelineKey.QUESTION.getKey(), Question.class);
        String questionMsg = question.getMessage().replaceAll("\\\\", "");
        if ("AnalysisPlanning".equals(name)) {
            HashMap<String, JSONObject> targetsAndSynonyms = context.getObject("targetsAndSynonyms", HashMap.class);
            if (!Objects.isNull(targetsAndSynonyms)) {
                List<JSONObject> targets = (List<JSONObject>) context.getOrDefault("targets", new ArrayList<>());
                JSONObject jsonObject = null;
                if (CollectionUtils.isNotEmpty(targets)) {
                    // Only the first target's synonyms are consulted, looked up by its
                    // datasourceName.
                    jsonObject = targetsAndSynonyms.get(targets.get(0).getString("datasourceName"));
                }
                if (!Objects.isNull(jsonObject) && StringUtils.isNotEmpty(jsonObject.getString("synonyms"))) {
                    List<String> synonyms = jsonObject.getObject("synonyms", List.class);
                    // The longest synonym found in the question is replaced by the standard name.
                    // On equal length the later synonym in the list wins; for example with
                    // synonyms ["sale","sales"] and question "sales by month", "sales" is
                    // replaced.
                    String synonym = synonyms.stream().filter(questionMsg::contains).reduce((x, y) -> x.length() > y.length() ? x : y).orElse("");
                    questionMsg = StringUtils.isNotEmpty(synonym) ? questionMsg.replace(synonym, jsonObject.getString("standard_name")) : questionMsg;
                }
            }
            questionMsg = ZhConverterUtil.toSimple(questionMsg);
        }
        // 多轮对话使用组装后的问句
        if ("Multi_dialogue".equals(name)) {
            // Multi-turn dialogue uses the merged question built earlier instead of the current
            // message.
            questionMsg = context.getString("multi_question");
        }
        if ("Dimension".equals(name)) {
            questionMsg = ZhConverterUtil.toSimple(questionMsg);
        }

        return questionMsg;
    }

    /**
     * True when the name starts with any entry; for example "nl2sql_cot_V2" matches "nl2sql_cot".
     * An empty list gives false.
     */
    public static Boolean prefixContains(List<String> needAppendNounknowledgesList, String name) {
        for (String s : needAppendNounknowledgesList) {
            if (name.startsWith(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Older synonym builder, used only when the "synonym.old.switch" property is true. It reads
     * synonyms from "metricsAndSynonyms" by metric name and, as a side effect, writes the
     * field-schema JSON into the context's "metricData".
     */
    private static String buildSqlParams(JSONObject context) {
        StringBuilder synonymToStandardName = new StringBuilder("指标信息：");
        String questionMsg = context.getObject(PipelineFactory.PipelineKey.QUESTION.getKey(), Question.class).getMessage().replaceAll("\\\\", "");
        List<JSONObject> metrics;
        if (context.containsKey("scelect_dataSet")) {
            metrics = (List<JSONObject>) context.getOrDefault("final_dataSet", new ArrayList<>());
        } else {
            metrics = (List<JSONObject>) context.getOrDefault("final_metric", new ArrayList<>());
        }
        HashMap<String, JSONObject> metricsAndSynonyms = context.getObject("metricsAndSynonyms", HashMap.class);
        if (!Objects.isNull(metricsAndSynonyms)) {
            for (JSONObject metric : metrics) {
                String metricName = metric.getString("metricName");
                // 依次尝试原名、简体、繁体
                String metricNameCN = metricName;
                String metricNameTW = metricName;
                // The lookup tries the raw metric name first. Only if that fails is the name
                // converted through TranslateService, and the simplified and then the traditional
                // form are tried.
                JSONObject jsonObject = metricsAndSynonyms.get(metricName);
                if (Objects.isNull(jsonObject)) {
                    TranslateService bean = SpringContextUtil.getBean(TranslateService.class);
                    JSONObject cnAndTw = bean.cnAndTw(metricName);
                    metricNameCN = cnAndTw.getString("zh_CN");
                    metricNameTW = cnAndTw.getString("zh_TW");
                }
                if (Objects.isNull(jsonObject)) {
                    jsonObject = metricsAndSynonyms.get(metricNameCN);
                }
                if (Objects.isNull(jsonObject)) {
                    jsonObject = metricsAndSynonyms.get(metricNameTW);
                }

                if (!Objects.isNull(jsonObject) && StringUtils.isNotEmpty(jsonObject.getString("synonyms"))) {
                    List<String> synonyms = jsonObject.getObject("synonyms", List.class);
                    // As in getQuestionMsg, the longest synonym found in the question wins, and
                    // each match becomes one 「synonym」是指「standard name」 clause.
                    String synonym = synonyms.stream().filter(questionMsg::contains).reduce((x, y) -> x.length() > y.length() ? x : y).orElse("");
                    if (StringUtils.isNotEmpty(synonym)) {
                        synonymToStandardName.append("「").append(synonym).append("」是指「").append(jsonObject.getString("standard_name")).append("」,");
                    }
                }
            }
        }

        // The trailing comma is removed, and a result holding only the header becomes "", so
        // callers append nothing.
        String synonymToStandardNameStr = synonymToStandardName.toString();
        if (synonymToStandardNameStr.endsWith(",")) {
            synonymToStandardNameStr = synonymToStandardNameStr.substring(0, synonymToStandardNameStr.length() - 1);
        }
        if ("指标信息：".equals(synonymToStandardNameStr)) {
            synonymToStandardNameStr = "";
        }

        List<JSONObject> params = metrics.stream().map(metric -> {
            JSONObject param = new JSONObject();
            param.put("metricId", metric.getString("metricId"));
            String nameKey = context.containsKey("scelect_dataSet") ? "datasetName" : "metricName";
            param.put("metricName", metric.getString(nameKey));
            param.put("businessType", metric.getString("businessType"));
            JSONArray fieldSchemas = (JSONArray) metric.getOrDefault("fieldSchema", new JSONArray());
            JSONArray fieldSchemaParams = new JSONArray();
            for (Object obj : fieldSchemas) {
                JSONObject fieldSchema = (JSONObject) obj;
                JSONObject fieldSchemaParam = new JSONObject();
                if (StringUtils.isNotEmpty(fieldSchema.getString("defaultDate")) && !"null".equals(fieldSchema.getString("defaultDate"))) {
                    fieldSchemaParam.put("defaultDate", fieldSchema.getString("defaultDate"));
                }
                fieldSchemaParam.put("dataType", fieldSchema.getString("dataType"));
                fieldSchemaParam.put("name", fieldSchema.getString("name"));
                if (StringUtils.isNotEmpty(fieldSchema.getString("description"))) {
                    fieldSchemaParam.put("description", fieldSchema.getString("description"));
                }
                fieldSchemaParam.put("title", fieldSchema.getString("title"));
                if (CollectionUtils.isNotEmpty(fieldSchema.getJSONArray("enums"))) {
                    JSONArray enums = fieldSchema.getJSONArray("enums");
                    JSONArray enumsArray = new JSONArray();
                    for (Object enumObj : enums) {
                        if (!Objects.isNull(enumObj)) {
                            JSONObject enumJsonObject = new JSONObject();
                            enumJsonObject.put("description", ((JSONObject) enumObj).getString("description"));
                            enumJsonObject.put("value", ((JSONObject) enumObj).getString("value"));
                            enumsArray.add(enumJsonObject);
                        }
                    }
                    fieldSchemaParam.put("enums", enumsArray);
                }
                fieldSchemaParams.add(fieldSchemaParam);
            }
            param.put("fieldSchema", fieldSchemaParams);
            return param;
        }).collect(Collectors.toList());
        // Called through doProcess, this value is replaced soon after, because doProcess stores
        // getMetricData's output under the same key after building the suffix.
        context.put("metricData", JSONObject.toJSONString(params));
        log.info("metricData fieldSchema:{}", params);
        return synonymToStandardNameStr;
    }

    /**
     * 组装指标同义词信息
     */
    private static String buildSqlParamsV2(JSONObject context) {
        Environment environment = SpringContextUtil.getBean(Environment.class);
        // A missing or false property selects the newer builder below; only an explicit true
        // selects buildSqlParams.
        Boolean synonymOldSwitch = environment.getProperty("synonym.old.switch", Boolean.class);
        log.info("buildSqlParams是否走老es开关:{}", synonymOldSwitch);
        if (Objects.isNull(synonymOldSwitch) || (!synonymOldSwitch)) {
            //组装指标同义词 synonymToStandardName
            StringBuilder synonymToStandardName = new StringBuilder("指标信息：");

            // Each entry pairs a word from the question ("compare_field") with its standard name.
            // Pairs where the two are equal or either is empty are skipped; for example
            // compare_field "rev" and standard_name "revenue" add 「rev」是指「revenue」.
            List<JSONObject> finalMetricstandardwords = context.getObject("distinctMetricStandardWords4Gpt", List.class);
            if (CollectionUtils.isNotEmpty(finalMetricstandardwords)) {
                for (JSONObject metricstandardword : finalMetricstandardwords) {
                    String standardName = metricstandardword.getString("standard_name");
                    String compare_field = metricstandardword.getString("compare_field");
                    if (!StringUtils.isEmpty(standardName)
                            && !StringUtils.isEmpty(compare_field)
                            && !standardName.equals(compare_field)) {
                        synonymToStandardName.append("「").append(compare_field).append("」是指「").append(standardName).append("」,");
                    }
                }
            }

            String synonymToStandardNameStr = synonymToStandardName.toString();
            if (synonymToStandardNameStr.endsWith(",")) {
                synonymToStandardNameStr = synonymToStandardNameStr.substring(0, synonymToStandardNameStr.length() - 1);
            }
            if ("指标信息：".equals(synonymToStandardNameStr)) {
                synonymToStandardNameStr = "";
            }
            return synonymToStandardNameStr;
        } else {
            return buildSqlParams(context);
        }
    }

    /**
     * Uses the dataset list when "scelect_dataSet" is present and the metric list otherwise. A
     * missing list gives "[]".
     */
    public static String getMetricData(JSONObject context) {
        List<JSONObject> metrics;
        if (context.containsKey("scelect_dataSet")) {
            metrics = (List<JSONObject>) context.getOrDefault("final_dataSet", new ArrayList<>());
        } else {
            metrics = (List<JSONObject>) context.getOrDefault("final_metric", new ArrayList<>());
        }
        ExtractDimensionRes extractDimensionRes = context.getObject("extractDimensionRes", ExtractDimensionRes.class);
        List<JSONObject> params = getMetricData(context.containsKey("scelect_dataSet"), metrics, extractDimensionRes);
        return JSONObject.toJSONString(params);
    }

    /**
     * Same selection as getMetricData, rendered as a markdown table for prompts that read tabular
     * text.
     */
    public static String getMetricDataMd(JSONObject context) {
        List<JSONObject> metrics;
        if (context.containsKey("scelect_dataSet")) {
            metrics = (List<JSONObject>) context.getOrDefault("final_dataSet", new ArrayList<>());
        } else {
            metrics = (List<JSONObject>) context.getOrDefault("final_metric", new ArrayList<>());
        }
        ExtractDimensionRes extractDimensionRes = context.getObject("extractDimensionRes", ExtractDimensionRes.class);
        List<JSONObject> params = getMetricData(context.containsKey("scelect_dataSet"), metrics, extractDimensionRes);
        JSONArray jsonArray = new JSONArray();
        params.forEach(p -> {
            jsonArray.add(p);
        });
        log.info("metricData fieldSchema:{}", params);
        return StringUtil.convertJsonToMarkdown(jsonArray);
    }

    /**
     * Returns the Taiwan label only for the "zh_TW" locale; every other locale, including null,
     * gets the mainland label.
     */
    public String getQuestionRegion(JSONObject context) {
        String locale = context.getObject("question", Question.class).getLocale();
        return ("zh_TW".equals(locale)) ? "臺灣" : "大陆";
    }

    /**
     * Reduces each metric or dataset to the fields the prompt needs. The output keys are always
     * "metricId" and "metricName", even when the values come from the dataset id and name.
     */
    public static List<JSONObject> getMetricData(Boolean ifDataSet, List<JSONObject> metrics, ExtractDimensionRes extractDimensionRes) {
        return metrics.stream().map(metric -> {
            JSONObject param = new JSONObject();
            String idKey = ifDataSet ? "datasetId" : "metricId";
            String nameKey = ifDataSet ? "datasetName" : "metricName";
            param.put("metricId", metric.getString(idKey));
            param.put("metricName", metric.getString(nameKey));
            if (StringUtils.isNotEmpty(metric.getString("businessType"))) {
                param.put("businessType", transBusinessTypeForGPT(metric.getString("businessType")));
            }
            if (StringUtils.isNotEmpty(metric.getString("description"))) {
                param.put("description", metric.getString("description"));
            }
            JSONArray fieldSchemas = (JSONArray) metric.getOrDefault("fieldSchema", new JSONArray());
            JSONArray fieldSchemaParams = new JSONArray();
            for (Object obj : fieldSchemas) {
                JSONObject fieldSchema = (JSONObject) obj;
                // A LinkedHashMap-backed object keeps insertion order, so the serialized field
                // always lists dataType, name and title first, followed by any optional keys.
                JSONObject fieldSchemaParam = new JSONObject(new LinkedHashMap<>());

                fieldSchemaParam.put("dataType", fieldSchema.getString("dataType"));
                fieldSchemaParam.put("name", fieldSchema.getString("name"));
                fieldSchemaParam.put("title", fieldSchema.getString("title"));
                if(Objects.nonNull(extractDimensionRes)) {
                    // Field contents are attached only when extraction results exist for this
                    // metric's modelCode and contain a field whose code equals the schema field
                    // name.
                    ModelInfo modelInfo = extractDimensionRes.getModels().stream().filter(e -> e.getModelCode().equals(metric.getString("modelCode"))).findFirst().orElse(null);
                    if (Objects.nonNull(modelInfo)) {
                        FieldInfo fieldInfo = modelInfo.getFieldInfo().stream().filter(f -> f.getFieldCode().equals(fieldSchema.getString("name"))).findFirst().orElse(null);
                        if (Objects.nonNull(fieldInfo)) {
                            fieldSchemaParam.put("contents", fieldInfo.getContents());
                        }
                    }
                }
                if (StringUtils.isNotEmpty(fieldSchema.getString("description"))) {
                    fieldSchemaParam.put("description", fieldSchema.getString("description"));
                }
                // Empty dates and the literal text "null" are both treated as having no default
                // date.
                if (StringUtils.isNotEmpty(fieldSchema.getString("defaultDate")) && !"null".equals(fieldSchema.getString("defaultDate"))) {
                    fieldSchemaParam.put("defaultDate", fieldSchema.getString("defaultDate"));
                }
                if (CollectionUtils.isNotEmpty(fieldSchema.getJSONArray("enums"))) {
                    JSONArray enums = fieldSchema.getJSONArray("enums");
                    JSONArray enumsArray = new JSONArray();
                    for (Object enumObj : enums) {
                        if (!Objects.isNull(enumObj)) {
                            JSONObject enumJsonObject = new JSONObject();
                            enumJsonObject.put("description", ((JSONObject) enumObj).getString("description"));
                            enumJsonObject.put("value", ((JSONObject) enumObj).getString("value"));
                            enumsArray.add(enumJsonObject);
                        }
                    }
                    fieldSchemaParam.put("enums", enumsArray);
                }

                if (StringUtils.isNotEmpty(fieldSchema.getString("businessType"))) {
                    fieldSchemaParam.put("businessType", transBusinessTypeForGPT(fieldSchema.getString("businessType")));
                }

                fieldSchemaParams.add(fieldSchemaParam);
            }
            param.put("fieldSchema", fieldSchemaParams);
            return param;
        }).collect(Collectors.toList());
    }

    /**
     * Builds one 「compare_field」是指「title」 clause for each dimension synonym that differs from its
     * title. Header-only output becomes "", so no empty section is appended.
     */
    private static String buildDimensionSynonym(JSONObject context) {
        StringBuilder synonymToTitle = new StringBuilder("维度信息：");
        List<JSONObject> dimensionAndSynonyms = (List<JSONObject>) context.getOrDefault("distinctDimensionStandardWords", new ArrayList<>());
        if (CollectionUtils.isNotEmpty(dimensionAndSynonyms)) {
            for (JSONObject dimensionAndSynonym : dimensionAndSynonyms) {
                String title = dimensionAndSynonym.getString("title");
                String compare_field = dimensionAndSynonym.getString("compare_field");
                if (!StringUtils.isEmpty(title)
                        && !StringUtils.isEmpty(compare_field)
                        && !title.equals(compare_field)) {
                    synonymToTitle.append("「").append(compare_field).append("」是指「").append(title).append("」,");
                }
            }
        }

        String synonymToTitleStr = synonymToTitle.toString();
        if (synonymToTitleStr.endsWith(",")) {
            synonymToTitleStr = synonymToTitleStr.substring(0, synonymToTitleStr.length() - 1);
        }
        if ("维度信息：".equals(synonymToTitleStr)) {
            synonymToTitleStr = "";
        }

        return synonymToTitleStr;
    }

    @Override
    public String pipelineName() {
        // The pipeline identifies this executor by type plus name.
        return this.getPromptName();
    }

    /**
     * Renames two business types before they are sent to the model: "unitPrice" becomes "amount"
     * and "days" becomes "Quantity". All other values pass through unchanged.
     */
    private static String transBusinessTypeForGPT(String businessType) {
        if ("unitPrice".equals(businessType)) {
            return "amount";
        }
        if ("days".equals(businessType)) {
            return "Quantity";
        }
        return businessType;
    }

    /**
     * Names are matched exactly against the three lists, in order. For example "nl2sql_cot"
     * requires "scelect_metric", "nl2sql_cot_V1" requires "scelect_dataSet", and "nl2sql_nest",
     * which is in no list, always runs.
     */
    @Override
    public boolean onCondition(JSONObject context) {
        // 如果当前执行器包含在scenePromptList中
        if (scenePromptList.contains(this.getName())) {
            // 如果包含scelect_scene或者scelect_scene_metric_mix，则返回true
            return context.containsKey("scelect_scene")
                    || context.containsKey("scelect_scene_metric_mix");
        }
        // 如果当前执行器包含在metricPromptList中
        if (metricPromptList.contains(this.getName())) {
            // 如果包含scelect_metric，则返回true
            return context.containsKey("scelect_metric");
        }
        // 如果当前执行器包含在dataSetPromptList中
        if (dataSetPromptList.contains(this.getName())) {
            // 如果包含scelect_dataSet，则返回true
            return context.containsKey("scelect_dataSet");
        }
        // 默认返回true
        return true;
    }

    /**
     * Writes one record per model call with the message id, a display name and the local time. The
     * display name comes from ScrumBIPromptEnum when the step is registered there; otherwise the
     * raw step name is used. Any failure is logged and ignored so that the call itself goes ahead.
     */
    public void printGPTTokenLog(String prompt) {
        try {
            String PtxId = MDC.get("PtxId");
            String pipPtxId = Pipeline.getPtxId();
            String messageId = Pipeline.getMessageId();
            // The enum lookup runs twice; requireNonNull only holds because the first lookup
            // already returned non-null.
            String promptName = ScrumBIPromptEnum.queryTypeEnumByCode(prompt) == null ?
                    prompt : Objects.requireNonNull(ScrumBIPromptEnum.queryTypeEnumByCode(prompt)).getName();
            log.info("get Token ptxId:{},pipPtxId:{},messageId:{}", PtxId, pipPtxId, messageId);
            long nowMillis = System.currentTimeMillis();
            // 使用DateTimeFormatter格式化日期时间
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            String endDateString = Instant.ofEpochMilli(nowMillis)
                    .atZone(ZoneId.systemDefault())
                    .format(formatter);
            com.drarenor.chatbi.common.util.Logger.error("agiledata_scrumbi_" + messageId + "_获取调用GPT_入参: {\"promptName\":\""
                    + promptName
                    + "\",\"dataTime\" : \"" + endDateString + "\"}");
        } catch (Exception e) {
            log.error("记录调用GPT Token 记录日志入参 失败 :{}", e.getMessage());
        }

    }

    /**
     * Logs the model name and token usage from the client's JSON envelope. The model name comes
     * from result.model, or from result.data.model when that is empty, and the record is written
     * only when total_tokens is present. Logging failures are swallowed.
     */
    public String getFinalResultAndInputTokenLog(String prompt, String result, long stopTime) {
        try {
            String promptName = ScrumBIPromptEnum.queryTypeEnumByCode(prompt) == null ?
                    prompt : Objects.requireNonNull(ScrumBIPromptEnum.queryTypeEnumByCode(prompt)).getName();
            String PtxId = MDC.get("PtxId");
            String pipPtxId = Pipeline.getPtxId();
            String messageId = Pipeline.getMessageId();
            log.info("get Token ptxId:{},pipPtxId:{},messageId:{}", PtxId, pipPtxId, messageId);
            String model = null;
            String sseModel = JSONObject.parseObject(result).getJSONObject("result").getString("model");
            if (StringUtils.isNotEmpty(sseModel)) {
                model = sseModel;
            } else {
                model = JSONObject.parseObject(result).getJSONObject("result").getJSONObject("data").getString("model");
            }
            JSONObject usage = JSONObject.parseObject(result).getJSONObject("result").getJSONObject("usage");
            if (usage.containsKey("total_tokens") && usage.get("total_tokens") != null) {
                com.drarenor.chatbi.common.util.Logger.error("agiledata_scrumbi_"
                        + messageId
                        + "_获取调用GPT_出参 : {\"prompt\":\""
                        + prompt
                        + "\",\"promptName\":\""
                        + promptName
                        + "\",\"model\":\""
                        + model
                        + "\",\"usage\":"
                        + usage
                        + ",\"endTimeMs\": "
                        + stopTime + "}");
            }
        } catch (Exception e) {
            log.error("记录调用GPT Token 记录日志出参 失败 :{}", e.getMessage());
        }

        // This parse is outside the try block. The returned "responseBody" field is the text that
        // every callGpt overload then works with.
        return JSONObject.parseObject(result).getString("responseBody");
    }
}
