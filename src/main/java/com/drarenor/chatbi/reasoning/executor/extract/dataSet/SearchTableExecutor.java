/*
 * Turns the parsed logicForm in the context into weighted search terms and uses them to retrieve
 * matching table datasets. logicFormToDsl gathers metric, similar-metric, entity and related-field
 * terms and merges them through mergeAndDeduplicate into one "term^boost" string; modules and
 * subsystems get separate boosted strings. doProcess adds optional filter values from the context
 * and retrieves only when both the field string and the module string are non-blank. It then emits
 * the hit dataset ids, the raw result, a markdown rendering and the filter knowledge type;
 * otherwise it emits only an empty id list.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.FilterKnowLedgeTypeEnum;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchTableExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(SearchTableExecutor.class);

    /**
     * Keys of the parameter object sent to retrieval: the weighted term string, the module string
     * and the subsystem string.
     */
    private static final String search_table_query_fields = "search_table_query_fields";
    private static final String search_table_query_module = "search_table_query_module";
    private static final String search_table_query_system = "search_table_query_system";

    /**
     * Boost per term source: metrics rank highest, and related fields and standard words lowest.
     */
    private final static int METRIC_KEYWORD_BOOST = 30;
    private final static int SIMILAR_METRICS_KEYWORD_BOOST = 20;
    private final static int MODULE_KEYWORD_BOOST = 20;
    private final static int SUBSYSTEM_KEYWORD_BOOST = 5;
    private final static int RELATED_FIELDS_KEYWORD_BOOST = 3;

    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_dataSet");
    }

    @Override
    public Output doProcess(JSONObject context) {
        //处理logicForm为dsl查询的参数
        JSONObject dslParam = logicFormToDsl(context);

        // 数据集应用与版本过滤参数
        if (context.containsKey("appCodesCondition")) {
            // These values are copied only when present, so retrieval receives them alongside the
            // three query strings.
            dslParam.put("appCodesCondition", context.get("appCodesCondition"));
        }
        if (context.containsKey("version")) {
            dslParam.put("version", context.get("version"));
        }
        if (context.containsKey("dataSet_Ids_with_permission")) {
            dslParam.put("dataSet_Ids_with_permission", context.get("dataSet_Ids_with_permission"));
        }

        // Stays empty when no query can be formed, so "matched_table_ids_es" is emitted on both
        // paths.
        List<String> matched_table_ids_es = Collections.emptyList();
        // Needs both modules and field terms; a logicForm without modules skips retrieval even if
        // metrics were found.
        if(!StringUtils.isBlank(dslParam.getString(search_table_query_module))
                && !StringUtils.isBlank(dslParam.getString(search_table_query_fields))){
            //检索table模板
            Question question = context.getObject("question", Question.class);
            String productVersion = question.getProductVersion();
            // Flagship questions use the V2 table retrieval, and any other version uses V1.
            Retrieve retrieve = ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)
                    ?Retrieve.MATCH_TABLE_V2:Retrieve.MATCH_TABLE_V1;
            log.info("dslParam:{}",dslParam);
            JSONObject tables = retrieve.retrieve(dslParam);
            log.info("queryResult:{}",tables);

            // Takes the datasetId from each hit's "_source", in hit order.
            matched_table_ids_es = tables.getJSONObject("hits")
                    .getJSONArray("hits")
                    .stream()
                    .map(hit -> ((JSONObject) hit).getJSONObject("_source").getString("datasetId"))
                    .collect(Collectors.toList());

            return Output.through()
                    .keep("matched_table_ids_es", matched_table_ids_es)
                    .keep("matched_tables",tables)
                    .keep("matched_tables_md",generateMarkdownFromEsHits(tables))
                    .keep("filter_knowledge_type", FilterKnowLedgeTypeEnum.MATCH_TABLE_FIRST.getCode());
        }
        return Output.through().keep("matched_table_ids_es", matched_table_ids_es);
    }


    /**
     * Merges any number of single-entry term-to-boost lists, lowercasing each term and keeping its
     * largest boost. Example: {"GMV": 30} from metrics and {"gmv": 3} from related fields become
     * {"gmv": 30.0}. Null or empty lists are skipped, and output order follows HashMap iteration,
     * not input order.
     */
    public static List<Map<String, Object>> mergeAndDeduplicate(List<Map<String, Object>>... lists) {
        Map<String, Object> merged = new HashMap<>();
        // 遍历每个列表
        for (List<Map<String, Object>> lst : lists) {
            if (CollectionUtils.isEmpty(lst)) {
                continue;
            }
            for (Map<String, Object> item : lst) {
                // 小写化字段名并处理
                for (Map.Entry<String, Object> entry : item.entrySet()) {
                    String normalizedKey = entry.getKey().toLowerCase(); // 小写化
                    // Converting to double makes integer boosts print as "30.0" later.
                    double newVal = ((Number) entry.getValue()).doubleValue();

                    // 如果字段已存在，取 boost 较大的值
                    if (!merged.containsKey(normalizedKey) || newVal > ((Number) merged.get(normalizedKey)).doubleValue()) {
                        // Only a strictly larger boost replaces the stored one; an equal one keeps
                        // the first.
                        merged.put(normalizedKey, newVal);
                    }
                }
            }
        }

        // 将结果转换回比较原始的输出结构
        List<Map<String, Object>> result = new ArrayList<>();
        // Each merged entry is wrapped in its own single-key map to match the input shape.
        for (Map.Entry<String, Object> entry : merged.entrySet()) {
            Map<String, Object> item = new HashMap<>();
            item.put(entry.getKey(), entry.getValue());
            result.add(item);
        }

        return result;
    }

    /**
     * Returns the three query strings built from logicForm; any missing array contributes nothing.
     * The question's product version decides whether standard words join the merge.
     */
    public static JSONObject logicFormToDsl(JSONObject context) {
        JSONObject logicForm = context.getJSONObject("logicForm");

        // 处理metric, 生成term列表
        List<Map<String, Object>> metricTerms = new ArrayList<>();
        // Each metric name gets boost 30.
        JSONArray metricArray = logicForm.getJSONArray("metric");
        if (metricArray != null) {
            for (int i = 0; i < metricArray.size(); i++) {
                String metric = metricArray.getString(i);
                Map<String, Object> map = new HashMap<>();
                map.put(metric,METRIC_KEYWORD_BOOST);
                metricTerms.add(map);
            }
        }

        // 处理similar_metrics, 生成match列表
        List<Map<String, Object>> similarMetricsMatch = new ArrayList<>();
        JSONArray similarMetricsArray = logicForm.getJSONArray("similar_metrics");
        if (similarMetricsArray != null) {
            for (int i = 0; i < similarMetricsArray.size(); i++) {
                JSONObject metricObj = similarMetricsArray.getJSONObject(i);
                String metric = metricObj.getString("metric");
                JSONArray matchWithArray = metricObj.getJSONArray("match_with");
                // Skips metrics shorter than three characters or with more than ten match_with
                // entries. Boost 20 is split by integer division across the entries: three entries
                // get 20/3 = 6 each, and ten get 2 each.
                if (metric.length() < 3 || (matchWithArray != null && matchWithArray.size() > 10)) {
                    continue;
                }
                if (matchWithArray != null) {
                    for (int j = 0; j < matchWithArray.size(); j++) {
                        String match = matchWithArray.getString(j);
                        Map<String, Object> map = new HashMap<>();
                        map.put(match,SIMILAR_METRICS_KEYWORD_BOOST/matchWithArray.size());
                        similarMetricsMatch.add(map);
                    }
                }
            }
        }

        // 处理entity, 生成match列表
        List<Map<String, Object>> entityTokens = new ArrayList<>();
        List<Map<String, Object>> entityFields = new ArrayList<>();
        JSONArray entityArray = logicForm.getJSONArray("entity");
        if (entityArray != null) {
            for (int i = 0; i < entityArray.size(); i++) {
                JSONObject entity = entityArray.getJSONObject(i);
                // A missing weight reads as 0, which also makes every field boost of that entity
                // 0.
                double weight = entity.getDoubleValue("weight");

                // 处理field字段
                JSONArray fieldsArray = entity.getJSONArray("field");
                // Field names go into entityTokens with boost × weight, so boost 2 and weight 1.5
                // give 3.0; the entity's token goes into entityFields with the weight alone.
                if (fieldsArray != null) {
                    for (int j = 0; j < fieldsArray.size(); j++) {
                        JSONObject field = fieldsArray.getJSONObject(j);
                        String name = field.getString("name");
                        double boost = field.getDoubleValue("boost");
                        Map<String, Object> map = new HashMap<>();
                        map.put(name,boost * weight);
                        entityTokens.add(map);
                    }
                }
                //处理token字段
                String token = entity.getString("token");
                if (token != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put(token,weight);
                    entityFields.add(map);
                }
            }
        }

        // 处理related_fields, 生成match列表
        List<Map<String, Object>> relatedFieldsTokens = new ArrayList<>();
        // Each related-field phrase gets boost 3.
        JSONArray relatedFieldsArray = logicForm.getJSONArray("related_fields");
        if (relatedFieldsArray != null) {
            for (int i = 0; i < relatedFieldsArray.size(); i++) {
                String phrase = relatedFieldsArray.getString(i);
                Map<String, Object> map = new HashMap<>();
                map.put(phrase,RELATED_FIELDS_KEYWORD_BOOST);
                relatedFieldsTokens.add(map);
            }
        }

        // 处理modules与system, 生成match列表
        StringBuilder modulesTokens = new StringBuilder();
        // Modules and subsystems bypass the merge and are written straight into their own
        // space-separated strings. For example, module "财务" with system ["总账"] gives "财务^20" and
        // "总账^5".
        StringBuilder subsystemTokens = new StringBuilder();
        JSONArray modulesArray = logicForm.getJSONArray("modules");
        if (modulesArray != null) {
            for (int i = 0; i < modulesArray.size(); i++) {
                JSONObject module = modulesArray.getJSONObject(i);

                // 处理module字段
                modulesTokens.append(replaceSpecialChar(module.getString("name")))
                        .append("^").append(MODULE_KEYWORD_BOOST).append(" ");

                // 处理subsystem字段 (有JSON数组)
                JSONArray systemArray = module.getJSONArray("system");
                if (systemArray != null) {
                    for (int j = 0; j < systemArray.size(); j++) {
                        subsystemTokens.append(replaceSpecialChar(systemArray.getString(j)))
                                .append("^").append(SUBSYSTEM_KEYWORD_BOOST).append(" ");
                    }
                }
            }
        }

        List<Map<String, Object>> queryTokens;
        Question question = context.getObject("question", Question.class);
        String productVersion = question.getProductVersion();
        // Only the standard edition adds standard dictionary words, synonyms and dimension
        // synonyms, each at boost 3; other versions merge the five logicForm lists alone.
        if (ProductVersionEnum.STANDARD_EDITION.getCode().equals(productVersion)){
            //标准词典语料
            List<JSONObject> originalStandardWords = (List<JSONObject>)context.getOrDefault("originalStandardWords", new ArrayList<>());
            List<JSONObject> standard_synonyms_words = (List<JSONObject>)context.getOrDefault("standardSynonymsWords", new ArrayList<>());
            List<JSONObject> dimension_standard_synonyms_words = (List<JSONObject>)context.getOrDefault("dimension_standard_synonyms_words", new ArrayList<>());
            queryTokens = mergeAndDeduplicate(
                    metricTerms, similarMetricsMatch, entityTokens, entityFields,
                    relatedFieldsTokens,
                    getStandardTokens(originalStandardWords),
                    getStandardTokens(standard_synonyms_words),
                    getStandardTokens(dimension_standard_synonyms_words));
        }else{
            queryTokens = mergeAndDeduplicate(
                    metricTerms, similarMetricsMatch, entityTokens, entityFields,
                    relatedFieldsTokens);
        }

        StringBuilder queryStr = new StringBuilder();
        // Builds space-separated "term^boost" pairs such as "销售额^30.0 地区^3.0", with slashes in the
        // terms escaped.
        for(Map<String, Object> item: queryTokens){
            for (Map.Entry<String, Object> entry : item.entrySet()) {
                queryStr.append(replaceSpecialChar(entry.getKey())).append("^").append(entry.getValue()).append(" ");
            }
        }

        JSONObject dslParams = new JSONObject();
        dslParams.put(search_table_query_fields, queryStr.toString().trim());
        dslParams.put(search_table_query_module, modulesTokens.toString().trim());
        dslParams.put(search_table_query_system, subsystemTokens.toString().trim());

        return dslParams;
    }

    //特殊字符处理
    private static String replaceSpecialChar(String key) {
        // The replacement puts a backslash before every slash, turning "a/b" into "a\/b".
        return key.replaceAll("/", "\\\\/");
    }

    /**
     * Takes the distinct "standard_name" values of the given words, each with boost 3; a null or
     * empty list gives no terms.
     */
    private static List<Map<String, Object>> getStandardTokens(List<JSONObject> originalStandardWords) {
        List<Map<String, Object>> res = new ArrayList<>();
        if(CollectionUtils.isNotEmpty(originalStandardWords)){
            List<String> standardNames = originalStandardWords.stream().map(o1 -> o1.getString("standard_name")).distinct().collect(Collectors.toList());
            for (int i = 0; i < standardNames.size(); i++) {
                String phrase = standardNames.get(i);
                Map<String, Object> map = new HashMap<>();
                map.put(phrase,RELATED_FIELDS_KEYWORD_BOOST);
                res.add(map);
            }
        }
        return res;
    }

    /**
     * 将ES检索结果中每个数据集的fieldSchema转换为md格式的表格
     * 每个数据集一节，表格列为字段标题与字段名
     * @param esResult
     * @return
     */
    public static String generateMarkdownFromEsHits(JSONObject esResult) {

        // Writes one section per hit: a heading with datasetName and datasetId, then a two-column
        // table of each field's title and name. A hit without fieldSchema gets only the table
        // header, and missing values print as "null".
        StringBuilder markdown = new StringBuilder();
        JSONArray hits = esResult.getJSONObject("hits").getJSONArray("hits");

        for (int i = 0; i < hits.size(); i++) {
            JSONObject hit = hits.getJSONObject(i);
            JSONObject source = hit.getJSONObject("_source");
            String datasetId = source.getString("datasetId");
            String datasetName = source.getString("datasetName");
            JSONArray fieldSchema = source.getJSONArray("fieldSchema");

            // 为每个数据集生成一节
            markdown.append("### Dataset: ").append(datasetName).append(" (`datasetId`: ").append(datasetId).append(")\n\n");
            markdown.append("| 字段标题 (fieldTitle) | 字段名 (fieldName) |\n");
            markdown.append("|-----------------------|--------------------|\n");

            if (fieldSchema != null) {
                for (int j = 0; j < fieldSchema.size(); j++) {
                    JSONObject field = fieldSchema.getJSONObject(j);
                    String fieldTitle = field.getString("title");
                    String fieldName = field.getString("name");
                    markdown.append("| ").append(fieldTitle).append(" | ").append(fieldName).append(" |\n");
                }
            }
            markdown.append("\n"); // 每个数据集之间换行
        }

        return markdown.toString();
    }

}
