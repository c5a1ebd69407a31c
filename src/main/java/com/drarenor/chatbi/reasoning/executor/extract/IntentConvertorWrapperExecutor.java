/*
 * Runs after intent classification in a reasoning pipeline that works on one shared JSONObject
 * context. It picks the convertor executor registered for the classified intent and runs it on the
 * same context. It then checks the result for a missing schema, unknown companies and empty
 * solution steps before enriching the context for the successful case. The context key suffix, the
 * intent map and the list of names all depend on whether "scelect_dataSet" is present and on the
 * question's product version. Each return path appends exactly one LogCheckDto to "logCheckDtos".
 * Paths reached after the delegate call also push the query plan over SSE, with false on failure
 * and true on success.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.dtos.chart.DataSetDto;
import com.drarenor.chatbi.beans.dtos.chart.FieldSchemaDto;
import com.drarenor.chatbi.beans.dtos.chart.RelateDictDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.constant.Constants;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.common.util.CommonUtil;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.executor.ExecutorFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.sse.SseSendService;
import com.drarenor.chatbi.service.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-request state beyond the shared context, so one instance can serve every call; the
 * only field is the logger.
 */
public class IntentConvertorWrapperExecutor implements Executor {


    private static final Logger log = LoggerFactory.getLogger(IntentConvertorWrapperExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        // Only the presence of the "scelect_metric" key is tested; its value, even null, does not
        // matter.
        return context.containsKey("scelect_metric");
    }

