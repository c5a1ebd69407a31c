/*
 * Builds a summary of the table metadata on offer from a search aggregation response, for use
 * later in the reasoning pipeline. It runs only once a dataset has been selected, picks one of two
 * retrieve strategies by product version, and flattens the returned aggregation buckets into lists
 * of metric names, entity names and module-to-subsystem groups. The flattened object is passed on
 * together with a knowledge filter type.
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TableAugmentedInfoExtractExecutor implements Executor {


    @Override
    public boolean onCondition(JSONObject inputs) {
        return inputs.containsKey("scelect_dataSet");
    }

    @Override
    public Output doProcess(JSONObject inputs) {
        String productVersion = inputs.getObject("question",Question.class).getProductVersion();
        // Only the flagship version code gets MATCH_ALL_TABLE_INFO_V2; any other value, null
        // included, falls back to MATCH_ALL_TABLE_INFO_V1.
        Retrieve retrieve = ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)?Retrieve.MATCH_ALL_TABLE_INFO_V2:Retrieve.MATCH_ALL_TABLE_INFO_V1;
        JSONObject augmentedInfo = retrieve.retrieve(inputs);
        augmentedInfo = parseEsAggs(augmentedInfo);
        // keep(augmentedInfo) passes on the three keys built by parseEsAggs (metric_names,
        // entity_names, system_models), followed by the filter type for all app-useful knowledge.
        return Output.through().keep(augmentedInfo).keep("filter_knowledge_type", FilterKnowLedgeTypeEnum.ALL_APP_USEFUL.getCode());
    }
    /**
     * all_metrics, all_entities and all_modules must each be present with a buckets array, and so
     * must all_subsystems inside every module bucket, or the chained lookups throw. Only each
     * bucket's key is read, in bucket order.
     */
    public static JSONObject parseEsAggs(JSONObject esResponse) {
        // 假设响应结构： { "aggregations": { ... } }
        JSONObject aggregations = esResponse.getJSONObject("aggregations");

        // 1. 提取度量名（all_metrics）
        List<String> metrics = new ArrayList<>();
        JSONArray metricBuckets = aggregations.getJSONObject("all_metrics").getJSONArray("buckets");
        for (int i = 0; i < metricBuckets.size(); i++) {
            metrics.add(metricBuckets.getJSONObject(i).getString("key"));
        }

        // 2. 提取实体名（all_entities）
        List<String> entities = new ArrayList<>();
        JSONArray entityBuckets = aggregations.getJSONObject("all_entities").getJSONArray("buckets");
        for (int i = 0; i < entityBuckets.size(); i++) {
            entities.add(entityBuckets.getJSONObject(i).getString("key"));
        }

        // 3. 提取模块及子系统（all_modules 和 all_subsystems）
        JSONArray modules = new JSONArray();
        JSONArray moduleBuckets = aggregations.getJSONObject("all_modules").getJSONArray("buckets");
        for (int i = 0; i < moduleBuckets.size(); i++) {
            JSONObject moduleBucket = moduleBuckets.getJSONObject(i);
            String moduleName = moduleBucket.getString("key");
            // 提取子系统
            Set<String> subsystems = new LinkedHashSet<>();
            JSONArray subsystemBuckets = moduleBucket.getJSONObject("all_subsystems").getJSONArray("buckets");
            for (int j = 0; j < subsystemBuckets.size(); j++) {
                subsystems.add(subsystemBuckets.getJSONObject(j).getString("key"));
            }
            // 构建模块对象
            JSONObject moduleObj = new JSONObject();
            moduleObj.put("module", moduleName);
            moduleObj.put("subsystem", new JSONArray(new ArrayList<>(subsystems)));
            modules.add(moduleObj);
        }

        // 构建最终结果
        JSONObject result = new JSONObject();
        result.put("metric_names", metrics);
        result.put("entity_names", entities);
        result.put("system_models", modules);
        return result;
    }
}
