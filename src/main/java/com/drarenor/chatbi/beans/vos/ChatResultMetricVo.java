/*
 * Builds the response object for one answered chat question from a shared JSONObject context that
 * earlier steps filled, reading keys such as "question", "final_metric", "final_dataSet",
 * "sentences", "sqlExplain" and "showDefine". The two createResult factories differ by their
 * second argument: the Function form runs the caller's step builder over the context and fills the
 * metric or dataset results, while the String form builds a reply-style result with sentenceType
 * "2". Both require the context to hold a "question" that fastjson can read as Question, and both
 * resolve localized text through the MessageUtils bean taken from the Spring context. The private
 * helpers shape dataset entries and the explanation text, and equals, hashCode and toString cover
 * every field.
 */
package com.drarenor.chatbi.beans.vos;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.chart.DataSetDto;
import com.drarenor.chatbi.beans.dtos.chart.FieldSchemaDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.service.MessageUtils;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatResultMetricVo {

    /**
     * Logger bound to this class; no method shown here writes to it.
     */
    private static final Logger log = LoggerFactory.getLogger(ChatResultMetricVo.class);

    /**
     * Numeric result code, set by both factories from the ChatResult4MetricCode passed in, so it
     * always matches type when built through them.
     */
    private int code;

    /**
     * The code enum itself, kept next to its numeric form; the second factory compares the numeric
     * form against APP to choose its application list.
     */
    private ChatResult4MetricCode type;

    /**
     * 组合后问题
     */
    private String combinationQuestion;

    /**
     * 所有指标都在里面（final_metric）
     */
    private List<JSONObject> metricList;

    /**
     * 数据集列表（final_dataSet）
     */
    private List<JSONObject> datasetList;

    /**
     * 应用列表
     */
    private List<JSONObject> applicationList;

    /**
     * 主产品
     */
    private String billingGoodsId;

    /**
     * 应用代码
     */
    private String appCode;

    /**
     * 例句/gpt回复
     */
    private String reply;

    /**
     * Starts at 0 and both factories also write 0 when "metric_size" is absent or null, so it is
     * not null after either factory.
     */
    private Integer metricSize = 0;

    /***
     * no_metric_use_gpt_flag，1：指标未匹配，0:指标匹配
     */
    private Integer noMetricUseGptFlag;

    /**
     * gpt解释
     */
    private String explain4Gpt;

    /**
     * 解决方案步骤
     */
    private JSONArray solutionStep;

    /**
     * 数据标签
     */
    private List<JSONObject> dataTag;

    /**
     * 前端展示定义
     */
    private JSONObject showDefine;

    /**
     * 找到的报表
     */
    private List<JSONObject> eocMaps;

    /**
     * 这部分日志是各节点中打印
     */
    private String pointLog;

    /**
     * 大模型错误日志
     */
    private String RHErrorLog;

    /**
     * 理解"" 的意思是：
     */
    private String questionUnderstand;

    /**
     * 多输出指标，维度个数
     */
    private Integer dimensionCnt;

    /**
     * 产品线信息
     */
    private List<JSONObject> productLineInfo;

    /**
     * 同义词寻找过程中打印日志
     */
    private JSONObject debug;

    /**
     * 问句类型
     */
    private String method;

    /**
     * 数据推荐
     */
    private List<String> sentences;

    /**
     * 数据推荐，问句类型。1为传统查询问句推荐，2为已查询数据推荐
     */
    private String sentenceType;

    /**
     * 流程dagData
     */
    private JSONObject processStreamData;

    /**
     * 输出sql
     */
    private JSONObject orgOutPutSql;


    /**
     * cot解释sql生成逻辑 顺序如数组所示
     */
    private JSONArray sqlExplain;

    /**
     * Full result factory: it decides between dataset and metric mode by the "scelect_dataSet"
     * key, copies the matching list, then fills the shared fields (code, steps, app code,
     * localized understanding text, chart definition, applications, explanation, recommended
     * sentences). The data function is called once with the same context and its array becomes
     * solutionStep. Collections read through getOrDefault fall back to empty lists or objects only
     * when the key is absent.
     */
    public static ChatResultMetricVo createResult(JSONObject context, Function<JSONObject, JSONArray> data, ChatResult4MetricCode chatResultCode){

        // Every occurrence of the literal "explain:" is removed, not just a leading one; for
        // "explain:show sales" the question becomes "show sales".
        String question = context.getObject("question", Question.class).getMessage().replace("explain:","");
        // Version and locale come from the same Question; the version decides flagship-only
        // shaping below and the locale picks simplified or traditional output.
        String productVersion  = context.getObject("question", Question.class).getProductVersion();
        String locale = context.getObject("question", Question.class).getLocale();
        List<JSONObject> finalMetricOrDataSetList;
        ChatResultMetricVo chatResultMetricVo = new ChatResultMetricVo();
        // These three are copied before the mode branch so that both modes carry them; sqlExplain
        // is also read again by getGptExplainV2.
        chatResultMetricVo.setProcessStreamData((JSONObject) context.getOrDefault("processStreamData", new JSONObject()));
        chatResultMetricVo.setOrgOutPutSql((JSONObject) context.getOrDefault("orgOutPutSql", new JSONObject()));
        chatResultMetricVo.setSqlExplain(context.getJSONArray("sqlExplain"));
        // Presence of the key alone selects dataset mode, even when its value is null; otherwise
        // the result is in metric mode.
        if(context.containsKey("scelect_dataSet")){
            chatResultMetricVo.setMethod("dataset");
            // Raw dataset entries from the context; each is reduced to a new object so that only
            // the listed keys reach the response.
            List<JSONObject> final_dataset = (List<JSONObject>) context.getOrDefault("final_dataSet", new ArrayList<>());
            List<JSONObject> dataset_res_list = new ArrayList<>();

            // Flagship products get richer entries: model identifiers, query mode, a
            // field-to-column map and dictionary enums, with the localized name read from
            // lang.name rather than lang.sceneTitle.
            if(ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)){
                for (JSONObject dataset : final_dataset) {
                    JSONObject res = new JSONObject();
                    res.put("datasetId", dataset.getString("datasetId"));
                    res.put("datasetName", dataset.getString("datasetName"));
                    res.put("applicationCode", dataset.getString("applicationCode"));
                    res.put("applicationName", dataset.getString("applicationName"));
                    res.put("modelId", dataset.getString("modelId"));
                    res.put("modelCode", dataset.getString("modelCode"));
                    // Read with get rather than getString so the query mode keeps whatever JSON
                    // type it has in the source entry.
                    res.put("queryMode", dataset.get("queryMode"));
                    // Maps each dimension and measure name to its map_field; see
                    // buildFieldAndTableFieldMap for how duplicate names resolve.
                    res.put("mappingFields", buildFieldAndTableFieldMap(dataset));

                    JSONObject lang = dataset.getJSONObject("lang");
                    // The localized block is added only when lang and its name object both exist,
                    // and only the zh_CN and zh_TW values are carried; missing language values
                    // become nulls inside it.
                    if(Objects.nonNull(lang) && Objects.nonNull(lang.getJSONObject("name"))){
                        JSONObject lang_res = new JSONObject();
                        JSONObject dataset_name_lang = new JSONObject();
                        dataset_name_lang.put("zh_CN", lang.getJSONObject("name").getString("zh_CN"));
                        dataset_name_lang.put("zh_TW", lang.getJSONObject("name").getString("zh_TW"));
                        lang_res.put("datasetName", dataset_name_lang);
                        res.put("lang", lang_res);
                    }
                    // Adds a fieldSchema list to res only when finalDatasetDictiontaryMap holds an
                    // entry for this datasetId.
                    buildDictionaryFieldSchemas(dataset,res,context);
                    dataset_res_list.add(res);
                }
            }else{
                // Non-flagship entries keep only the id, name and application fields plus the
                // localized title.
                for (JSONObject dataset : final_dataset) {
                    JSONObject res = new JSONObject();
                    res.put("datasetId", dataset.getString("datasetId"));
                    res.put("datasetName", dataset.getString("datasetName"));
                    res.put("applicationCode", dataset.getString("applicationCode"));
                    res.put("applicationName", dataset.getString("applicationName"));
                    JSONObject lang = dataset.getJSONObject("lang");
                    // Same localized block as the flagship branch, but sourced from
                    // lang.sceneTitle.
                    if(Objects.nonNull(lang) && Objects.nonNull(lang.getJSONObject("sceneTitle"))){
                        JSONObject lang_res = new JSONObject();
                        JSONObject dataset_name_lang = new JSONObject();
                        dataset_name_lang.put("zh_CN", lang.getJSONObject("sceneTitle").getString("zh_CN"));
                        dataset_name_lang.put("zh_TW", lang.getJSONObject("sceneTitle").getString("zh_TW"));
                        lang_res.put("datasetName", dataset_name_lang);
                        res.put("lang", lang_res);
                    }
                    dataset_res_list.add(res);
                }
            }
            chatResultMetricVo.setDatasetList(dataset_res_list);
            // Re-reads the raw list rather than the reduced copies; only its first element's
            // applicationCode is used below, and the reduced entries keep that key too.
            finalMetricOrDataSetList = (List<JSONObject>) context.getOrDefault("final_dataSet", new ArrayList<>());
        }else{
            // Metric mode passes the "final_metric" list through as-is, without reshaping.
            chatResultMetricVo.setMethod("metric");
            chatResultMetricVo.setMetricList((List<JSONObject>) context.getOrDefault("final_metric", new ArrayList<>()));
            chatResultMetricVo.setMetricSize(!Objects.isNull(context.getInteger("metric_size")) ?
                    context.getInteger("metric_size"): 0);
            // Unlike size and dimension count, this flag has no default and stays null when the
            // key is missing.
            chatResultMetricVo.setNoMetricUseGptFlag( context.getInteger("no_metric_use_gpt_flag"));
            finalMetricOrDataSetList = (List<JSONObject>) context.getOrDefault("final_metric", new ArrayList<>());
            // Dimension count defaults to 0 when missing or null, mirroring metricSize.
            chatResultMetricVo.setDimensionCnt(!Objects.isNull(context.getInteger("dimensionCnt")) ?
                    context.getInteger("dimensionCnt"): 0);

        }
        // Turns an escaped quote (backslash then quote) into a plain quote, so say \"hi\" becomes
        // say "hi".
        chatResultMetricVo.setCombinationQuestion(question.replace("\\\"", "\""));
        chatResultMetricVo.setCode(chatResultCode.getCode());
        chatResultMetricVo.setType(chatResultCode);
        // The caller decides how steps are built; the function sees the context only, not the
        // partly built result.
        chatResultMetricVo.setSolutionStep(data.apply(context));
        chatResultMetricVo.setBillingGoodsId(context.getString("billingGoodsId"));
        // app code taken from the first metric or dataset
        chatResultMetricVo.setAppCode(CollectionUtils.isEmpty(finalMetricOrDataSetList) ? "" : finalMetricOrDataSetList.get(0).getString("applicationCode"));
        // The bean is looked up on every call, so the Spring context must be running when a result
        // is built.
        MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
        // For zh_TW the cleaned question is converted to traditional characters before being
        // placed into the message; other locales use it unchanged.
        String param = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(chatResultMetricVo.getCombinationQuestion()) : chatResultMetricVo.getCombinationQuestion();
        // Fills the message key's placeholder with the question in the caller's locale, giving the
        // "understood as" text.
        String questionUnderstand = messageUtils.getMessageByLangNameWithFormat("message.scrumbi.large.model.understands", locale, param);

        chatResultMetricVo.setQuestionUnderstand(questionUnderstand);
        // Error text is copied as-is and stays null when the context lacks it.
        chatResultMetricVo.setRHErrorLog(context.getString("RHErrorLog"));
        chatResultMetricVo.setEocMaps((List<JSONObject>) context.getOrDefault("eocMaps", new ArrayList<>()));
        chatResultMetricVo.setDataTag((List<JSONObject>) context.getOrDefault("dataTag",new ArrayList<>()));
        // 图表类型优先取自然语言要求的图表
        JSONObject show_define = (JSONObject) context.getOrDefault("showDefine", new JSONObject());
        // When the question named a chart, userGraph is written into the first type of the first
        // showType entry; that path must exist in showDefine whenever intent_chart_idea is
        // non-empty.
        if(MapUtils.isNotEmpty(context.getJSONObject("intent_chart_idea"))){
            ((JSONObject) ((JSONObject) show_define.getJSONArray("showType").get(0)).getJSONArray("type").get(0)).put("userGraph",context.getJSONObject("intent_chart_idea").getString("userGraph"));
        }

        chatResultMetricVo.setShowDefine(show_define);
        // Product line info and the synonym debug object are copied straight from the context,
        // with empty defaults.
        chatResultMetricVo.setProductLineInfo((List<JSONObject>) context.getOrDefault("productLineInfo", new ArrayList<>()));
        chatResultMetricVo.setDebug((JSONObject) context.getOrDefault("synonymDebug", new JSONObject()));
        // The list is the one in the context, so the name rewrite below edits its entries in
        // place.
        chatResultMetricVo.setApplicationList((List<JSONObject>) context.getOrDefault("application_list", new ArrayList<>()));
        if(CollectionUtils.isNotEmpty(chatResultMetricVo.getApplicationList())) {
            for (JSONObject jsonObject: chatResultMetricVo.getApplicationList()) {
                String appName = jsonObject.getString("appName");
                // zh_TW gets traditional characters and every other locale gets simplified ones,
                // e.g. locale en_US still yields simplified names.
                jsonObject.put("appName", "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(appName): ZhConverterUtil.toSimple(appName));
            }
        }

        // Explanation comes from the sqlExplain lines when present, otherwise the cleaned question
        // (in traditional characters for zh_TW).
        chatResultMetricVo.setExplain4Gpt(getGptExplainV2(context, question.replace("\\\"", "\"")));
        List<String> sentences = (List<String>) context.getOrDefault("sentences", new ArrayList<>());
        if(ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)){
            // Flagship keeps at most three suggestions; with five sentences only the first three
            // remain, as a subList view backed by the original list.
            sentences = sentences.size() > 3 ? sentences.subList(0,3) : sentences;
        }

        // When recommendations are disabled sentences stays null rather than empty.
        if(context.getObject("question", Question.class).isEnableDataRecommend()){
            chatResultMetricVo.setSentences(sentences);
        }
        // Marks this path as type 1, as opposed to the "2" written by the reply factory.
        chatResultMetricVo.setSentenceType("1");
        return chatResultMetricVo;
    }

    /**
     * Turns the dictionary for one dataset into a list of {name, enums} objects, one per
     * dictionary entry, in that map's iteration order. Nothing is written to res when the context
     * lacks finalDatasetDictiontaryMap or has no entry for this datasetId, so fieldSchema is only
     * present when a dictionary exists.
     */
    private static void buildDictionaryFieldSchemas(JSONObject dataset, JSONObject res, JSONObject context) {
        Object o = context.get("finalDatasetDictiontaryMap");
        if(Objects.nonNull(o)){
            // Unchecked cast; the context value must be a map keyed by dataset id whose values map
            // field names to their enum values.
            Map<String,Map<String,Object>> finalDatasetDictiontaryMap = (Map<String,Map<String,Object>>)o;
            Map<String, Object> dictionaryMap = finalDatasetDictiontaryMap.get(dataset.getString("datasetId"));
            if(Objects.nonNull(dictionaryMap)){
                List<JSONObject> field_schema_list = new ArrayList<>();
                for (Map.Entry<String, Object> dict : dictionaryMap.entrySet()) {
                    JSONObject field_schema = new JSONObject();
                    field_schema.put("name",dict.getKey());
                    // The value is stored as-is, whatever collection type the dictionary holds.
                    field_schema.put("enums",dict.getValue());
                    field_schema_list.add(field_schema);
                }
                res.put("fieldSchema",field_schema_list);
            }

        }
    }

    /**
     * Reply-style factory: it sets mode, sentences, code, applications, the localized reply and
     * the understanding text, but fills no metric or dataset lists, app code, explanation, chart
     * definition or output SQL. The String argument is not read by the code below; the reply text
     * comes from the context's "reply" key or a default message.
     */
    public static ChatResultMetricVo createResult(JSONObject context, String data, ChatResult4MetricCode chatResultCode){
        ChatResultMetricVo chatResultMetricVo = new ChatResultMetricVo();
        chatResultMetricVo.setProcessStreamData((JSONObject) context.getOrDefault("processStreamData", new JSONObject()));
        String productVersion  = context.getObject("question", Question.class).getProductVersion();
        String question = context.getObject("question", Question.class).getMessage().replace("explain:","");
        chatResultMetricVo.setCombinationQuestion(question.replace("\\\"", "\""));
        // Same key test as the full factory, so both factories report the same method for one
        // context.
        if(context.containsKey("scelect_dataSet")){
            chatResultMetricVo.setMethod("dataset");
        }else {
            chatResultMetricVo.setMethod("metric");
        }
        chatResultMetricVo.setSqlExplain(context.getJSONArray("sqlExplain"));
        // Type 2 separates these suggestions from the type 1 ones of the full factory.
        chatResultMetricVo.setSentenceType("2");
        List<String> sentences = (List<String>) context.getOrDefault("sentences", new ArrayList<>());
        // Same flagship cap of three suggestions as in the full factory.
        if(ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)){
            sentences = sentences.size() > 3 ? sentences.subList(0,3) : sentences;
        }
        if(context.getObject("question", Question.class).isEnableDataRecommend()) {
            chatResultMetricVo.setSentences(sentences);
        }
        chatResultMetricVo.setCode(chatResultCode.getCode());
        chatResultMetricVo.setType(chatResultCode);
        // APP results list the alternative applications from "more_app_list", read without a
        // default so it may be null; other codes use "application_list" and also carry the metric
        // counters.
        if (chatResultMetricVo.getCode() == ChatResult4MetricCode.APP.getCode()) {
            // The null check below skips the name rewrite when this key is absent.
            chatResultMetricVo.setApplicationList((List<JSONObject>) context.get("more_app_list"));
        } else {
            chatResultMetricVo.setApplicationList((List<JSONObject>) context.getOrDefault("application_list", new ArrayList<>()));
            chatResultMetricVo.setMetricSize(!Objects.isNull(context.getInteger("metric_size")) ?
                    context.getInteger("metric_size") : 0);
            chatResultMetricVo.setNoMetricUseGptFlag(context.getInteger("no_metric_use_gpt_flag"));
            chatResultMetricVo.setDimensionCnt(!Objects.isNull(context.getInteger("dimensionCnt")) ?
                    context.getInteger("dimensionCnt"): 0);
        }
        String locale = context.getObject("question", Question.class).getLocale();
        if(CollectionUtils.isNotEmpty(chatResultMetricVo.getApplicationList())) {
            for (JSONObject jsonObject: chatResultMetricVo.getApplicationList()) {
                String applicationName = jsonObject.getString("applicationName");
                // Unlike the full factory, this path rewrites "applicationName" rather than
                // "appName", converting to traditional for zh_TW and to simplified otherwise.
                jsonObject.put("applicationName", "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(applicationName): ZhConverterUtil.toSimple(applicationName));
            }
        }

        MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
        // Fallback reply in the question's locale, used when the context reply is null or empty.
        String defaultReply = messageUtils.getMessageByLangName("message.scrumbi.no.target.alike", context.getObject("question", Question.class).getLocale());

        // A non-empty context reply wins; otherwise the default message is used, and the null
        // check below covers a default that came back null.
        Object  ZNReply = StringUtils.isEmpty(context.getString("reply")) ? defaultReply : context.get("reply");
        if(Objects.nonNull(ZNReply)){
            // A reply beginning with "message.scrumbi" is treated as a message key and resolved
            // for the locale, so "message.scrumbi.x" is looked up while "hello" is kept verbatim.
            chatResultMetricVo.setReply(ZNReply.toString().startsWith("message.scrumbi") ? messageUtils.getMessageByLangName(ZNReply.toString(), locale) : ZNReply.toString());
        }
        chatResultMetricVo.setBillingGoodsId(context.getString("billingGoodsId"));
        // The placeholder here is the question after "explain:" removal but before the
        // escaped-quote cleanup, unlike the full factory, which formats the cleaned
        // combinationQuestion.
        String param = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(question) : question;
        String questionUnderstand = messageUtils.getMessageByLangNameWithFormat("message.scrumbi.large.model.understands", locale,param);
        chatResultMetricVo.setQuestionUnderstand(questionUnderstand);
        chatResultMetricVo.setRHErrorLog(context.getString("RHErrorLog"));
        chatResultMetricVo.setProductLineInfo((List<JSONObject>) context.getOrDefault("productLineInfo", new ArrayList<>()));
        chatResultMetricVo.setDebug((JSONObject) context.getOrDefault("synonymDebug", new JSONObject()));

        return chatResultMetricVo;
    }

    /**
     * Builds a numbered step list from nl2sql_general.explain, falling back to the default text
     * (traditional for zh_TW, "" when empty) when that explanation is missing or empty.
     */
    private static String getGptExplain(JSONObject context, String defaultExplain) {
        String locale = context.getObject("question", Question.class).getLocale();
        String defaultExplainRes = StringUtils.isEmpty(defaultExplain) ? "" : defaultExplain;
        defaultExplainRes = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(defaultExplainRes) : defaultExplainRes;
        JSONObject jsonObject = context.getJSONObject("nl2sql_general");
        if (!Objects.isNull(jsonObject) && !StringUtils.isEmpty(jsonObject.getString("explain"))) {
            String explain = jsonObject.getString("explain");
            // Find the substring starting from "Step 1:"
            String step1Prefix = "Step 1:";
            // Lower-casing both sides makes the search case-insensitive, so "step 1:" also
            // matches.
            int step1Index = explain.toLowerCase().indexOf(step1Prefix.toLowerCase());
            if (step1Index != -1) {
                // Drops any preamble before the first step so it cannot become a numbered item.
                explain = explain.substring(step1Index);
            }
            // Splitting at a match at position 0 leaves an empty first element, which the loop
            // skips; "Step 1: a Step 2: b" splits into "", " a ", " b" and becomes "1. a\n2. b\n".
            String[] steps = explain.split("(?i)Step \\d+:");
            StringBuilder result = new StringBuilder();
            // With no step markers at all the split yields one element, the loop does not run and
            // the result is an empty string rather than the default.
            for (int i = 1; i < steps.length; i++) {
                result.append(i).append(". ").append(steps[i].trim()).append("\n");
            }
            return result.toString();
        }
        return defaultExplainRes;
    }

    /**
     * Joins every sqlExplain element with a trailing newline, so ["a","b"] gives "a\nb\n"; when
     * the array is missing or empty it returns the default text, converted to traditional for
     * zh_TW and "" when the default is empty.
     */
    private static String getGptExplainV2(JSONObject context, String defaultExplain){
        String locale = context.getObject("question", Question.class).getLocale();
        String defaultExplainRes = StringUtils.isEmpty(defaultExplain) ? "" : defaultExplain;
        defaultExplainRes = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(defaultExplainRes) : defaultExplainRes;
        JSONArray sqlExplain = context.getJSONArray("sqlExplain");
        if (CollectionUtils.isEmpty(sqlExplain)) return defaultExplainRes;
        StringBuilder cotAppendQ = new StringBuilder();
        for (Object explain : sqlExplain) {
            // Each element is appended via its string form, so nested JSON objects appear as their
            // JSON text.
            cotAppendQ.append(explain).append("\n");
        }
        return cotAppendQ.toString();
    }


    /**
     * Maps each field's data_name to its map_field, dimensions first and measures second, by
     * parsing the dataset through its JSON text into DataSetDto. Because put replaces, a measure
     * sharing a data_name with a dimension overwrites it: dimension x→t.a then measure x→t.b
     * leaves x→t.b. Missing or empty lists simply add nothing.
     */
    public static JSONObject buildFieldAndTableFieldMap(JSONObject dataSet){
        JSONObject fieldAndTableFieldMap = new JSONObject();
        DataSetDto dataSetDto = JSONObject.parseObject(dataSet.toJSONString(), DataSetDto.class);
        if(CollectionUtils.isNotEmpty(dataSetDto.getDimensions())){
            for(FieldSchemaDto dimension : dataSetDto.getDimensions()){
                fieldAndTableFieldMap.put(dimension.getData_name(), dimension.getMap_field());
            }
        }
        if(CollectionUtils.isNotEmpty(dataSetDto.getMeasures())){
            for(FieldSchemaDto measure : dataSetDto.getMeasures()){
                fieldAndTableFieldMap.put(measure.getData_name(), measure.getMap_field());
            }
        }
        return fieldAndTableFieldMap;
    }

    /**
     * Plain accessors and mutators follow; the factories set code and type together, so changing
     * one alone leaves them out of step.
     */
    public int getCode() {
        return this.code;
    }

    public ChatResult4MetricCode getType() {
        return this.type;
    }

    public String getCombinationQuestion() {
        return this.combinationQuestion;
    }

    public List<JSONObject> getMetricList() {
        return this.metricList;
    }

    public List<JSONObject> getDatasetList() {
        return this.datasetList;
    }

    public List<JSONObject> getApplicationList() {
        return this.applicationList;
    }

    public String getBillingGoodsId() {
        return this.billingGoodsId;
    }

    public String getAppCode() {
        return this.appCode;
    }

    public String getReply() {
        return this.reply;
    }

    public Integer getMetricSize() {
        return this.metricSize;
    }

    public Integer getNoMetricUseGptFlag() {
        return this.noMetricUseGptFlag;
    }

    public String getExplain4Gpt() {
        return this.explain4Gpt;
    }

    public JSONArray getSolutionStep() {
        return this.solutionStep;
    }

    public List<JSONObject> getDataTag() {
        return this.dataTag;
    }

    public JSONObject getShowDefine() {
        return this.showDefine;
    }

    public List<JSONObject> getEocMaps() {
        return this.eocMaps;
    }

    public String getPointLog() {
        return this.pointLog;
    }

    public String getRHErrorLog() {
        return this.RHErrorLog;
    }

    public String getQuestionUnderstand() {
        return this.questionUnderstand;
    }

    public Integer getDimensionCnt() {
        return this.dimensionCnt;
    }

    public List<JSONObject> getProductLineInfo() {
        return this.productLineInfo;
    }

    public JSONObject getDebug() {
        return this.debug;
    }

    public String getMethod() {
        return this.method;
    }

    public List<String> getSentences() {
        return this.sentences;
    }

    public String getSentenceType() {
        return this.sentenceType;
    }

    public JSONObject getProcessStreamData() {
        return this.processStreamData;
    }

    public JSONObject getOrgOutPutSql() {
        return this.orgOutPutSql;
    }

    public JSONArray getSqlExplain() {
        return this.sqlExplain;
    }

    public void setCode(final int code) {
        this.code = code;
    }

    public void setType(final ChatResult4MetricCode type) {
        this.type = type;
    }

    public void setCombinationQuestion(final String combinationQuestion) {
        this.combinationQuestion = combinationQuestion;
    }

    public void setMetricList(final List<JSONObject> metricList) {
        this.metricList = metricList;
    }

    public void setDatasetList(final List<JSONObject> datasetList) {
        this.datasetList = datasetList;
    }

    public void setApplicationList(final List<JSONObject> applicationList) {
        this.applicationList = applicationList;
    }

    public void setBillingGoodsId(final String billingGoodsId) {
        this.billingGoodsId = billingGoodsId;
    }

    public void setAppCode(final String appCode) {
        this.appCode = appCode;
    }

    public void setReply(final String reply) {
        this.reply = reply;
    }

    public void setMetricSize(final Integer metricSize) {
        this.metricSize = metricSize;
    }

    public void setNoMetricUseGptFlag(final Integer noMetricUseGptFlag) {
        this.noMetricUseGptFlag = noMetricUseGptFlag;
    }

    public void setExplain4Gpt(final String explain4Gpt) {
        this.explain4Gpt = explain4Gpt;
    }

    public void setSolutionStep(final JSONArray solutionStep) {
        this.solutionStep = solutionStep;
    }

    public void setDataTag(final List<JSONObject> dataTag) {
        this.dataTag = dataTag;
    }

    public void setShowDefine(final JSONObject showDefine) {
        this.showDefine = showDefine;
    }

    public void setEocMaps(final List<JSONObject> eocMaps) {
        this.eocMaps = eocMaps;
    }

    public void setPointLog(final String pointLog) {
        this.pointLog = pointLog;
    }

    public void setRHErrorLog(final String RHErrorLog) {
        this.RHErrorLog = RHErrorLog;
    }

    public void setQuestionUnderstand(final String questionUnderstand) {
        this.questionUnderstand = questionUnderstand;
    }

    public void setDimensionCnt(final Integer dimensionCnt) {
        this.dimensionCnt = dimensionCnt;
    }

    public void setProductLineInfo(final List<JSONObject> productLineInfo) {
        this.productLineInfo = productLineInfo;
    }

    public void setDebug(final JSONObject debug) {
        this.debug = debug;
    }

    public void setMethod(final String method) {
        this.method = method;
    }

    /**
     * A null list means recommendations were not enabled for the question, not that none were
     * found.
     */
    public void setSentences(final List<String> sentences) {
        this.sentences = sentences;
    }

    public void setSentenceType(final String sentenceType) {
        this.sentenceType = sentenceType;
    }

    public void setProcessStreamData(final JSONObject processStreamData) {
        this.processStreamData = processStreamData;
    }

    public void setOrgOutPutSql(final JSONObject orgOutPutSql) {
        this.orgOutPutSql = orgOutPutSql;
    }

    public void setSqlExplain(final JSONArray sqlExplain) {
        this.sqlExplain = sqlExplain;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ChatResultMetricVo)) return false;
        final ChatResultMetricVo other = (ChatResultMetricVo) o;
        // The reverse canEqual check keeps equality symmetric when a subclass narrows what it may
        // equal.
        if (!other.canEqual(this)) return false;
        if (this.getCode() != other.getCode()) return false;
        final Object this$metricSize = this.getMetricSize();
        final Object other$metricSize = other.getMetricSize();
        if (this$metricSize == null ? other$metricSize != null : !this$metricSize.equals(other$metricSize))
            return false;
        final Object this$noMetricUseGptFlag = this.getNoMetricUseGptFlag();
        final Object other$noMetricUseGptFlag = other.getNoMetricUseGptFlag();
        if (this$noMetricUseGptFlag == null ? other$noMetricUseGptFlag != null : !this$noMetricUseGptFlag.equals(other$noMetricUseGptFlag))
            return false;
        final Object this$dimensionCnt = this.getDimensionCnt();
        final Object other$dimensionCnt = other.getDimensionCnt();
        if (this$dimensionCnt == null ? other$dimensionCnt != null : !this$dimensionCnt.equals(other$dimensionCnt))
            return false;
        final Object this$type = this.getType();
        final Object other$type = other.getType();
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
        final Object this$combinationQuestion = this.getCombinationQuestion();
        final Object other$combinationQuestion = other.getCombinationQuestion();
        if (this$combinationQuestion == null ? other$combinationQuestion != null : !this$combinationQuestion.equals(other$combinationQuestion))
            return false;
        final Object this$metricList = this.getMetricList();
        final Object other$metricList = other.getMetricList();
        if (this$metricList == null ? other$metricList != null : !this$metricList.equals(other$metricList))
            return false;
        final Object this$datasetList = this.getDatasetList();
        final Object other$datasetList = other.getDatasetList();
        if (this$datasetList == null ? other$datasetList != null : !this$datasetList.equals(other$datasetList))
            return false;
        final Object this$applicationList = this.getApplicationList();
        final Object other$applicationList = other.getApplicationList();
        if (this$applicationList == null ? other$applicationList != null : !this$applicationList.equals(other$applicationList))
            return false;
        final Object this$billingGoodsId = this.getBillingGoodsId();
        final Object other$billingGoodsId = other.getBillingGoodsId();
        if (this$billingGoodsId == null ? other$billingGoodsId != null : !this$billingGoodsId.equals(other$billingGoodsId))
            return false;
        final Object this$appCode = this.getAppCode();
        final Object other$appCode = other.getAppCode();
        if (this$appCode == null ? other$appCode != null : !this$appCode.equals(other$appCode)) return false;
        final Object this$reply = this.getReply();
        final Object other$reply = other.getReply();
        if (this$reply == null ? other$reply != null : !this$reply.equals(other$reply)) return false;
        final Object this$explain4Gpt = this.getExplain4Gpt();
        final Object other$explain4Gpt = other.getExplain4Gpt();
        if (this$explain4Gpt == null ? other$explain4Gpt != null : !this$explain4Gpt.equals(other$explain4Gpt))
            return false;
        final Object this$solutionStep = this.getSolutionStep();
        final Object other$solutionStep = other.getSolutionStep();
        if (this$solutionStep == null ? other$solutionStep != null : !this$solutionStep.equals(other$solutionStep))
            return false;
        final Object this$dataTag = this.getDataTag();
        final Object other$dataTag = other.getDataTag();
        if (this$dataTag == null ? other$dataTag != null : !this$dataTag.equals(other$dataTag)) return false;
        final Object this$showDefine = this.getShowDefine();
        final Object other$showDefine = other.getShowDefine();
        if (this$showDefine == null ? other$showDefine != null : !this$showDefine.equals(other$showDefine))
            return false;
        final Object this$eocMaps = this.getEocMaps();
        final Object other$eocMaps = other.getEocMaps();
        if (this$eocMaps == null ? other$eocMaps != null : !this$eocMaps.equals(other$eocMaps)) return false;
        final Object this$pointLog = this.getPointLog();
        final Object other$pointLog = other.getPointLog();
        if (this$pointLog == null ? other$pointLog != null : !this$pointLog.equals(other$pointLog)) return false;
        final Object this$RHErrorLog = this.getRHErrorLog();
        final Object other$RHErrorLog = other.getRHErrorLog();
        if (this$RHErrorLog == null ? other$RHErrorLog != null : !this$RHErrorLog.equals(other$RHErrorLog))
            return false;
        final Object this$questionUnderstand = this.getQuestionUnderstand();
        final Object other$questionUnderstand = other.getQuestionUnderstand();
        if (this$questionUnderstand == null ? other$questionUnderstand != null : !this$questionUnderstand.equals(other$questionUnderstand))
            return false;
        final Object this$productLineInfo = this.getProductLineInfo();
        final Object other$productLineInfo = other.getProductLineInfo();
        if (this$productLineInfo == null ? other$productLineInfo != null : !this$productLineInfo.equals(other$productLineInfo))
            return false;
        final Object this$debug = this.getDebug();
        final Object other$debug = other.getDebug();
        if (this$debug == null ? other$debug != null : !this$debug.equals(other$debug)) return false;
        final Object this$method = this.getMethod();
        final Object other$method = other.getMethod();
        if (this$method == null ? other$method != null : !this$method.equals(other$method)) return false;
        final Object this$sentences = this.getSentences();
        final Object other$sentences = other.getSentences();
        if (this$sentences == null ? other$sentences != null : !this$sentences.equals(other$sentences)) return false;
        final Object this$sentenceType = this.getSentenceType();
        final Object other$sentenceType = other.getSentenceType();
        if (this$sentenceType == null ? other$sentenceType != null : !this$sentenceType.equals(other$sentenceType))
            return false;
        final Object this$processStreamData = this.getProcessStreamData();
        final Object other$processStreamData = other.getProcessStreamData();
        if (this$processStreamData == null ? other$processStreamData != null : !this$processStreamData.equals(other$processStreamData))
            return false;
        final Object this$orgOutPutSql = this.getOrgOutPutSql();
        final Object other$orgOutPutSql = other.getOrgOutPutSql();
        if (this$orgOutPutSql == null ? other$orgOutPutSql != null : !this$orgOutPutSql.equals(other$orgOutPutSql))
            return false;
        final Object this$sqlExplain = this.getSqlExplain();
        final Object other$sqlExplain = other.getSqlExplain();
        if (this$sqlExplain == null ? other$sqlExplain != null : !this$sqlExplain.equals(other$sqlExplain))
            return false;
        return true;
    }

    /**
     * Subclasses that add fields can override this so that instances of the base class do not
     * compare equal to them.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ChatResultMetricVo;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getCode();
        final Object $metricSize = this.getMetricSize();
        result = result * PRIME + ($metricSize == null ? 43 : $metricSize.hashCode());
        final Object $noMetricUseGptFlag = this.getNoMetricUseGptFlag();
        result = result * PRIME + ($noMetricUseGptFlag == null ? 43 : $noMetricUseGptFlag.hashCode());
        final Object $dimensionCnt = this.getDimensionCnt();
        result = result * PRIME + ($dimensionCnt == null ? 43 : $dimensionCnt.hashCode());
        final Object $type = this.getType();
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        final Object $combinationQuestion = this.getCombinationQuestion();
        result = result * PRIME + ($combinationQuestion == null ? 43 : $combinationQuestion.hashCode());
        final Object $metricList = this.getMetricList();
        result = result * PRIME + ($metricList == null ? 43 : $metricList.hashCode());
        final Object $datasetList = this.getDatasetList();
        result = result * PRIME + ($datasetList == null ? 43 : $datasetList.hashCode());
        final Object $applicationList = this.getApplicationList();
        result = result * PRIME + ($applicationList == null ? 43 : $applicationList.hashCode());
        final Object $billingGoodsId = this.getBillingGoodsId();
        result = result * PRIME + ($billingGoodsId == null ? 43 : $billingGoodsId.hashCode());
        final Object $appCode = this.getAppCode();
        result = result * PRIME + ($appCode == null ? 43 : $appCode.hashCode());
        final Object $reply = this.getReply();
        result = result * PRIME + ($reply == null ? 43 : $reply.hashCode());
        final Object $explain4Gpt = this.getExplain4Gpt();
        result = result * PRIME + ($explain4Gpt == null ? 43 : $explain4Gpt.hashCode());
        final Object $solutionStep = this.getSolutionStep();
        result = result * PRIME + ($solutionStep == null ? 43 : $solutionStep.hashCode());
        final Object $dataTag = this.getDataTag();
        result = result * PRIME + ($dataTag == null ? 43 : $dataTag.hashCode());
        final Object $showDefine = this.getShowDefine();
        result = result * PRIME + ($showDefine == null ? 43 : $showDefine.hashCode());
        final Object $eocMaps = this.getEocMaps();
        result = result * PRIME + ($eocMaps == null ? 43 : $eocMaps.hashCode());
        final Object $pointLog = this.getPointLog();
        result = result * PRIME + ($pointLog == null ? 43 : $pointLog.hashCode());
        final Object $RHErrorLog = this.getRHErrorLog();
        result = result * PRIME + ($RHErrorLog == null ? 43 : $RHErrorLog.hashCode());
        final Object $questionUnderstand = this.getQuestionUnderstand();
        result = result * PRIME + ($questionUnderstand == null ? 43 : $questionUnderstand.hashCode());
        final Object $productLineInfo = this.getProductLineInfo();
        result = result * PRIME + ($productLineInfo == null ? 43 : $productLineInfo.hashCode());
        final Object $debug = this.getDebug();
        result = result * PRIME + ($debug == null ? 43 : $debug.hashCode());
        final Object $method = this.getMethod();
        result = result * PRIME + ($method == null ? 43 : $method.hashCode());
        final Object $sentences = this.getSentences();
        result = result * PRIME + ($sentences == null ? 43 : $sentences.hashCode());
        final Object $sentenceType = this.getSentenceType();
        result = result * PRIME + ($sentenceType == null ? 43 : $sentenceType.hashCode());
        final Object $processStreamData = this.getProcessStreamData();
        result = result * PRIME + ($processStreamData == null ? 43 : $processStreamData.hashCode());
        final Object $orgOutPutSql = this.getOrgOutPutSql();
        result = result * PRIME + ($orgOutPutSql == null ? 43 : $orgOutPutSql.hashCode());
        final Object $sqlExplain = this.getSqlExplain();
        result = result * PRIME + ($sqlExplain == null ? 43 : $sqlExplain.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ChatResultMetricVo(code=" + this.getCode() + ", type=" + this.getType() + ", combinationQuestion=" + this.getCombinationQuestion() + ", metricList=" + this.getMetricList() + ", datasetList=" + this.getDatasetList() + ", applicationList=" + this.getApplicationList() + ", billingGoodsId=" + this.getBillingGoodsId() + ", appCode=" + this.getAppCode() + ", reply=" + this.getReply() + ", metricSize=" + this.getMetricSize() + ", noMetricUseGptFlag=" + this.getNoMetricUseGptFlag() + ", explain4Gpt=" + this.getExplain4Gpt() + ", solutionStep=" + this.getSolutionStep() + ", dataTag=" + this.getDataTag() + ", showDefine=" + this.getShowDefine() + ", eocMaps=" + this.getEocMaps() + ", pointLog=" + this.getPointLog() + ", RHErrorLog=" + this.getRHErrorLog() + ", questionUnderstand=" + this.getQuestionUnderstand() + ", dimensionCnt=" + this.getDimensionCnt() + ", productLineInfo=" + this.getProductLineInfo() + ", debug=" + this.getDebug() + ", method=" + this.getMethod() + ", sentences=" + this.getSentences() + ", sentenceType=" + this.getSentenceType() + ", processStreamData=" + this.getProcessStreamData() + ", orgOutPutSql=" + this.getOrgOutPutSql() + ", sqlExplain=" + this.getSqlExplain() + ")";
    }
}