    @Override
    public Output doProcess(JSONObject context) {
        // Reuses the list already in the context so log entries from earlier executors and this
        // one build up in one place; a new CopyOnWriteArrayList is created only when the key is
        // absent or null.
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
        LogCheckDto logCheckDto = new LogCheckDto();
        Question question = context.getObject("question", Question.class);
        SseSendService sseSendService = SpringContextUtil.getBean(SseSendService.class);
        // Base name of the first extraction result to look for; the branches below may add a
        // version suffix.
        String key = "nl2sql_general";
        // 问句解析失败时回复使用的多语言键
        String msg = "message.scrumbi.gpt.analysis.question.error";
        // The "question" object must be in the context; its product version drives every suffix
        // and branch choice in this method.
        String productVersion = context.getObject("question", Question.class).getProductVersion();
        // The suffix applies only when "scelect_dataSet" is present: standard edition adds "_V1",
        // flagship adds "_V2", and any other version keeps the bare key and the metric message.
        // For example, a dataset question on the flagship version looks up "nl2sql_general_V2".
        if (context.containsKey("scelect_dataSet") && ProductVersionEnum.STANDARD_EDITION.getCode().equals(productVersion)) {
            key += "_V1";
            msg = "message.scrumbi.gpt.analysis.dataset.question.error";
        } else if (context.containsKey("scelect_dataSet") && ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)) {
            key += "_V2";
            msg = "message.scrumbi.gpt.analysis.dataset.question.error";
        }
        // The lookup falls back in order nl2sql_general, then nl2sql_nest, then nl2ele_easy, each
        // with the same suffix; the first non-null object wins.
        JSONObject jsonObject = context.getJSONObject(key);
        if (Objects.isNull(jsonObject)) {
            key = "nl2sql_nest";
            if (context.containsKey("scelect_dataSet") && ProductVersionEnum.STANDARD_EDITION.getCode().equals(productVersion)) {
                key += "_V1";
            } else if (context.containsKey("scelect_dataSet") && ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)) {
                key += "_V2";
            }
            jsonObject = context.getJSONObject(key);
        }
        // 仍未取到结果时回退到 nl2ele_easy 的结果
        if (Objects.isNull(jsonObject)) {
            key = "nl2ele_easy";
            if (context.containsKey("scelect_dataSet") && ProductVersionEnum.STANDARD_EDITION.getCode().equals(productVersion)) {
                key += "_V1";
            } else if (context.containsKey("scelect_dataSet") && ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)) {
                key += "_V2";
            }
            jsonObject = context.getJSONObject(key);
        }
        // An empty object replaces a missing result so the later toJSONString calls still work and
        // log "{}".
        if (Objects.isNull(jsonObject)) {
            jsonObject = new JSONObject();
        }
        // The same suffix rule picks four things together: the classification key, the intent map,
        // the list of candidates and the name field. Without a dataset they are
        // "Query_Classification", Constants.intent_map, "final_metric" and "metricName".
        key = "Query_Classification";
        Map<String, Map<String, Object>> intentMap = Constants.intent_map;
        JSONArray dataList = context.getJSONArray("final_metric");
        String nameKey = "metricName";
        if (context.containsKey("scelect_dataSet") && ProductVersionEnum.STANDARD_EDITION.getCode().equals(productVersion)) {
            key = key + "_V1";
            intentMap = Constants.intent_map_4_dataset_V1;
            dataList = context.getJSONArray("final_dataSet");
            nameKey = "datasetName";
        } else if (context.containsKey("scelect_dataSet") && ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)) {
            key = key + "_V2";
            intentMap = Constants.intent_map_4_dataset_V2;
            dataList = context.getJSONArray("final_dataSet");
            nameKey = "datasetName";
        }
        String finalNameKey = nameKey;
        // The chosen list key must be present, because the stream is taken straight from it. The
        // collected names are used only in the reply when no solution steps come back.
        List<String> metricNames = dataList.stream().map(metric -> ((JSONObject) metric).getString(finalNameKey)).collect(Collectors.toList());
        // The count of candidate metrics or datasets; more than one switches to the general
        // convertor below.
        Integer metricSize = dataList.size();

        // Keeps the extraction result under a stable name; every later LogCheckDto records it as
        // the step's input.
        JSONObject nl2sqlJson = jsonObject;
        JSONObject intent = context.getJSONObject(key);

        // Shared advice text for the three early rejections below.
        String suggest = "1.分析问句是否为不支持的提问方式，如果是可以引导客户换一种表达方式或问法。\n" +
                "2.如果问句为应该支持的指标问数，可以尝试调整指标的设置，如查询方案和关联字段等满足用户提问。\n" +
                "3.如问句仍未解决，可以将信息反馈平台技术支持人员。";

        //处理空对象
        if (Objects.isNull(intent) || StringUtils.isEmpty(intent.getString("code"))) {
            // A missing classification or an empty "code" ends the request with code 0118 and the
            // out-of-range reply; no query plan is sent on these early paths.
            logCheckDto.buildParams("IntentConvertorWrapper",
                    "U.SCRUMBI.901.0118",
                    "",
                    "LLM判断该问句可能属于暂不支持的查询或分析类型，可能是提问方式不太理解，或者数据流没有所需的查询字段",
                    suggest);
            logCheckDtos.add(logCheckDto);
            return Output.finish("success", false).keep("reply", "message.scrumbi.gpt.analysis.intent.out.range").keep("logCheckDtos", logCheckDtos);
        }
        // 意图编码不在支持范围内
        if (Objects.isNull(intentMap.get(intent.getString("code")))) {
            logCheckDto.buildParams("IntentConvertorWrapper",
                    "U.SCRUMBI.901.0118",
                    "",
                    "LLM判断该问句可能属于暂不支持的查询或分析类型，可能是提问方式不太理解，或者数据流没有所需的查询字段",
                    suggest);
            logCheckDtos.add(logCheckDto);
            return Output.finish("success", false).keep("reply", "message.scrumbi.gpt.analysis.intent.out.range").keep("logCheckDtos", logCheckDtos);
        }
        // The map entry for the code exists at this point, but its "convertor" value may still be
        // null. That case is checked next and handled like an unsupported intent.
        Executor executor = (Executor) intentMap.get(intent.getString("code")).get("convertor");
        if (null == executor) {
            log.error("intentTypeConvertor is null");
            logCheckDto.buildParams("IntentConvertorWrapper",
                    "U.SCRUMBI.901.0118",
                    "",
                    "LLM判断该问句可能属于暂不支持的查询或分析类型，可能是提问方式不太理解，或者数据流没有所需的查询字段",
                    suggest);
            logCheckDtos.add(logCheckDto);
            return Output.finish("success", false).keep("reply", "message.scrumbi.gpt.analysis.intent.out.range").keep("logCheckDtos", logCheckDtos);
        }
        // 多指标或多步骤时改用通用转换器
        JSONArray cots = context.getJSONArray("sqlExplain");
        // Because && binds tighter than ||, this reads as (metricSize > 1) || (cots.size() > 1),
        // so "sqlExplain" must be present whenever at most one candidate exists. For example, one
        // metric with two explain steps still goes to the general convertor.
        if(!Objects.isNull(metricSize) && metricSize > 1 || cots.size() > 1)
        {
            executor = ExecutorFactory.INTENT_CONVERTOR_WRAPPER_GENERAL;
        }
        // The delegate shares this context, so the checks below see any keys it added, such as the
        // schema-miss flag.
        Output output = executor.doProcess(context);
        // Without braces, the if covers only the first buildParams call and the else pairs with
        // it. Code 0124 is used when "no_metric_use_gpt_flag" is present, otherwise 0125. Both
        // cases then add the log, send a failed query plan and reply "message.scrumbi.no.metric".
        if(context.containsKey("metric_schema_info_miss")){
            if(context.containsKey("no_metric_use_gpt_flag"))
                logCheckDto.buildParams("IntentConvertorWrapper",
                        "U.SCRUMBI.901.0124",
                        nl2sqlJson.toJSONString(),
                        "从问句中未匹配到任何指标、场景或同义词，可能是用户问到已定义指标及场景范围之外的问题，或没有定义同义词导致问题不能被识别",
                        """
                    1.检查指标、场景目标和同义词的配置页面，确认配置是否完整。
                    2.确保指标和场景的定义及同义词设置正确。
                    3.若指标正确，检查问句是否复杂或超出系统处理范围。
                    4.若问题未解决，联系平台技术支持人员，提供详细信息。""");
            else
                logCheckDto.buildParams("IntentConvertorWrapper",
                        "U.SCRUMBI.901.0125",
                        nl2sqlJson.toJSONString(),
                        "问句无法正常解析，可能是设计指标的输出字段有问题",
                        """
                    1.检查指标配置页面，确认输出字段配置是否完整。
                    2.检查应用级别同义词库，是否配置问句中提到的维度同义词
                    3.如果配置看起来没有问题，找到应用的发版操作入口，点击进行重新发版操作。
                    4.发版完成后，再次测试相关功能。若问题未解决，联系平台技术支持人员，提供详细信息。""");


            logCheckDtos.add(logCheckDto);
            sseSendService.sendQueryPlan(question, context, false);
            return Output.finish("success", false).keep("reply", "message.scrumbi.no.metric").keep("logCheckDtos", logCheckDtos);
        }
        // The delegate's solution steps feed both the empty check and the flagship data
        // dictionary.
        JSONArray jsonArray = output.getOutputContext().getJSONArray("solutionStep");

        // 多公司
        if (multiCompany(context)){
            String eocCompanyNames = context.getString("eocCompanyNames");
            String eocCompanyIds = context.getString("eocCompanyIds");
            if (StringUtils.isNotEmpty(eocCompanyNames)){
                logCheckDto.buildParams("IntentConvertorWrapper",
                        "U.SCRUMBI.901.0122",
                        nl2sqlJson.toJSONString(),
                        "不存在名称为" + eocCompanyNames + "的公司",
                        "\"1.检查问句中的公司名称是否准确，如果不准确，修改为正确的名称。\n" +
                                "2.进入系统的同义词配置页面，查找与该公司名称相关的同义词配置。\n" +
                                "3.确认同义词配置是否正确，如果有错误或缺失，进行修改和补充。\n" +
                                "4.若需要在鼎捷云中维护多公司信息，登录鼎捷云平台，找到企业运营模块，按照系统提示添加或更新公司信息。\"");
                logCheckDtos.add(logCheckDto);
                MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
                String multilingualLang = messageUtils.getMessageByLangNameWithFormat("message.scrumbi.not.match.company", question.getLocale(),eocCompanyNames);
                sseSendService.sendQueryPlan(question, context, false);
                return Output.finish("success", false).keep("reply", multilingualLang).keep("logCheckDtos", logCheckDtos);
            } else if (StringUtils.isNotEmpty(eocCompanyIds)){
                logCheckDto.buildParams("IntentConvertorWrapper",
                        "U.SCRUMBI.901.0127",
                        nl2sqlJson.toJSONString(),
                        "不存在编号为" + eocCompanyIds + "的公司",
                        "1.检查问句中的公司编号是否准确，如果不准确，修改为正确的编号。\n" +
                                "2.若需要在鼎捷云中维护多公司信息，登录鼎捷云平台，找到公司信息管理模块，按照系统提示添加或更新公司信息。");
                logCheckDtos.add(logCheckDto);
                sseSendService.sendQueryPlan(question, context, false);
                return Output.finish("success", false).keep("reply", "message.scrumbi.not.found.company.id").keep("logCheckDtos", logCheckDtos);
            }
        }

        // The request fails with code 0123 when the delegate produced no steps or the context
        // lacks "showDefine". The reply uses the message key chosen at the start, formatted with
        // the name list's toString, for example "[Sales, Cost]".
        if (CollectionUtils.isEmpty(jsonArray) || !context.containsKey("showDefine")) {
            logCheckDto.buildParams("IntentConvertorWrapper",
                    "P.SCRUMBI.901.0123",
                    nl2sqlJson.toJSONString(),
                    "SQL转JSON失败，可能原因是SQL格式错误或暂不支持的SQL语法",
                    "请联系系统管理员");
            logCheckDtos.add(logCheckDto);
            MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
            String multilingualLang = messageUtils.getMessageByLangNameWithFormat(msg, question.getLocale(), metricNames.toString());
            sseSendService.sendQueryPlan(question, context, false);
            return Output.finish("success", false).keep("reply", multilingualLang).keep("logCheckDtos", logCheckDtos);
        }
        // Both builders write into the context before the successful query plan is sent, so the
        // send call receives a context that already holds product lines and, on flagship, the
        // dictionary.
        buildProductLineInfo(context);
        buildDataDictionary(context,jsonArray);
        // On success the log records the extraction result as input and the solution steps as
        // output.
        logCheckDto.buildParams("IntentConvertorWrapper",
                LogUtils.SUCCESS,
                nl2sqlJson.toJSONString(),
                jsonArray.toJSONString(),
                "");
        logCheckDtos.add(logCheckDto);
        sseSendService.sendQueryPlan(question, context, true);
        // Returns the delegate's own output rather than a new one, with the accumulated log list
        // attached.
        return output.keep("logCheckDtos", logCheckDtos);
    }

    /**
     * 为旗舰版构建解析步骤中数据集字段的数据字典
     *
     * @param context       上下文
     * @param jsonArray     解析步骤
     */
    private void buildDataDictionary(JSONObject context,JSONArray jsonArray){
        // Only the flagship version gets a dictionary; for any other version the context is left
        // unchanged.
        String productVersion = context.getObject("question", Question.class).getProductVersion();
        if (!ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)){
            return;
        }

        // Assumes "final_dataSet" holds JSONObjects and defaults to an empty list; an empty list
        // also returns without writing the result key.
        List<JSONObject>  datasetObjects= (List<JSONObject>) context.getOrDefault("final_dataSet",new ArrayList<>());
        if (CollectionUtils.isEmpty(datasetObjects)){
            return;
        }

        // 1. 先构建数据集字典映射关系
        Map<String, Map<String, Object>> datasetDictiontaryMap = new HashMap<>();

        //遍历每个数据集
        for (JSONObject datasetObject : datasetObjects) {
            // A JSON round trip turns each raw dataset object into a DataSetDto so its measures
            // and dimensions can be read as typed fields.
            DataSetDto dataSetDto = JSONObject.parseObject(datasetObject.toJSONString(), DataSetDto.class);
            // 获取数据集的度量和维度字段
            List<FieldSchemaDto> measures = dataSetDto.getMeasures();
            List<FieldSchemaDto> dimensions = dataSetDto.getDimensions();

            List<FieldSchemaDto> feildSchemas = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(measures)){
                feildSchemas.addAll(measures);
            }
            if (CollectionUtils.isNotEmpty(dimensions)){
                feildSchemas.addAll(dimensions);
            }

            // This return leaves the whole method, not just the current dataset. A dataset with
            // neither measures nor dimensions stops all further work, and
            // "finalDatasetDictiontaryMap" is not written.
            if (CollectionUtils.isEmpty(feildSchemas)){
                return;
            }

            // 字段标识和枚举项的关系
            Map<String, Object> dictiontaryMap = new HashMap<>();
            // Only fields with a non-empty enum list get an entry. Dimensions are added after
            // measures, so a dimension with the same data_name overwrites the measure's entry.
            for (FieldSchemaDto feildSchema : feildSchemas) {
                List<RelateDictDto> enums = feildSchema.getEnums();
                if (CollectionUtils.isNotEmpty(enums)){
                    dictiontaryMap.put(feildSchema.getData_name(), enums);
                }
            }
            // Keyed by "datasetId"; a later dataset with the same id replaces the earlier field
            // map.
            datasetDictiontaryMap.put(datasetObject.getString("datasetId"), dictiontaryMap);
        }

        //2. 现在处理解析后的jsonArray，筛选出有效的数据，并加上字典
        // 存储最终返回字典，数据集id-字段名-字典
        Map<String, Map<String, Object>> finalDatasetDictiontaryMap = new HashMap<>();
        for (Object stepObject : jsonArray) {
            JSONObject stepJson = (JSONObject) stepObject;
            // Each step must carry "datasetObject". Steps of any other type are skipped, and for
            // dataset steps the id is read from that object's "metric" field.
            String datasetType = stepJson.getJSONObject("datasetObject").getString("datasetType");
            if (!"dataset".equals(datasetType)){
                continue;
            }
            String datasetId = stepJson.getJSONObject("datasetObject").getString("metric");
            Map<String, Object> dictiontaryMap = datasetDictiontaryMap.get(datasetId);
            if (Objects.isNull(dictiontaryMap)){
                continue;
            }

            // 处理select条件
            JSONArray selects = stepJson.getJSONArray("select");
            // "select" must be present on every dataset step that reaches this loop. Only items
            // whose dataObject has contentType "field" and whose content matches a data_name with
            // enums are kept.
            for (Object selectObject : selects) {
                JSONObject select = (JSONObject) selectObject;
                String contentType = select.getJSONObject("dataObject").getString("contentType");
                if (!"field".equals(contentType)){
                    continue;
                }
                String content = select.getJSONObject("dataObject").getString("content");
                Object dictiontary = dictiontaryMap.get(content);
                if (Objects.isNull(dictiontary)) {
                    continue;
                }
                // The inner map is created on first use. A field seen again in another step or in
                // the filter only puts the same enum list again.
                if (Objects.isNull(finalDatasetDictiontaryMap.get(datasetId))){
                    Map<String, Object> map = new HashMap<>();
                    map.put(content, dictiontary);
                    finalDatasetDictiontaryMap.put(datasetId,map);
                } else {
                    finalDatasetDictiontaryMap.get(datasetId).put(content, dictiontary);
                }
            }

            // 处理filter条件
            JSONObject filter = stepJson.getJSONObject("filter");
            if (Objects.isNull(filter)){
                continue;
            }
            JSONArray childrens = filter.getJSONArray("children");
            if (CollectionUtils.isEmpty(childrens)){
                continue;
            }
            for (Object childObject : childrens) {
                JSONObject children = (JSONObject) childObject;
                String contentType = children.getJSONObject("left").getString("contentType");
                if (!"field".equals(contentType)){
                    continue;
                }
                String content = children.getJSONObject("left").getString("content");
                Object dictiontary = dictiontaryMap.get(content);
                if (Objects.isNull(dictiontary)) {
                    continue;
                }
                if (Objects.isNull(finalDatasetDictiontaryMap.get(datasetId))){
                    Map<String, Object> map = new HashMap<>();
                    map.put(content, dictiontary);
                    finalDatasetDictiontaryMap.put(datasetId,map);
                } else {
                    finalDatasetDictiontaryMap.get(datasetId).put(content, dictiontary);
                }
            }
        }

        // The map is written even when nothing matched. For example, a step on dataset d1
        // selecting field "status", which has enums, yields {"d1": {"status": [...]}}.
        context.put("finalDatasetDictiontaryMap",finalDatasetDictiontaryMap);
    }

    /**
     * 构建多产品线参数
     *
     * @param context       上下文
     */
    private void buildProductLineInfo(JSONObject context){
        // Builds one object per product line per metric, keeping duplicates. For example, metrics
        // with ["A","B"] and ["A"] give three entries.
        List<JSONObject> productLineInfo = new ArrayList<>();
        try {
            List<JSONObject> finalMetric = (List<JSONObject>) context.getOrDefault("final_metric",new ArrayList<>());
            for (JSONObject jsonObject : finalMetric) {
                List<String> productLines = (List<String>) jsonObject.getOrDefault("productLine",new ArrayList<>());
                for (String productLine : productLines) {
                    JSONObject json = new JSONObject();
                    json.put("productLine",productLine);
                    productLineInfo.add(json);
                }
            }
        }catch (Exception e){
            // A cast or shape error is logged rather than thrown. The list is still put into the
            // context with whatever entries were added before the failure.
            log.error("构建多产品线参数异常：",e);
        }
        context.put("productLineInfo",productLineInfo);
    }

    /**
     * 校验多公司参数
     *
     * @param context       上下文
     * @return boolean      存在无效公司时为 true
     */
    private static boolean multiCompany(JSONObject context) {
        // 匹配多公司
        JSONArray multiCompanySetEocMaps = context.getJSONArray("multiCompanySetEocMaps");
        // Runs the company check only when "multiCompanySetEocMaps" is non-empty. The standard
        // words default to an empty list, which skips the name pass in checkParams.
        if (CollectionUtils.isNotEmpty(multiCompanySetEocMaps)) {
            List<Map<String, String>> leftMapList = CommonUtil.jsonArrayToListMap(multiCompanySetEocMaps);
            List<JSONObject> companyWords = (List<JSONObject>) context.getOrDefault("originalStandardWords",new ArrayList<>());
            if (checkParams(context, leftMapList, companyWords)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验公司是否有效
     *
     * @param context       上下文
     * @param leftMapList   多公司参数
     * @param companyWords 原同义词对象
     * @return 存在无效公司时为 true
     */
    private static boolean checkParams(JSONObject context, List<Map<String, String>> leftMapList ,List<JSONObject> companyWords) {
        // There are two passes: company names are resolved to ids, then company ids are resolved
        // to names. The first failure in either pass writes the offending value to the context and
        // returns true at once without writing "eocMaps". Only a full pass stores the resolved
        // pairs and returns false.
        List<JSONObject> eocMaps = new ArrayList<>();
        List<String> eocCompanyNames = new ArrayList<>();
        List<String> eocCompanyIds = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(companyWords)) {
            for (Map<String, String> map : leftMapList) {
                JSONObject eocObject = new JSONObject();
                for (JSONObject companyWord : companyWords) {
                    // A name matches only a standard word with the same standard_name and
                    // entity_type "公司名称". If several words match, the last one overwrites
                    // eocObject.
                    if (map.containsKey("eoc_company_name") && map.get("eoc_company_name").equals(companyWord.getString("standard_name")) && "公司名称".equals(companyWord.getString("entity_type"))) {
                        String eocCompanyId = ConvertorJsonCommonMethod.getEocCompanyId(context,companyWord.getString("standard_name"));
                        // On failure, "eocCompanyNames" holds the list's toString with the single
                        // failing name, for example "[Acme]".
                        if(StringUtils.isBlank(eocCompanyId)) {
                            eocCompanyNames.add(map.get("eoc_company_name"));
                            context.put("eocCompanyNames", eocCompanyNames.toString());
                            return true;
                        }
                        eocObject.put("eocCompanyId", eocCompanyId);
                        eocObject.put("eocCompanyName", companyWord.getString("standard_name"));
                    }
                }
                // An entry whose name matched no standard word leaves eocObject empty and adds
                // nothing.
                if (!eocObject.isEmpty() && StringUtils.isNotEmpty(eocObject.getString("eocCompanyName"))) {
                    eocMaps.add(eocObject);
                }
            }
        }
        // check companyId
        for (Map<String, String> map : leftMapList) {
            // Entries without "eoc_company_id" are skipped in this pass, so one entry may
            // contribute a pair from each pass.
            if (map.containsKey("eoc_company_id")) {
                JSONObject jsonObject = new JSONObject();
                String eocCompanyId = map.get("eoc_company_id");
                String eocCompanyName = ConvertorJsonCommonMethod.getEocCompanyName(context,eocCompanyId);
                if(StringUtils.isBlank(eocCompanyName)) {
                    log.warn("getEocCompanyName is null eocCompanyId={}",eocCompanyId);
                    eocCompanyIds.add(eocCompanyId);
                    // Unlike the name case, the raw id string is stored without list brackets.
                    context.put("eocCompanyIds", eocCompanyId.toString());
                    return true;
                }
                jsonObject.put("eocCompanyId", eocCompanyId);
                jsonObject.put("eocCompanyName", eocCompanyName);
                if (!Objects.isNull(jsonObject) && StringUtils.isNotEmpty(jsonObject.getString("eocCompanyName"))) {
                    eocMaps.add(jsonObject);
                }
            }
        }
        // Both passes add to the same "eocMaps" list, so it holds every resolved pair, from names
        // first and then from ids.
        context.put("eocMaps", eocMaps);
        return false;
    }
}
