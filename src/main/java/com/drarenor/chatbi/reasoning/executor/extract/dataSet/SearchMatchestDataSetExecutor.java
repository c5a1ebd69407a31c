/*
 * Builds the candidate metric words for a data-set question and keeps those that best match the
 * question text. doProcess first gathers candidates: the numeric fields of every entry in
 * final_dataSet, followed by dataset synonyms from SearchMetricTargetMixExecutor. It stores that
 * unfiltered list in the context. It then runs the longest-word filter on the original final
 * question, falling back to the simplified and then the traditional Chinese translation of the
 * message. The result is returned twice, once as matched and once de-duplicated by standard name
 * plus compare field.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.DataTypeCode;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.executor.extract.DataProcessAfterSearchExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.SearchMetricTargetMixExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.TranslateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchMatchestDataSetExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(SearchMatchestDataSetExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        // The step runs when scelect_dataSet is present as a key, whatever its value; the
        // dimension executor below uses the same gate.
        return context.containsKey("scelect_dataSet");
    }

    /**
     * 1.根据检索到的指标去判断是否存在同名字段，判断依据为类型是否为数字类型
     * 2.检索指标同义词去判断是否存在同义词
     * 3.下面就是对按照2的结果去做最长词匹配
     * 4.多应用编码为指标同义词匹配到的应用和字段匹配到的应用编码合集
     */
    @Override
    public Output doProcess(JSONObject context) {
        // String.replace removes every occurrence of explain:, not only a leading one; this
        // stripped text feeds only the translation fallbacks.
        String questionMsg = context.getObject("question", Question.class).getMessage().replace("explain:", "");
        //优先使用originFinallyQuestion检索同义词，为空时使用原始问题
        String originFinallyQuestion=context.getObject("question", Question.class).getOriginFinallyQuestion();
        // StringUtils.isEmpty counts both null and empty as missing, and the fallback is the raw
        // message, which may still contain explain:.
        if(StringUtils.isEmpty(originFinallyQuestion)){
            originFinallyQuestion=context.getObject("question", Question.class).getMessage();
        }
        // The translation result is read by the keys zh_CN and zh_TW; these texts are used only
        // when matching on the final question finds nothing.
        JSONObject cnAndTw = translateMetric(questionMsg);
        String simplified_use_question = cnAndTw.getString("zh_CN");
        String traditional_use_question = cnAndTw.getString("zh_TW");
        List<JSONObject> allAccurateStandardWords = getDataSetFieldSchemasAccurateStandardWords(context);
        // The unfiltered candidates are written straight into the context so later steps can see
        // what was considered before filtering.
        context.put("mix_standard_synonyms_before_filter", allAccurateStandardWords);

        // Three attempts run in order: final question, then simplified, then traditional text; the
        // first non-empty result wins, so a translation never replaces a hit on the original
        // wording.
        List<JSONObject> standardWords = DataProcessAfterSearchExecutor.filterLongestStandardWordsV3(allAccurateStandardWords, originFinallyQuestion);
        if(CollectionUtils.isEmpty(standardWords)) {
            standardWords = DataProcessAfterSearchExecutor.filterLongestStandardWordsV3(allAccurateStandardWords, simplified_use_question);
        }
        if(CollectionUtils.isEmpty(standardWords)) {
            standardWords = DataProcessAfterSearchExecutor.filterLongestStandardWordsV3(allAccurateStandardWords, traditional_use_question);
        }
        log.info("standardWords:{}",standardWords);
        // Use a HashSet to keep track of seen names
        Set<String> seen = new HashSet<>();
        // Filter the list using the seen set
        List<JSONObject> distinctMetricStandardWords = standardWords.stream()
                .filter(json -> {
                    String standardName = json.getString("standard_name");
                    String compareField = json.getString("compare_field");
                    // Set.add returns false for a repeated key, so only the first word for each
                    // standard_name plus compare_field string survives, in list order; a null part
                    // becomes the text null, so two words without compare_field still collide when
                    // their names match.
                    return seen.add(standardName+compareField);
                })
                .collect(Collectors.toList());
        // Both lists leave the step: the full matched list under
        // mix_standard_synonyms_after_filter and the de-duplicated one under
        // distinctMetricStandardWords.
        return Output.through("mix_standard_synonyms_after_filter", standardWords)
                .keep("distinctMetricStandardWords", distinctMetricStandardWords);
    }

    /**
     * 获取数据集字段中可能涉及的指标
     * @param context
     * @return List<JSONObject>
     */
    private List<JSONObject> getDataSetFieldSchemasAccurateStandardWords(JSONObject context){
        List<JSONObject> accurateStandardWords = new ArrayList<>();

        // A missing final_dataSet defaults to an empty list, so the result then holds only the
        // dataset synonyms.
        List<JSONObject> final_dataset = (List<JSONObject>) context.getOrDefault("final_dataSet", new ArrayList<JSONObject>());
        log.info("final_dataset:{}", final_dataset);
        if(CollectionUtils.isNotEmpty(final_dataset)) {
            for(JSONObject dataSet : final_dataset) {
                JSONArray schemas = dataSet.getJSONArray("fieldSchema");
                for(Object schemaObj : schemas) {
                    JSONObject schema = (JSONObject) schemaObj;
                    // Only fields whose dataType equals the NUMERIC code, ignoring case, become
                    // candidates. For example, a numeric field titled Sales in a data set with
                    // applicationCode A yields standard_name Sales, match_words [Sales] and
                    // applicationCodes [A].
                    if(!StringUtils.isEmpty(schema.getString("dataType")) && DataTypeCode.NUMERIC.getCode().equalsIgnoreCase(schema.getString("dataType"))) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("applicationCodes", Arrays.asList(dataSet.getString("applicationCode")));
                        jsonObject.put("version", dataSet.getString("version"));
                        jsonObject.put("standard_name", schema.getString("title"));
                        jsonObject.put("match_words", Arrays.asList(schema.getString("title")));
                        // Both entity_type and dataSources mark the entry as derived from a
                        // dataset field.
                        jsonObject.put("entity_type", "dataset");
                        jsonObject.put("dataSources", "dataset");
                        accurateStandardWords.add(jsonObject);
                    }
                }
            }
        }
        log.info("accurateStandardWords:{}", accurateStandardWords);
        // 获取检索到的指标同义词中涉及到的数据集
        List<JSONObject> standardSynonymsWords = SearchMetricTargetMixExecutor.getStandardSynonymsWords(context, "dataset");
        if(CollectionUtils.isNotEmpty(standardSynonymsWords)) {
            accurateStandardWords.addAll(standardSynonymsWords);
        }
        return accurateStandardWords;
    }

    /**
     * 翻译
     * @param key
     * @return com.alibaba.fastjson.JSONObject
     */
    private JSONObject translateMetric(String key){
        // The service is looked up from the Spring context on every call; doProcess reads the
        // zh_CN and zh_TW keys of its cnAndTw result.
        TranslateService bean = SpringContextUtil.getBean(TranslateService.class);
        return bean.cnAndTw(key);
    }
}
