/*
 * Finds which dataset fields the user's question mentions and maps each matched word to the
 * retrieved datasets that contain it. doProcess runs four stages in order, each taking the
 * previous stage's map. searchDatasetsByQuestionMsg retrieves candidate datasets, and
 * getMatchedFieldsAndDataSetsMap builds a word-to-datasets index by substring matching of field
 * titles. getMatchestFieldsAndDataSetsMap narrows the index to the words returned by
 * DataProcessAfterSearchExecutor.getMatchestWords, and filterMatchestFieldsAndDataSetsMap drops
 * datasets the permission filter rejects when the metric switch is on. An empty result at any
 * stage ends with a bare Output.through(), so no "matchestFieldsAndDataSetsMap" key is emitted.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.executor.extract.DataProcessAfterSearchExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 匹配字段对应的数据集
 * 1.根据问句检索数据集，找出问句中出现的字段与数据集的映射
 * 2.只保留最长匹配词对应的映射
 * 3.开启指标权限时，对最长词对应的数据集进行权限过滤，去掉无可用数据集的字段
 */
public class SearchMatchestFieldAndDataSetsExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(SearchMatchestFieldAndDataSetsExecutor.class);

    /**
     * Runs only when the context carries the "scelect_dataSet" key, the same condition
     * SearchTableExecutor uses.
     */
    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_dataSet");
    }

    @Override
    public Output doProcess(JSONObject context) {
        // The same Question supplies the message used for retrieval, for matching and for
        // narrowing below.
        Question question = context.getObject("question", Question.class);
        //检索数据集
        List<JSONObject> dataSets = searchDatasetsByQuestionMsg(context, question);
        if(CollectionUtils.isEmpty(dataSets)){
            log.info("未检索到相关数据集");
            return Output.through();
        }
        //遍历数据集获取字段和数据集的映射
        Map<String, Set<JSONObject>> matchedFieldsAndDataSetsMap = getMatchedFieldsAndDataSetsMap(question, dataSets);
        if(MapUtils.isEmpty(matchedFieldsAndDataSetsMap)){
            log.error("未检索到相关字段和数据集的映射");
            return Output.through();
        }
        //获得最长匹配词的映射
        Map<String, Set<JSONObject>> matchestFieldsAndDataSetsMap = getMatchestFieldsAndDataSetsMap(question, matchedFieldsAndDataSetsMap);
        if(MapUtils.isEmpty(matchestFieldsAndDataSetsMap)){
            log.error("最长词过滤后为空");
            return Output.through();
        }

        //获取最长词对应的数据集的权限
        Map<String, Set<JSONObject>> matchestFieldsAndDataSetsMapWithPermission = filterMatchestFieldsAndDataSetsMap(context, matchestFieldsAndDataSetsMap);
        if(MapUtils.isEmpty(matchestFieldsAndDataSetsMapWithPermission)){
            log.error("权限过滤后为空");
            return Output.through();
        }
        // The emitted map is keyed by matched word, which is a field title or one of its
        // zh_TW/zh_CN translations, with the datasets containing it as values.
        return Output.through("matchestFieldsAndDataSetsMap", matchestFieldsAndDataSetsMapWithPermission);
    }

    /**
     * When the metric switch is off, the input map itself is returned. Otherwise a new map is
     * built in which each word keeps only datasets whose datasetId is among the filter's results,
     * and words left with none are dropped. Example: {"销售额": {A, B}, "地区": {B}} with only A
     * permitted gives {"销售额": {A}}.
     */
    private Map<String, Set<JSONObject>> filterMatchestFieldsAndDataSetsMap(JSONObject context, Map<String, Set<JSONObject>> matchestFieldsAndDataSetsMap) {
        Map<String, Set<JSONObject>> matchestFieldsAndDataSetsMapWithPermission = new HashMap<>();
        // Datasets of all words are flattened into one list so the permission filter is called
        // once; a dataset shared by several words appears once per word.
        List<JSONObject> matchestDataSets = matchestFieldsAndDataSetsMap.entrySet().stream()
                .flatMap(entry1 -> entry1.getValue().stream())
                .collect(Collectors.toList());
        if(ConvertorJsonCommonMethod.queryMetricSwitch(context)){
            DataSetPermissionFilterExecutor dataSetPermissionFilterExecutor = new DataSetPermissionFilterExecutor();
            List<JSONObject> dataSetsWithPermission = dataSetPermissionFilterExecutor.filterMetricPermission(context, matchestDataSets);
            // A null or empty filter result becomes an empty list, which removes every word and
            // yields an empty map.
            if(CollectionUtils.isEmpty(dataSetsWithPermission)){
                dataSetsWithPermission = new ArrayList<>();
            }
            List<String> idsWithPermission = dataSetsWithPermission.stream().map(dataSet -> dataSet.getString("datasetId")).collect(Collectors.toList());
            for (Map.Entry<String, Set<JSONObject>> entry : matchestFieldsAndDataSetsMap.entrySet()) {
                Set<JSONObject> value = entry.getValue();
                Set<JSONObject> collect = value.stream().filter(v -> idsWithPermission.contains(v.getString("datasetId"))).collect(Collectors.toSet());
                if(CollectionUtils.isNotEmpty(collect)){
                    matchestFieldsAndDataSetsMapWithPermission.put(entry.getKey(),collect);
                }
            }
            return matchestFieldsAndDataSetsMapWithPermission;
        }else {
            return matchestFieldsAndDataSetsMap;
        }
    }

    /**
     * Each matched word is wrapped under "compare_field", the shape getMatchestWords takes. Map
     * entries are then kept when their key is among the returned words' "compare_field" values.
     */
    private Map<String, Set<JSONObject>> getMatchestFieldsAndDataSetsMap(Question question, Map<String, Set<JSONObject>> matchedFieldsAndDataSetsMap) {
        List<JSONObject> words = matchedFieldsAndDataSetsMap.entrySet().stream().map(entry -> {
            JSONObject word = new JSONObject();
            word.put("compare_field", entry.getKey());
            return word;
        }).collect(Collectors.toList());
        List<JSONObject> matchestWords = DataProcessAfterSearchExecutor.getMatchestWords(words, question.getMessage());
        List<String> matchestFileds = matchestWords.stream().map(matchestWord -> matchestWord.getString("compare_field")).collect(Collectors.toList());
        return matchedFieldsAndDataSetsMap.entrySet().stream().filter(stringSetEntry -> {
            return matchestFileds.contains(stringSetEntry.getKey());
        }).collect(Collectors.toMap(Map.Entry::getKey,Map.Entry::getValue));
    }

    /**
     * 遍历数据集的字段集合，判断字段名或多语言包中的值是否在问句中出现，即找出与当前数据集的“匹配字段”
     */
    private Map<String, Set<JSONObject>> getMatchedFieldsAndDataSetsMap(Question question, List<JSONObject> dataSets) {
        // Builds an inverted index from matched word to the datasets whose fieldSchema contains
        // it. Example: for the message "各地区销售额", dataset D1 titled "销售额" and D2 titled "地区" give
        // {"销售额": {D1}, "地区": {D2}}. Matching is plain substring containment.
        String userMessage = question.getMessage();
        Map<String, Set<JSONObject>> fieldAndDataSetsMap = new HashMap<>();
        for (JSONObject dataSet : dataSets) {
            List<String> matchedFields = dataSet.getJSONArray("fieldSchema").stream()
                    .map(JSONObject.class::cast)
                    .flatMap(fieldShcema -> {
                        List<String> fields = new ArrayList<>();
                        // The title is tested with a null check, like the two lang values
                        // below.
                        String title = fieldShcema.getString("title");
                        if(title != null && userMessage.contains(title)){
                            fields.add(fieldShcema.getString("title"));
                        }
                        // Translations come from lang.title.zh_TW and lang.title.zh_CN, and each
                        // is added only when present and contained in the message.
                        if(MapUtils.isNotEmpty(fieldShcema.getJSONObject("lang"))){
                            if(MapUtils.isNotEmpty(fieldShcema.getJSONObject("lang").getJSONObject("title"))){
                                String ZH_TW = fieldShcema.getJSONObject("lang").getJSONObject("title").getString("zh_TW");
                                String ZH_CN = fieldShcema.getJSONObject("lang").getJSONObject("title").getString("zh_CN");
                                if(ZH_TW != null && userMessage.contains(ZH_TW)){
                                    fields.add(ZH_TW);
                                }
                                if(ZH_CN != null && userMessage.contains(ZH_CN)){
                                    fields.add(ZH_CN);
                                }
                            }
                        }
                        return fields.stream();
                    })
                    .distinct()
                    .collect(Collectors.toList());
            for (String matchedField : matchedFields) {
                // Attaches the dataset to the word's existing set or starts a new one; the HashSet
                // ignores repeats.
                Set<JSONObject> matchedDataSets = fieldAndDataSetsMap.getOrDefault(matchedField,new HashSet<>());
                matchedDataSets.add(dataSet);
                fieldAndDataSetsMap.put(matchedField,matchedDataSets);
            }
        }
        return fieldAndDataSetsMap;
    }

    /**
     * Puts the message under "userMessage" in the context before retrieval. Picks the V2 retrieval
     * when the product version equals the flagship code and V1 otherwise, including a null
     * version. Returns each hit's "_source" document, or an empty list when retrieval returns
     * null.
     */
    private List<JSONObject> searchDatasetsByQuestionMsg(JSONObject context, Question question) {
        String productVersion = question.getProductVersion();
        context.put("userMessage",question.getMessage());
        Retrieve retrieve = ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)
                ?Retrieve.MATCH_DATASETS_BY_QUESTIONMSG_V2:Retrieve.MATCH_DATASETS_BY_QUESTIONMSG_V1;
        return Optional.ofNullable(retrieve.retrieve(context))
                .map(temps->temps.getJSONObject("hits")
                        .getJSONArray("hits")
                        .stream()
                        .map(hit -> ((JSONObject)hit).getJSONObject("_source"))
                        .collect(Collectors.toList()))
                .orElse(Lists.newArrayList());
    }

}
