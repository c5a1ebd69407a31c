/*
 * Checks a model's chain-of-thought SQL plan against the datasets matched for a question, and
 * gives the model one more try when the plan cites unknown datasets or fields or reports an
 * incomplete data source. The product version picks the context key for the result, the prompt
 * executor and the dataset retrieval. Before the rerun, the executor keeps the question's fixed
 * datasets or widens them through relation searches, keeping only datasets and relations that pass
 * queryPermission4DataSet. It rewrites keys in the shared context so the rerun sees the new
 * inputs. A second failure ends the pipeline; success passes on explanation lines and a trimmed
 * plan.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.executor.ExecutorFactory;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.service.KnowledgemapsService;
import com.google.common.collect.Lists;

import groovy.lang.Tuple2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class CotFieldCheckExecutor implements Executor {
    /**
     * Largest number of retrieved datasets that the retry may use directly. The test is "<=", so
     * exactly 15 still takes that path; 16 switches to narrowing by module names.
     */
    public static final Integer maxDatasetCount = 15;

    @Override
    public boolean onCondition(JSONObject context) {
        // Only the presence of this key is tested; its value is not read here.
        return context.containsKey("scelect_dataSet");
    }

    @Override
    public Output doProcess(JSONObject context) {
        final Executor CALL_GPT_WITH_COT_REPEATABLE_PROMPT;
        final Retrieve datasetRetrieve;
        String problemSolvingGptName;
        // Standard edition uses the V1 key, executor and retrieval; any other version, null
        // included, uses V2.
        String productVersion = context.getObject("question", Question.class).getProductVersion();
        if (ProductVersionEnum.STANDARD_EDITION.getCode().equals(productVersion)) {
            problemSolvingGptName = "nl2sql_cot_V1";
            CALL_GPT_WITH_COT_REPEATABLE_PROMPT = ExecutorFactory.CALL_GPT_WITH_COT_REPEATABLE_PROMPT_V1;
            datasetRetrieve = Retrieve.DATASET_V1;
        } else{
            problemSolvingGptName = "nl2sql_cot_V2";
            CALL_GPT_WITH_COT_REPEATABLE_PROMPT = ExecutorFactory.CALL_GPT_WITH_COT_REPEATABLE_PROMPT_V2;
            datasetRetrieve = Retrieve.DATASET_V2;
        }

        //第一次cot、字段校验
        JSONObject problemSolvingGptResult = context.getJSONObject(problemSolvingGptName);
        // getErrorMsg iterates sqlExplain, so a missing result or an empty array ends the run here
        // with success false and the error reply key.
        if (Objects.isNull(problemSolvingGptResult) || CollectionUtils.isEmpty(problemSolvingGptResult.getJSONArray("sqlExplain"))){
            return Output.finish("success", false)
                    .keep("reply", "message.scrumbi.nl2sql.cot.error");
        }
        // An absent final_dataSet gives an empty list, and then every dataset id cited by the plan
        // is reported as missing.
        List<JSONObject> datasetsMatchedTable = (List<JSONObject>) context.getOrDefault("final_dataSet", new ArrayList<>());
        List<JSONObject> errorDetails = getErrorMsg(problemSolvingGptResult, datasetsMatchedTable);
        // Example: if the plan has no field errors but isDataSourceComplete is false, the text
        // becomes a newline plus the model's note. That text is non-empty, so the retry still
        // runs.
        String errorDetailsStr= "";
        if (CollectionUtils.isNotEmpty(errorDetails)){
            errorDetailsStr = JSONObject.toJSONString(errorDetails);
        }
        // getBooleanValue yields false for an absent flag, so a missing flag counts as incomplete.
        if (!problemSolvingGptResult.getBooleanValue("isDataSourceComplete")){
            errorDetailsStr += "\n" + problemSolvingGptResult.getString("dataSourceValidation");
        }
        // Both checks passed, so the context goes on unchanged.
        if (StringUtils.isEmpty(errorDetailsStr)){
            return Output.through();
        }

        JSONObject errorMsg = new JSONObject();
        errorMsg.put("feedbackType", "数据源校验失败");
        errorMsg.put("errorDetails", errorDetailsStr);

        // The failure description is stored in the shared context before the rerun is called, and
        // it stays there for later steps.
        context.put("errorMsg", errorMsg);

        //校验不通过时，重新确定数据集和关系，再次cot，再次校验
        Question question = context.getObject("question", Question.class);

        // This stays empty in the fixed-dataset branch, where relationIds in the context is not
        // rewritten.
        List<String> relationIds4Cot = new ArrayList<>();
        // This is the same list object, so later metricId and metricName writes change the JSON
        // objects still held under final_dataSet.
        List<JSONObject> datasets4Cot = datasetsMatchedTable;

        Output output;
        // The question names its datasets, so the rerun reuses them with no permission check and
        // no relation search.
        if (CollectionUtils.isNotEmpty(question.getDatasetIdList())) {
            //不校验权限，用原数据集再次cot、字段校验
            for (JSONObject dataset4Cot : datasets4Cot) {
                // Each dataset also gets its id and name under metricId and metricName before
                // metricData and metricDataMd are rebuilt from the context.
                dataset4Cot.put("metricId", dataset4Cot.getString("datasetId"));
                dataset4Cot.put("metricName", dataset4Cot.getString("datasetName"));
            }
            context.put("final_dataSet", datasets4Cot);
            context.put("metricData", PromptExecutor.getMetricData(context));
            context.put("metricDataMd", PromptExecutor.getMetricDataMd(context));
            // The rerun's result replaces the first result under the same key, so later steps read
            // the second attempt.
            output = CALL_GPT_WITH_COT_REPEATABLE_PROMPT.doProcess(context);
            problemSolvingGptResult = output.getOutputContext().getJSONObject(problemSolvingGptName);
            context.put(problemSolvingGptName, problemSolvingGptResult);
            if (Objects.isNull(problemSolvingGptResult) || CollectionUtils.isEmpty(problemSolvingGptResult.getJSONArray("sqlExplain"))){
                return Output.finish("success", false)
                        .keep("reply", "message.scrumbi.nl2sql.cot.error");
            }
            // The rerun is checked against the same list, because datasets4Cot and
            // datasetsMatchedTable are one object here.
            errorDetails = getErrorMsg(problemSolvingGptResult, datasetsMatchedTable);

        }
        else {  //问题无限定数据集

            // These ids are put in the context as the filter for the table-relation search.
            List<String> datasetIds = datasetsMatchedTable.stream().map(dataset -> dataset.getString("datasetId")).collect(Collectors.toList());
            context.put("datasetIds", datasetIds);
            // Every retrieval in this method reads the _source of each entry under hits.hits. A
            // null response becomes an empty list.
            List<JSONObject> tableRelations = Optional.ofNullable(Retrieve.MATCH_TABLE_RELATIONS.retrieve(context))
                    .map(temps -> temps.getJSONObject("hits")
                            .getJSONArray("hits")
                            .stream()
                            .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                            .collect(Collectors.toList()))
                    .orElse(new ArrayList<>());
            // Unless exactly one dataset matched, each table-relation record keeps only relations
            // whose target_table is one of the matched ids. A JSON round-trip turns the kept list
            // back into a JSONArray.
            if (CollectionUtils.isNotEmpty(tableRelations) && 1 != datasetIds.size()) {
                for (JSONObject tableRelation : tableRelations) {
                    List<JSONObject> relations = tableRelation.getJSONArray("relations").stream()
                            .map(JSONObject.class::cast)
                            .filter(relation -> datasetIds.contains(relation.getString("target_table")))
                            .collect(Collectors.toList());
                    tableRelation.put("relations", JSONArray.parseArray(JSONArray.toJSONString(relations)));
                }
            }
            // Example: relations with relation_ids [r1,r2] and [r2] give [r1,r2].
            List<String> relationIds = tableRelations.stream().flatMap(tableRelation -> tableRelation.getJSONArray("relations").stream())
                    .map(relation -> ((JSONObject) relation)).map(json -> json.getJSONArray("relation_ids"))
                    .flatMap(relation_ids -> relation_ids.stream()).map(Object::toString).distinct().collect(Collectors.toList());


            context.put("relationIds", relationIds);
            // Each relationship record returned for these ids lists the dataset ids it joins under
            // tables.
            List<JSONObject> relationships = Optional.ofNullable(Retrieve.MATCH_TABLE_RELATIONSHIPS.retrieve(context))
                    .map(temps -> temps.getJSONObject("hits")
                            .getJSONArray("hits")
                            .stream()
                            .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                            .collect(Collectors.toList()))
                    .orElse(new ArrayList<>());

            // relationships结果集中的相关数据集，如果没有权限就把relationships从结果集中去除
            List<String> dataSetIdsMatchedTableRelation = relationships.stream().flatMap(relationship -> {
                JSONArray tables = relationship.getJSONArray("tables");
                return tables.stream().map(Object::toString);
            }).distinct().collect(Collectors.toList());
            // If the permission call fails or grants nothing, this list is empty and every
            // relationship is filtered out below.
            List<String> dataSetIdsMatchedTableRelationWithPermission = queryPermission4DataSet(context, dataSetIdsMatchedTableRelation);
            // A relationship is kept only when all of its tables are permitted.
            List<String> relationIdsWithPermission = relationships.stream().filter(relationship ->
                    dataSetIdsMatchedTableRelationWithPermission.containsAll(relationship.getJSONArray("tables")))
                    .map(relationship -> relationship.getString("id"))
                    .collect(Collectors.toList());

            // This changes the same objects held in tableRelations. Each record keeps only
            // relations whose every id is permitted, and records left with no relations are
            // dropped.
            List<JSONObject> tableRelationsWithPermission = tableRelations.stream().map(tableRelation -> {
                List<JSONObject> relations = tableRelation.getJSONArray("relations").stream()
                        .map(JSONObject.class::cast)
                        .filter(relation -> relationIdsWithPermission.containsAll(relation.getJSONArray("relation_ids")))
                        .collect(Collectors.toList());
                tableRelation.put("relations", JSONArray.parseArray(JSONArray.toJSONString(relations)));
                return tableRelation;
            }).filter(tableRelation -> CollectionUtils.isNotEmpty(tableRelation.getJSONArray("relations"))).collect(Collectors.toList());

            // The flag is cleared when any pair of matched datasets has no permitted relation, or
            // when there is nothing to pair.
            Boolean ifAllFindedRelations = true;
            //第一次命中的数据集两两组合查找关系id，都能找到时只取关系涉及的数据集，否则取当前权限下的全量数据集
            JSONArray relationIdsByFindedDatasets = new JSONArray();
            if (datasetIds.size() > 1 && CollectionUtils.isNotEmpty(tableRelationsWithPermission)){
                // Builds every unordered pair of matched ids. For [a,b,c] that is (a,b), (a,c) and
                // (b,c), n(n-1)/2 pairs in all.
                List<Tuple2<String, String>> result = IntStream.range(0, datasetIds.size())
                        .boxed()
                        .flatMap(i -> IntStream.range(i + 1, datasetIds.size())
                                .mapToObj(j -> new Tuple2<>(datasetIds.get(i), datasetIds.get(j))))
                        .collect(Collectors.toList());

                for (Tuple2 tuple2 : result) {
                    //存在至少一个关系id
                    boolean pairFound = false;
                    // A pair counts as found when a record has one side as source_table and lists
                    // the other as a target with non-empty ids. Ids are collected from every such
                    // record, in either direction.
                    for (JSONObject tableRelation : tableRelationsWithPermission) {
                        Map<String, JSONArray> map = new HashMap<>();
                        // If a record lists the same target_table twice, the later entry
                        // overwrites the earlier one in this map.
                        tableRelation.getJSONArray("relations").forEach(relation -> map.put(((JSONObject) relation).getString("target_table"), ((JSONObject) relation).getJSONArray("relation_ids")));

                        if (tableRelation.getString("source_table").equals(tuple2.getV1()) && CollectionUtils.isNotEmpty(map.get(tuple2.getV2()))){
                            relationIdsByFindedDatasets.addAll(map.get(tuple2.getV2()));
                            pairFound = true;
                        } else if (tableRelation.getString("source_table").equals(tuple2.getV2()) && CollectionUtils.isNotEmpty(map.get(tuple2.getV1()))){
                            relationIdsByFindedDatasets.addAll(map.get(tuple2.getV1()));
                            pairFound = true;
                        }
                    }
                    if (!pairFound) {
                        ifAllFindedRelations = false;
                    }
                }
                // The retry uses the distinct ids found across the pairs, even when some pairs
                // were not found.
                relationIds4Cot = relationIdsByFindedDatasets.stream().map(relationId -> relationId.toString()).distinct().collect(Collectors.toList());
            }else {
                // With fewer than two datasets, or no permitted relations, the retry falls back to
                // all permitted relationship ids.
                ifAllFindedRelations = false;
                relationIds4Cot = relationIdsWithPermission;
            }

            // The JSON round-trip makes a deep copy, so the dataset search below can change flags
            // without touching the shared context.
            JSONObject tempContext = JSONObject.parseObject(JSONObject.toJSONString(context));
            tempContext.put("not_query_all", false);
            // This branch is entered only when the question's dataset list is empty, so datasetIds
            // is removed from the copy and the search is not limited to the matched ids.
            if (CollectionUtils.isEmpty(question.getDatasetIdList())){
                tempContext.remove("datasetIds");
            }
            List<JSONObject> allDatasets = Optional.ofNullable(datasetRetrieve.retrieve(tempContext))
                    .map(temps -> temps.getJSONObject("hits")
                            .getJSONArray("hits")
                            .stream()
                            .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                            .collect(Collectors.toList()))
                    .orElse(new ArrayList<>());

            // When every pair was linked, the retry uses the wide-search datasets that appear in
            // permitted relationships; datasets missing from allDatasets are left out.
            if (ifAllFindedRelations){
                datasets4Cot = allDatasets.stream().filter(dataset -> dataSetIdsMatchedTableRelationWithPermission.contains(dataset.getString("datasetId"))).collect(Collectors.toList());
            } else {

                // For a small result, every permitted dataset is used, and direct relationships
                // among them are added.
                if (allDatasets.size() <= maxDatasetCount) {
                    List<String> dataSetIdsWithPermission = queryPermission4DataSet(context, allDatasets.stream()
                            .map(dataset -> dataset.getString("datasetId")).collect(Collectors.toList()));
                    // This overwrites datasetIds in the shared context to scope the
                    // straight-relationship search, and the new value stays afterwards.
                    context.put("datasetIds", dataSetIdsWithPermission);
                    List<JSONObject> straightRelationships = Optional.ofNullable(Retrieve.MATCH_STRAIGHT_TABLE_RELATIONSHIPS.retrieve(context))
                            .map(temps -> temps.getJSONObject("hits")
                                    .getJSONArray("hits")
                                    .stream()
                                    .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                                    .collect(Collectors.toList()))
                            .orElse(new ArrayList<>());
                    List<String> straightRelationshipIds = straightRelationships.stream().map(relationship ->
                                    relationship.getString("id"))
                            .collect(Collectors.toList());
                    // Direct relationship ids are added to the ids chosen earlier, and the
                    // distinct step removes overlaps.
                    relationIds4Cot.addAll(straightRelationshipIds);
                    relationIds4Cot = relationIds4Cot.stream().distinct().collect(Collectors.toList());
                    datasets4Cot = allDatasets.stream().filter(dataset -> dataSetIdsWithPermission.contains(dataset.getString("datasetId"))).collect(Collectors.toList());
                } else {
                    // For a large result, a second search over the copy is narrowed by the module
                    // names of the first matched datasets. Each of those datasets must have a
                    // modules array.
                    List<String> moduleNames = datasetsMatchedTable.stream().flatMap(dataset -> dataset.getJSONArray("modules").stream().map(module -> ((JSONObject) module).getString("name"))).collect(Collectors.toList());
                    tempContext.put("moduleNames", moduleNames);
                    List<JSONObject> datasetsWithModules = Optional.ofNullable(datasetRetrieve.retrieve(tempContext))
                            .map(temps -> temps.getJSONObject("hits")
                                    .getJSONArray("hits")
                                    .stream()
                                    .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                                    .collect(Collectors.toList()))
                            .orElse(new ArrayList<>());
                    List<String> dataSetIdsWithModulesAndPermission = queryPermission4DataSet(context, datasetsWithModules.stream()
                            .map(dataset -> dataset.getString("datasetId")).collect(Collectors.toList()));
                    context.put("datasetIds", dataSetIdsWithModulesAndPermission);
                    List<JSONObject> straightRelationships = Optional.ofNullable(Retrieve.MATCH_STRAIGHT_TABLE_RELATIONSHIPS.retrieve(context))
                            .map(temps -> temps.getJSONObject("hits")
                                    .getJSONArray("hits")
                                    .stream()
                                    .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                                    .collect(Collectors.toList()))
                            .orElse(new ArrayList<>());
                    List<String> straightRelationshipIds = straightRelationships.stream().map(relationship ->
                                    relationship.getString("id"))
                            .collect(Collectors.toList());
                    relationIds4Cot.addAll(straightRelationshipIds);
                    relationIds4Cot = relationIds4Cot.stream().distinct().collect(Collectors.toList());
                    // The retry datasets are the permitted relation datasets plus the permitted
                    // module-matched ones, taken from allDatasets only.
                    dataSetIdsMatchedTableRelationWithPermission.addAll(dataSetIdsWithModulesAndPermission);
                    List<String> dataSetIds = dataSetIdsMatchedTableRelationWithPermission.stream().distinct().collect(Collectors.toList());
                    datasets4Cot = allDatasets.stream().filter(dataset -> dataSetIds.contains(dataset.getString("datasetId"))).collect(Collectors.toList());
                }
            }
            // The new datasets get the same metricId and metricName fields as in the fixed-dataset
            // branch.
            for (JSONObject dataset4Cot : datasets4Cot) {
                dataset4Cot.put("metricId", dataset4Cot.getString("datasetId"));
                dataset4Cot.put("metricName", dataset4Cot.getString("datasetName"));
            }
            context.put("final_dataSet", datasets4Cot);
            context.put("metricData", PromptExecutor.getMetricData(context));
            context.put("metricDataMd", PromptExecutor.getMetricDataMd(context));
            // Replaces relationIds with the retry ids. The relationship search below uses them,
            // and its records are stored as relationships4Cot.
            context.put("relationIds", relationIds4Cot);
            //按关系id查询关系，供cot使用
            List<JSONObject> tableRelationships = Optional.ofNullable(Retrieve.MATCH_TABLE_RELATIONSHIPS.retrieve(context))
                    .map(temps -> temps.getJSONObject("hits")
                            .getJSONArray("hits")
                            .stream()
                            .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                            .collect(Collectors.toList()))
                    .orElse(Lists.newArrayList());
            context.put("relationships4Cot", tableRelationships);

            output = CALL_GPT_WITH_COT_REPEATABLE_PROMPT.doProcess(context);
            problemSolvingGptResult = output.getOutputContext().getJSONObject(problemSolvingGptName);
            context.put(problemSolvingGptName, problemSolvingGptResult);
            if (Objects.isNull(problemSolvingGptResult) || CollectionUtils.isEmpty(problemSolvingGptResult.getJSONArray("sqlExplain"))){
                return Output.finish("success", false)
                        .keep("reply", "message.scrumbi.nl2sql.cot.error");
            }
            // This branch checks the rerun against the newly chosen datasets, not the first
            // matched list.
            errorDetails = getErrorMsg(problemSolvingGptResult, datasets4Cot);
        }

        // Any table or field error left after the single retry ends the run. On this second pass
        // only field and table errors are checked, not isDataSourceComplete.
        if (CollectionUtils.isNotEmpty(errorDetails)){
            return Output.finish("success", false)
                    .keep("reply", "message.scrumbi.nl2sql.cot.error");
        }

        // Each step becomes one line: its explanation, a fixed separator, then its sourceFields
        // map as JSON. Example: "sum sales" with {d1:["amount"]} gives the explanation, then the
        // separator, then {"d1":["amount"]}.
        List<String> sqlExplain = problemSolvingGptResult.getObject("sqlExplain", JSONArray.class).stream()
                .map(cot -> ((JSONObject) cot).getString("explanation") + "，关系：" + ((JSONObject) cot).get("sourceFields"))
                .collect(Collectors.toList());
        // This deep copy keeps the key removals below out of the result stored in the context.
        JSONObject tempCotResult = JSONObject.parseObject(JSONObject.toJSONString(problemSolvingGptResult));
        tempCotResult.remove("dataSourceValidation");
        tempCotResult.remove("isDataSourceComplete");
        for (Object sqlExplainItem : tempCotResult.getObject("sqlExplain", JSONArray.class)){
            ((JSONObject) sqlExplainItem).remove("sourceFields");
        }
        String cotSql = JSONObject.toJSONString(tempCotResult);
        // output always comes from the rerun here, because every path that reaches this line runs
        // the retry first.
        return output.keep("languageType", problemSolvingGptResult.getString("languageType"))
                .keep("sqlExplain", sqlExplain)
                .keep("cot_sql", cotSql);
    }

    //<errorType, errorTable, errorField>
    private List<JSONObject> getErrorMsg(JSONObject problemSolvingGptResult, List<JSONObject> datasetList){
        // Each sourceFields entry maps a dataset id to a field-name array; keys equal to "dual" in
        // any case are skipped. Example: if d1 has fields amount and region, then
        // {d1:["amount","city"], d9:["x"]} gives a missing-field entry for d1 with [city] and a
        // missing-table entry for d9. An empty result means the plan matches the datasets.
        return problemSolvingGptResult.getJSONArray("sqlExplain").stream()
                .flatMap(cot -> ((JSONObject) cot).getJSONObject("sourceFields").entrySet().stream())
                .filter(entry -> !"dual".equalsIgnoreCase(entry.getKey()))
                .flatMap(entry -> {
                    List<JSONObject> errorDetails = new ArrayList<>();
                    String datasetId = entry.getKey();
                    // When ids repeat, the first matching dataset wins. A dataset cited in several
                    // steps yields a separate entry for each step.
                    Optional<JSONObject> datasetOpt = datasetList.stream()
                            .filter(dataset -> datasetId.equals(dataset.getString("datasetId")))
                            .findFirst();
                    if (!datasetOpt.isPresent()){
                        JSONObject errorDetail = new JSONObject();
                        errorDetail.put("errorType", "表不存在");
                        errorDetail.put("errorTable", datasetId);
                        errorDetails.add(errorDetail);
                        return errorDetails.stream();
                    }
                    JSONObject dataset = datasetOpt.get();
                    Set<String> titleSet = dataset.getJSONArray("fieldSchema").stream()
                            .map(JSONObject.class::cast)
                            .map((field) -> field.getString("name"))
                            .collect(Collectors.toSet());
                    // Values must be JSON arrays, and names are compared to fieldSchema names
                    // exactly, including case.
                    List<String> fields = ((JSONArray) entry.getValue()).toJavaList(String.class);
                    List<String> notExistFields = fields.stream()
                            .filter(field -> !titleSet.contains(field))
                            .collect(Collectors.toList());
                    if (!notExistFields.isEmpty()){
                        JSONObject errorDetail = new JSONObject();
                        errorDetail.put("errorType", "字段不存在");
                        errorDetail.put("errorTable", datasetId);
                        errorDetail.put("errorField", notExistFields);
                        errorDetails.add(errorDetail);
                    }
                    return errorDetails.stream();
                })
                .collect(Collectors.toList());
    }

    /**
     * Asks KnowledgemapsService which of the given dataset ids the question's user may access, and
     * returns its response list as it comes. A null result, a missing or empty response, or any
     * exception gives a new empty list.
     */
    private List<String> queryPermission4DataSet(JSONObject context, List<String> dataSetIds){
        String userId=context.getObject("question", Question.class).getUserId();
        String token=context.getObject("question", Question.class).getToken();
        String routerKey=context.getObject("question", Question.class).getRouterKey();
        // Missing application codes are sent as an empty list.
        List<String> applicationCodes=Objects.isNull(context.getObject("applicationCodes", List.class))?new ArrayList<>():context.getObject("applicationCodes", List.class);
        // Ids are deduplicated before the call.
        List<String> datasetIds = dataSetIds.stream().map(t -> t.toString()).distinct().collect(Collectors.toList());
        KnowledgemapsService bean = SpringContextUtil.getBean(KnowledgemapsService.class);
        try {
            JSONObject res = bean.queryPermissionSceneOrMetric(token, routerKey, userId, applicationCodes, datasetIds);
            if (res != null) {
                List<String> permissionList = Objects.isNull(res.getObject("response", List.class)) ? new ArrayList<>() : res.getObject("response", List.class);
                // This uses the older commons-collections CollectionUtils, with the same emptiness
                // test as the collections4 one used elsewhere.
                if (org.apache.commons.collections.CollectionUtils.isNotEmpty(permissionList)) {
                    return permissionList;
                }
                return new ArrayList<>();
            }
        }
        catch (Exception e) {
            // The exception is logged and not rethrown, so callers cannot tell a failure from a
            // user with no access.
            log.error("用户数据集权限获取失败:{}", e);
        }
        return new ArrayList<>();
    }

}
