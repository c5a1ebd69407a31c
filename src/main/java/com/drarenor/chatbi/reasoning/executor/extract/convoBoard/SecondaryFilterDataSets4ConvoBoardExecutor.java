/*
 * Caps final_dataSet at ten datasets. Up to ten are passed on unchanged. For a larger list, it
 * starts from the dataset IDs in TableFilter.selected_tables and cuts them to ten. If there are
 * fewer than ten, it fills them up with the IDs of the other datasets in their original order.
 * Only datasets whose ID is in that list are kept, in their original order.
 */
package com.drarenor.chatbi.reasoning.executor.extract.convoBoard;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 二次筛选执行器
 */
public class SecondaryFilterDataSets4ConvoBoardExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(SecondaryFilterDataSets4ConvoBoardExecutor.class);

    @Override
    public Output doProcess(JSONObject context) {
        List<JSONObject> dataSets = (List<JSONObject>) context.get("final_dataSet");
        // Ten is the limit for the whole step; at or below it the GPT selection is not read.
        if (dataSets.size() <= 10) {
            return Output.through("final_dataSet", dataSets);
        }
        // gpt二次筛选出来的数据集ids
        JSONObject tableFilter = context.getJSONObject("TableFilter");
        // This expects TableFilter and its selected_tables array to be present; a missing one
        // throws.
        JSONArray selected_tables = tableFilter.getJSONArray("selected_tables");
        List<String> datasetIdsByGpt = selected_tables.stream().filter(Objects::nonNull).map(id -> (String) id).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(datasetIdsByGpt)) {
            log.warn("二次筛选查找数据集为空");
            datasetIdsByGpt = new ArrayList<>();
        }
        if (datasetIdsByGpt.size() > 10) {
            datasetIdsByGpt = datasetIdsByGpt.subList(0, 10);
        } else if (datasetIdsByGpt.size() < 10) {
            // For example, with 3 selected IDs and 15 datasets, the supplement count is 7, and the
            // first 7 dataset IDs not already selected are added. A selected ID that matches no
            // dataset still uses one of the ten places.
            int supplementCount = 10 - datasetIdsByGpt.size();
            List<String> finalDatasetIdsByGpt = datasetIdsByGpt;
            // 从原始集合中提取符合条件的 datasetId
            List<String> enabledSupplementId = dataSets.stream().map(dataet -> dataet.getString("datasetId"))
                    .filter(id -> !finalDatasetIdsByGpt.contains(id))
                    .collect(Collectors.toList());
            datasetIdsByGpt.addAll(enabledSupplementId.subList(0, supplementCount));
        }
        // 采用数据集id集合过滤数据集
        List<String> finalDatasetIdsByGpt1 = datasetIdsByGpt;
        // Filtering the original list keeps dataset order, and every dataset that shares a kept ID
        // is kept.
        return Output.through("final_dataSet", dataSets.stream().filter(dt -> finalDatasetIdsByGpt1.contains(dt.getString("datasetId"))).collect(Collectors.toList()));
    }
}
