/*
 * Narrows the context's "final_dataSet" list to the datasets linked to the metrics in
 * "indicator_mining". It reads a metric-to-dataset-id map from "metricAndDataSetIdsMap" and
 * collects the distinct ids for all listed metrics, then keeps the datasets whose "datasetId" is
 * among them. If no dataset matches or any step throws, it ends the pipeline with success=false.
 */
package com.drarenor.chatbi.reasoning.executor.extract.pptGeneration;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;

/**
 *  根据指标选择数据集
 */
@Slf4j
public class FindDatasetByMetricExecutor implements Executor {


    @Override
    public Output doProcess(JSONObject context) {
        // Both context values are cast without checks; the map is expected to go from a metric to
        // its dataset ids.
        Map<String, List<String>> metricAndDataSetIdsMap = (Map<String, List<String>>) context.get("metricAndDataSetIdsMap");
        List<JSONObject> dataSets = (List<JSONObject>) context.get("final_dataSet");
        try {
            JSONObject indicator_mining = context.getJSONObject("indicator_mining");
            JSONArray metrics = indicator_mining.getJSONArray("metrics");
            // Metrics with no map entry add nothing; for metrics ["gmv","uv"] with gmv→[d1,d2] and
            // uv→[d2], the ids become [d1,d2].
            List<String> dataSetIds = metrics.stream()
                    .flatMap(metric -> {
                        List<String> ids = metricAndDataSetIdsMap.get(metric);
                        return ids != null ? ids.stream() : Stream.empty();
                    })
                    .distinct()
                    .collect(Collectors.toList());
            // Filtering keeps the original order of the datasets and drops any whose id is not in
            // the collected set.
            dataSets = dataSets.stream()
                    .filter(dataSet -> dataSetIds.contains(dataSet.getString("datasetId")))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.error("查找数据集异常,metricAndDataSetIdsMap:{},dataSets:{},异常：{}", JSONObject.toJSONString(metricAndDataSetIdsMap), JSONObject.toJSONString(dataSets), e);
            // Any exception, such as a missing "indicator_mining", a null map or a null dataset
            // list, ends the flow with the literal reply "没有数据集".
            return Output.finish("success", false).keep("reply", "没有数据集");
        }
        // When no dataset matches, the flow ends with a message key as the reply.
        if(CollectionUtils.isEmpty(dataSets)) {
            log.error("根据指标查找数据集匹配为空,metricAndDataSetIdsMap:{},dataSets:{}", JSONObject.toJSONString(metricAndDataSetIdsMap), JSONObject.toJSONString(dataSets));
            return Output.finish("success", false).keep("reply", "message.scrumbi.no.metric.error");
        }

        // The filtered list replaces "final_dataSet" for later steps.
        return Output.through("final_dataSet", dataSets);
    }
}
