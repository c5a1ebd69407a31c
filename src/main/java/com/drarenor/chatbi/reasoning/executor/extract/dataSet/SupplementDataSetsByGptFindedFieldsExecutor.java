/*
 * Settles the dataset ids to query after a model has picked tables and fields under "TableFilter".
 * Only picked tables listed in "dataSets_with_permission" are kept. Each picked field that none of
 * the picked tables covers then adds one dataset from "mayBeSupplementedMap", which maps field
 * names to candidate datasets. A field with one candidate adds that candidate directly. A field
 * with several adds the one scoring highest on shared fields, join fields from stored
 * relationships, shared modules and shared subsystems. The relationship lookup overwrites
 * "datasetIds" in the shared context.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据gpt选中的字段补全数据集
 */
public class SupplementDataSetsByGptFindedFieldsExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(SupplementDataSetsByGptFindedFieldsExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        // This uses the same gate as the other dataset executors, the presence of
        // "scelect_dataSet".
        return context.containsKey("scelect_dataSet");
    }

    /**
     * The result always goes to "matched_table_ids_es". It is empty when none of the model's
     * tables is in "dataSets_with_permission". It is the model's permitted ids when there is
     * nothing to supplement. Otherwise it is the permitted selected sets plus one set per
     * remaining field, with duplicates removed by id.
     */
    @Override
    public Output doProcess(JSONObject context) {
        //获得map
        Map<String, Set<JSONObject>> mayBeSupplementedMap = (HashMap<String, Set<JSONObject>>) context.getOrDefault("mayBeSupplementedMap", new HashMap<>());

        //从gpt获取到的大模型选择的数据集以及字段
        JSONObject tableFilter = context.getJSONObject("TableFilter");
        // Selected tables are dataset ids, and selected fields are field names looked up as keys
        // of mayBeSupplementedMap.
        JSONArray selected_tables = tableFilter.getJSONArray("selected_tables");
        JSONArray selected_fields = tableFilter.getJSONArray("selected_fields");

        //大模型选择的数据集
        List<String> datasetIdsSelectedByGpt = selected_tables.stream()
                .filter(id -> Objects.nonNull(id))
                .map(id -> (String) id)
                .collect(Collectors.toList());

        // The permission list acts as a whitelist: picked ids missing from it are dropped. The
        // kept datasets follow this list's order, not the model's order.
        List<JSONObject> dataSets_with_permission = (List<JSONObject>) context.getOrDefault("dataSets_with_permission", new ArrayList<>());

        //得到gpt真正选中的数据集
        List<JSONObject> dataSetsSelectedByGpt = dataSets_with_permission.stream()
                .filter(dataSet -> datasetIdsSelectedByGpt.contains(dataSet.getString("datasetId")))
                .collect(Collectors.toList());

        //目的在于补全大模型选择的数据集，通过选中的字段从索引得到的数据集中根据规则选择
        if (CollectionUtils.isEmpty(dataSetsSelectedByGpt)) {
            log.info("gpt选择的数据集为空或没有权限");
            return Output.through("matched_table_ids_es", new ArrayList<>());
        }

        if (MapUtils.isEmpty(mayBeSupplementedMap) || CollectionUtils.isEmpty(selected_fields)) {
            log.info("字段和关系映射为空或gpt选择的字段为空");
            return Output.through("matched_table_ids_es", dataSetsSelectedByGpt.stream().map(dataSet -> dataSet.getString("datasetId")).collect(Collectors.toList()));
        }

        //进一步过滤出来大模型真正选中的字段
        List<String> selectedFieldsAfterFilter =
                filterHallucinationOrDuplicateSelectFields(mayBeSupplementedMap, selected_fields, datasetIdsSelectedByGpt);

        // Reaching this means every picked field was either unknown to the map or already covered
        // by a picked table.
        if (CollectionUtils.isEmpty(selectedFieldsAfterFilter)) {
            log.info("gpt选择的字段为幻觉字段或重复字段:{}", selected_fields);
            return Output.through("matched_table_ids_es", dataSetsSelectedByGpt.stream().map(dataSet -> dataSet.getString("datasetId")).collect(Collectors.toList()));
        }

        //在原Map范围内 只获取大模型匹配上的字段
        Map<String, Set<JSONObject>> mayBeSupplementedMap4Score = mayBeSupplementedMap.entrySet().stream()
                .filter(entry -> {
                    // Keys are field names, so only fields that survived the filter are scored.
                    if (selectedFieldsAfterFilter.contains(entry.getKey())) {
                        return true;
                    }
                    return false;
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        //通过打分规则综合挑选数据集
        List<JSONObject> dataSetsAfterSupplementation =
                supplementDataSets(context, mayBeSupplementedMap4Score, datasetIdsSelectedByGpt, dataSetsSelectedByGpt);

        //将最终挑选到的数据集id作为全局变量
        return Output.through("matched_table_ids_es",
                dataSetsAfterSupplementation.stream().map(dataset -> dataset.getString("datasetId")).distinct().collect(Collectors.toList()));

    }

    /**
     * 过滤幻觉字段以及已被大模型所选数据集覆盖的字段
     *
     * @param mayBeSupplementedMap
     * @param selected_fields
     * @param dataSetsSelectedByGpt
     * @return
     */
    private List<String> filterHallucinationOrDuplicateSelectFields(Map<String, Set<JSONObject>> mayBeSupplementedMap,
                                                                    JSONArray selected_fields,
                                                                    List<String> dataSetsSelectedByGpt) {
        // A field survives only if the map has a non-empty candidate set for it and none of those
        // candidates is a picked id. For example, with amount→{D1,D2} and D2 picked, "amount" is
        // dropped; region→{D3} is kept; and "foo", which has no entry, is dropped. Coverage is
        // checked against all picked ids, including those without permission.
        List<String> selectedFieldsAfterFilter = selected_fields.stream()
                .filter(field -> {
                    if (CollectionUtils.isEmpty(mayBeSupplementedMap.get(field))) {
                        return false;
                    }

                    // retainAll works on this freshly collected list, so the map's sets are left
                    // unchanged.
                    List<String> dataSetIds = mayBeSupplementedMap.get(field).stream()
                            .map(dataset -> dataset.getString("datasetId"))
                            .collect(Collectors.toList());
                    dataSetIds.retainAll(dataSetsSelectedByGpt);

                    if (dataSetIds.size() > 0) {
                        return false;
                    }
                    return true;
                })
                .map(field -> field.toString())
                .collect(Collectors.toList());
        return selectedFieldsAfterFilter;
    }

    /**
     * 根据相应的打分规则，补充数据集
     *
     * @param context
     * @param mayBeSupplementedMap
     * @param datasetIdsByGpt
     * @param dataSetsSelectedByGpt
     * @return
     */
    private List<JSONObject> supplementDataSets(JSONObject context,
                                                Map<String, Set<JSONObject>> mayBeSupplementedMap,
                                                List<String> datasetIdsByGpt,
                                                List<JSONObject> dataSetsSelectedByGpt) {
        //匹配到的gpt所选字段中可能被补全的数据集
        List<JSONObject> dataSetsAfterSupplementation = new ArrayList<>();

        //匹配到的字段的所有的数据集id
        List<String> mayBeSupplementedDataSetIds = mayBeSupplementedMap.entrySet().stream()
                .flatMap(entry -> entry.getValue().stream().map(value -> value.getString("datasetId"))
                        .collect(Collectors.toList()).stream()).collect(Collectors.toList());

        // The permitted picked datasets come first, so the result always starts with them. A
        // candidate added by several fields appears several times until the caller's distinct()
        // removes the repeats.
        dataSetsAfterSupplementation.addAll(dataSetsSelectedByGpt);

        // Each remaining field contributes exactly one dataset, and every set here is non-empty
        // because of the earlier filter.
        for (Map.Entry<String, Set<JSONObject>> entry : mayBeSupplementedMap.entrySet()) {
            // 匹配到的字段所属的可能被补全的表<表1：字段1，字段2....、表2:字段1，字段2...>

            //规则：没超过一个表时，找到相应字段匹配上的唯一的表
            if (entry.getValue().size() == 1) {
                // A lone candidate is taken without scoring.
                dataSetsAfterSupplementation.addAll(entry.getValue());
                continue;
            }

            //当有多个表时，取得分最高的表
            dataSetsAfterSupplementation.add(getMaxScoreDataSet(dataSetsSelectedByGpt,
                    entry.getValue(),
                    context,
                    mayBeSupplementedDataSetIds,
                    datasetIdsByGpt));
        }

        // This list holds the full dataset objects, and the caller reduces it to distinct ids.
        return dataSetsAfterSupplementation;
    }

    /**
     * Each candidate's score is summed over every permitted picked dataset. The relationships are
     * fetched again on each call, meaning once for each field that has several candidates.
     */
    private JSONObject getMaxScoreDataSet(List<JSONObject> dataSetsSelectedByGpt,
                                          Set<JSONObject> targetDataSets,
                                          JSONObject context,
                                          List<String> mayBeSupplementedDataSetIds,
                                          List<String> datasetIdsByGpt) {

        //检索gpt所选数据集与可能被补全的数据集之间的直接关系
        List<JSONObject> straightRelationships = getStraightRelationships(context,
                datasetIdsByGpt,
                mayBeSupplementedDataSetIds);

        List<TableScore> results = new ArrayList<>();

        //对每个候选表累加其与gpt所选每个表的得分
        for (JSONObject targetDataSet : targetDataSets) {
            int totalScore = 0;
            for (JSONObject sourceDataSet : dataSetsSelectedByGpt) {
                //公共字段数量
                int commonFieldCount = countCommonFields(targetDataSet, sourceDataSet);

                //表关系字段数量
                int relationFieldCount = countRelationFields(straightRelationships, targetDataSet.getString("datasetId"), sourceDataSet.getString("datasetId"));

                //在指定模块数量
                int moduleMatchCount = countCommonModules(targetDataSet, sourceDataSet);

                //同子系统的模块数量
                int systemMatchCount = countCommonSubsystems(targetDataSet, sourceDataSet);

                int sa = 0;//有公共字段或关系字段时：基础1000分，每个关系字段50分，每个公共字段1分
                // Shared or join fields give a 1000 base score, so they outweigh module and
                // subsystem matches. For example, 3 shared fields, 1 join field, 2 shared modules
                // and 1 shared subsystem give 1053 + 4 + 1 = 1058 for that pair, while a pair with
                // none of the first two scores only sb + sc.
                if (commonFieldCount > 0 || relationFieldCount > 0) {
                    sa = (commonFieldCount + relationFieldCount * 50) + 1000;
                }

                int sb = moduleMatchCount * 2;//每个公共模块2分
                int sc = systemMatchCount;//同子系统的模块数量 每个一分
                int scoreAB = sa + sb + sc;

                totalScore = totalScore + scoreAB;
            }

            results.add(new TableScore(targetDataSet, totalScore));

        }

        // The sort is descending and stable, so a tie goes to the candidate met first while
        // iterating the Set.
        List<TableScore> sortedList = results.stream()
                .sorted((t1, t2) -> Integer.compare(t2.getScore(), t1.getScore()))
                .collect(Collectors.toList());

        // The list is never empty here, because the caller sends only sets with at least two
        // candidates.
        return sortedList.get(0).getDataSet();
    }

    private List<JSONObject> getStraightRelationships(JSONObject context,
                                                      List<String> sourceDataSetIds,
                                                      List<String> targetDataSetIds) {

        // Both the picked ids and all candidate ids go into one query. Duplicates from fields
        // sharing candidates are kept.
        List<String> allIds = new ArrayList<>();
        allIds.addAll(sourceDataSetIds);
        allIds.addAll(targetDataSetIds);

        // This replaces any earlier "datasetIds" in the shared context. Steps that run later see
        // this combined list.
        context.put("datasetIds", allIds);

        List<JSONObject> straightRelationships = Optional.ofNullable(Retrieve.MATCH_STRAIGHT_TABLE_RELATIONSHIPS.retrieve(context))
                .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                        .collect(Collectors.toList())).orElse(new ArrayList<>());

        // An empty result becomes null, and countRelationFields treats null as zero join fields.
        return CollectionUtils.isEmpty(straightRelationships) ? null : straightRelationships;
    }

    /**
     * Fields count as shared when their "name" values match. A missing fieldSchema throws inside
     * the try, is logged, and counts as 0.
     */
    private int countCommonFields(JSONObject dataSetA, JSONObject dataSetB) {
        try {
            Set<String> namesA = dataSetA.getJSONArray("fieldSchema").stream()
                    .map(JSONObject.class::cast)
                    .map(f -> f.getString("name"))
                    .collect(Collectors.toSet());

            Set<String> namesB = dataSetB.getJSONArray("fieldSchema").stream()
                    .map(JSONObject.class::cast)
                    .map(f -> f.getString("name"))
                    .collect(Collectors.toSet());

            // 计算交集
            namesA.retainAll(namesB);
            return namesA.size();  // 交集元素个数
        } catch (Exception e) {
            log.error("求字段交集异常:{}", e);
        }

        return 0;
    }

    /**
     * The first relationship whose "tables" lists both ids decides the count, which is the size of
     * its "on" array.
     */
    private int countRelationFields(List<JSONObject> relsList, String idA, String idB) {
        try {
            if (CollectionUtils.isEmpty(relsList)) {
                return 0;
            }

            for (JSONObject rel : relsList) {
                if (rel.getJSONArray("tables").contains(idA) && rel.getJSONArray("tables").contains(idB)) {
                    return rel.getJSONArray("on").size();
                }
            }
        } catch (Exception e) {
            log.error("求关系字段数异常:{}", e);
        }

        return 0;
    }

    /**
     * Modules count as shared when their "name" values match, and any missing array scores 0.
     */
    private int countCommonModules(JSONObject dataSetA, JSONObject dataSetB) {
        try {
            // 提取两个列表中的模块名称到Set中
            Set<String> modulesA = dataSetA.getJSONArray("modules").stream()
                    .map(JSONObject.class::cast)
                    .map(m -> m.getString("name")).collect(Collectors.toSet());

            Set<String> modulesB = dataSetB.getJSONArray("modules").stream()
                    .map(JSONObject.class::cast)
                    .map(m -> m.getString("name")).collect(Collectors.toSet());

            // 计算交集
            modulesA.retainAll(modulesB);

            return modulesA.size();
        } catch (Exception e) {
            log.error("模块匹配异常:{}", e);
        }

        return 0;
    }

    /**
     * Subsystems are pooled across all modules of each dataset and compared as strings, so a
     * subsystem reached through several modules counts once.
     */
    private int countCommonSubsystems(JSONObject dataSetA, JSONObject dataSetB) {
        try {
            Set<String> subsA = dataSetA.getJSONArray("modules").stream()
                    .map(JSONObject.class::cast)
                    .flatMap(m -> m.getJSONArray("subsystems").stream().map(s -> s.toString())
                            .collect(Collectors.toList()).stream())
                    .collect(Collectors.toSet());

            Set<String> subsB = dataSetB.getJSONArray("modules").stream()
                    .map(JSONObject.class::cast)
                    .flatMap(m -> m.getJSONArray("subsystems").stream().map(s -> s.toString())
                            .collect(Collectors.toList()).stream())
                    .collect(Collectors.toSet());

            subsA.retainAll(subsB);
            return subsA.size();
        } catch (Exception e) {
            log.error("子系统匹配异常:{}", e);
        }

        return 0;
    }

    /**
     * This pairs a candidate with its summed score, and Lombok generates the constructor and the
     * getters used in the sort.
     */
    @Data
    @AllArgsConstructor
    class TableScore {
        JSONObject dataSet;
        int score;
    }
}
