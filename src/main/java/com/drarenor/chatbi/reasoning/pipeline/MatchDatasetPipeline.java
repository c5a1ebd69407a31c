/*
 * Finds matching datasets for a question per application, running the shared table-matching
 * pipeline once for each application code in parallel. process groups the permitted datasets in
 * the context by applicationCode and gives each group a deep copy of the context narrowed to that
 * code. It runs MATCH_TABLE_PIPELINE for each group on the pipeline pool, then waits for each
 * result in turn. For each result that shares an id with a group's datasets, it adds an entry with
 * that group's code, name and the matched ids.
 */
package com.drarenor.chatbi.reasoning.pipeline;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.util.MdcUtil;
import com.drarenor.chatbi.config.ThreadPoolManager;
import com.drarenor.chatbi.reasoning.executor.ExecutorFactory;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.BuildFieldsParam4GptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.FilterAllUsefulKnowledgeExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.LogicFormExtractExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.SearchMatchestFieldAndDataSetsExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.SearchTableExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.SupplementDataSetsByGptFindedFieldsExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.TableAugmentedInfoExtractExecutor;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.condition.Condition;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MatchDatasetPipeline {

    private static final Logger log = LoggerFactory.getLogger(MatchDatasetPipeline.class);

    /**
     * One pipeline instance is shared by every call and thread, and process only calls accept on
     * it. Steps run in order: knowledge augmentation and filtering, the logic-form prompt and
     * extraction, then table search. With more than 3 matched tables knowledge is filtered again,
     * and with at least one the dimension search runs. After field search and parameter building,
     * fewer than 2 tables and no field_list_info gives Output.finish with the matched ids;
     * otherwise the TableFilter prompt runs, and the dataset supplement step comes last.
     */
    static PipelineWithoutTrace MATCH_TABLE_PIPELINE = new PipelineWithoutTrace()
            .execute(new TableAugmentedInfoExtractExecutor())
            .execute(new FilterAllUsefulKnowledgeExecutor()) // 从通用知识中筛选出有用的知识
            .execute(PromptExecutor.OfExecutor("prompts","QueryLogicForm", GPT_CLIENT.RH.HK.GPT4O))
            .execute(new LogicFormExtractExecutor()) // query提取逻辑表单
            .execute(new SearchTableExecutor()) // 根据query向量做数据库表匹配
            .execute(Condition.If(context -> context.getJSONArray("matched_table_ids_es").size() > 3)
                    .Then(new FilterAllUsefulKnowledgeExecutor())) // 匹配到多表的情况需要再次筛选

            .execute(Condition.If(context -> context.getJSONArray("matched_table_ids_es").size() > 0)
                    .Then(ExecutorFactory.SEARCH_DIMENSION_ENTITIES)) // 根据query向量做数据库维度匹配
            .execute(new SearchMatchestFieldAndDataSetsExecutor()) // (1)根据query和matched_table_ids_es搜索es维度值；(2)根据columnMap_keys(数据库表匹配结果字段)和query，在es中检索字段
            .execute(new BuildFieldsParam4GptExecutor()) // 依赖(1)字段(2)数据集(3)执行计划
            .execute(Condition.If(context -> context.getJSONArray("matched_table_ids_es").size() < 2 && CollectionUtils.isEmpty(context.getJSONArray("field_list_info")))
                    .Then(context -> Output.finish("matched_table_ids_es", context.getJSONArray("matched_table_ids_es")))
                    .Else(PromptExecutor.OfExecutor("prompts", "TableFilter", GPT_CLIENT.RH.HK.GPT4_1)))
            .execute(new SupplementDataSetsByGptFindedFieldsExecutor()); // 依赖field_list_keys上下文 [gpt字段搜数据集]


    public static JSONArray process(JSONObject context){
        String ptxId = context.getObject("question", Question.class).getPtxId();

        // A missing key gives an empty list, so no futures start and an empty array is returned.
        List<JSONObject> dataSets_with_permission = (List<JSONObject>) context.getOrDefault("dataSets_with_permission", new ArrayList<>());

        // 按照applicationCode分组，存入list
        // 每条只保留applicationCode、applicationName、datasetId，然后将applicationCode相同的合并
        Map<String, List<JSONObject>> groupedData = dataSets_with_permission.stream().map(dataset -> {
            // Each record is cut to three fields before grouping; every record must carry
            // applicationCode, because groupingBy rejects a null key with NullPointerException.
            JSONObject json = new JSONObject();
            json.put("applicationCode", dataset.getString("applicationCode"));
            json.put("applicationName", dataset.getString("applicationName"));
            json.put("datasetId", dataset.getString("datasetId"));
            return json;
        }).collect(Collectors.groupingBy(obj -> obj.getString("applicationCode"), Collectors.toList()));

        ExecutorService customThreadPool = ThreadPoolManager.getPipelineExecutorPool();

        // 并行处理groupedData
        List<CompletableFuture<List<String>>> futures = new ArrayList<>();
        for (Map.Entry<String, List<JSONObject>> entrySet : groupedData.entrySet()) {
            String applicationCode = entrySet.getKey();
            // Round-tripping through JSON text gives each task its own copy, so parallel runs
            // never write into one shared context; logCheckDtos is dropped from the copy.
            JSONObject subContext = JSONObject.parseObject(context.toJSONString());
            subContext.remove("logCheckDtos");
            subContext.put("appCodesCondition", Arrays.asList(applicationCode)); // 只传递当前应用编码

            CompletableFuture<List<String>> future = CompletableFuture.supplyAsync(() -> {
                try {
                    // MDC is per thread, so the question's ptxId is set on the pool thread for
                    // this run's logs and cleared in finally before the thread is reused.
                    if (StringUtils.isNotEmpty(ptxId)) {
                        MdcUtil.setTraceId(ptxId);
                    }
                    JSONObject outputContext = MATCH_TABLE_PIPELINE.accept(subContext).getOutputContext();
                    return (List<String>) outputContext.getOrDefault("matched_table_ids_es", new ArrayList<>());
                } catch (Exception e1) {
                    if (e1 instanceof InterruptedException) {
                        // 重新设置中断状态
                        Thread.currentThread().interrupt();
                    }
                    log.error("执行找表时发生异常", e1);
                    // A failed run yields null, which the collecting loop turns into an empty
                    // list.
                    return null;
                } finally {
                    MdcUtil.clear();
                }
            }, customThreadPool);
            futures.add(future);
        }

        // 获取所有结果并处理
        JSONArray res = new JSONArray();
        // Futures are joined in submission order, and each get blocks until that application's run
        // ends.
        for (CompletableFuture<List<String>> future : futures) {
            List<String> matchedDatasetIds = new ArrayList<>();
            try {
                // An interrupted or failed wait leaves the empty list, so that result adds no
                // entry.
                matchedDatasetIds = future.get(); // 表示的是业务说的数据集id
            } catch (InterruptedException e) {
                // 重新设置中断状态
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                log.error("执行找表时发生异常", e);
            }
            if (matchedDatasetIds == null) {
                matchedDatasetIds = new ArrayList<>();
            }


            // matchedDatasetIds和groupedData里的每个list里的jsonobject的id判断是否有交集
            String currentApplicationCode = null;
            String currentApplicationName = null;
            // The owning group is the first in the map's iteration order whose dataset ids share
            // any id with the result; it need not be the group that started this run. Example:
            // with groups A=[d1,d2] and B=[d3], a result of [d2,d9] picks A and its first record's
            // applicationName.
            for (Map.Entry<String, List<JSONObject>> entrySet : groupedData.entrySet()) {
                List<JSONObject> value = entrySet.getValue();
                List<String> datasetIds = value.stream().map(v -> v.getString("datasetId")).collect(Collectors.toList());
                // 判断datasetIds和matchedDatasetIds是否有交集
                boolean hasIntersection = datasetIds.stream().anyMatch(matchedDatasetIds::contains);
                if (hasIntersection) {
                    currentApplicationCode = entrySet.getKey();
                    currentApplicationName = value.get(0).getString("applicationName");
                    break;
                }
            }
            if (StringUtils.isNotEmpty(currentApplicationCode)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("applicationCode", currentApplicationCode);
                jsonObject.put("applicationName", currentApplicationName);
                // The result is stored whole, including ids outside the group, so [d2,d9] stays as
                // is. Results with no overlap add nothing, so res can be shorter than the group
                // count.
                jsonObject.put("datasetIds", matchedDatasetIds);
                res.add(jsonObject);
            }
        }
        return res;
    }

}
