/*
 * Sets the final dataset ids under matched_table_ids_es after the GPT step has picked tables, and
 * runs only when scelect_dataSet is in the context. It keeps the GPT-selected ids that also appear
 * in dataSets_with_permission. When more than MAX_COUNT remain, it picks at most that many by
 * walking the ES match order. Every exit keeps a list under matched_table_ids_es.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * GPT选出的数据集超过上限时，按ES匹配顺序截取
 */
public class FilterDataSetExecutor implements Executor {

    /**
     * Upper limit on returned ids; the ES order is consulted only when the permitted GPT ids
     * exceed it.
     */
    private final static int MAX_COUNT = 5;

    /**
     * 是否成立
     *
     * @param context
     * @return
     */
    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_dataSet");
    }

    @Override
    public Output doProcess(JSONObject context) {

        // A missing TableFilter, or an absent or empty selected_tables, yields an empty id list.
        if (!context.containsKey("TableFilter") || !CollectionUtils
                .isNotEmpty(context.getJSONObject("TableFilter").getJSONArray("selected_tables"))) {
            return Output.through("matched_table_ids_es", new ArrayList<>());
        }
        JSONObject tableFilter = context.getJSONObject("TableFilter");
        JSONArray selected_tables = tableFilter.getJSONArray("selected_tables");
        // Null ids are dropped. Every other id must be a String or the cast throws, and nothing
        // here catches it.
        List<String> datasetIdsByGpt = selected_tables.stream().filter(id->Objects.nonNull(id)).map(String.class::cast).collect(Collectors.toList());
        List<JSONObject> dataSets_with_permission = (List<JSONObject>) context.getOrDefault("dataSets_with_permission", new ArrayList<>());

        // Only the GPT ids of permitted datasets are kept, in GPT order. If none are permitted, the
        // result is empty.
        List<JSONObject> dataSets = dataSets_with_permission.stream().filter(dataSet -> datasetIdsByGpt.contains(dataSet.getString("datasetId"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(dataSets)){
            return Output.through("matched_table_ids_es", new ArrayList<>());
        }
        // retainAll keeps any repeats of a permitted id from the GPT list.
        datasetIdsByGpt.retainAll(dataSets.stream().map(dataSet -> dataSet.getString("datasetId")).collect(Collectors.toList()));

        if(!CollectionUtils.isEmpty(datasetIdsByGpt) && datasetIdsByGpt.size() > MAX_COUNT) {
            // Example: with seven permitted GPT ids a to g and the ES order g, x, a, f, b, c, d,
            // the result is g, a, f, b, c. GPT ids absent from the ES list are never chosen, so
            // the result can hold fewer than MAX_COUNT, or none when matched_table_ids_es is
            // missing.
            List<String> datasetIdsByEs = (List<String>)context.getOrDefault("matched_table_ids_es",new ArrayList<>());
            List<String> res = new ArrayList<>();
            for (String datasetIdByEs : datasetIdsByEs) {
                if (res.size() >= MAX_COUNT) {
                    break;
                }
                for (String datasetIdByGpt : datasetIdsByGpt) {
                    if (res.size() >= MAX_COUNT) {
                        break;
                    }
                    if (datasetIdByEs.equals(datasetIdByGpt)) {
                        res.add(datasetIdByGpt);
                    }
                }
            }
            Output keep = Output.through();
            return keep.keep("matched_table_ids_es", res);
        }else {
            Output keep = Output.through();
            // At MAX_COUNT or fewer, the permitted GPT ids are returned in GPT order.
            return keep.keep("matched_table_ids_es", datasetIdsByGpt);
        }
    }

}
