/*
 * Cuts the candidate datasets down to 10 using the ids the model picked in "TableFilter". Lists of
 * 10 or fewer pass through unchanged. Otherwise up to 10 model-picked ids are kept, any shortfall
 * is filled with unpicked ids in dataset order, and the original dataset objects with those ids
 * are returned in their original order.
 */
package com.drarenor.chatbi.reasoning.executor.extract.pptGeneration;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecondaryFilterDataSetsExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(SecondaryFilterDataSetsExecutor.class);
    @Override
    public Output doProcess(JSONObject context) {
        List<JSONObject> dataSets = (List<JSONObject>) context.get("final_dataSet");
        if (dataSets.size() <= 10) {
            return Output.through("final_dataSet", dataSets);
        }
        JSONObject tableFilter = context.getJSONObject("TableFilter");
        JSONArray selected_tables = tableFilter.getJSONArray("selected_tables");
        // Null entries are dropped and the rest are cast to String.
        List<String> datasetIdsByGpt = selected_tables.stream().filter(id -> Objects.nonNull(id)).map(id -> (String) id).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(datasetIdsByGpt)) {
            log.warn("二次筛选查找数据集为空");
            return Output.finish("success",false).keep("reply", "没有数据集");
        }
        if (datasetIdsByGpt.size() > 10) {
            datasetIdsByGpt = datasetIdsByGpt.subList(0, 10);
        } else if (datasetIdsByGpt.size() < 10) {
            //  gpt 挑选的数据集不足10个  其他的数据集从 dataSets 补充
            int supplementCount = 10 - datasetIdsByGpt.size();
            // These effectively final copies exist because lambdas cannot capture datasetIdsByGpt,
            // which is reassigned above.
            List<String> finalDatasetIdsByGpt = datasetIdsByGpt;
            List<String> enabledSupplementId = dataSets.stream().map(dataet -> dataet.getString("datasetId"))
                    .filter(id -> !finalDatasetIdsByGpt.contains(id)).collect(Collectors.toList());
            datasetIdsByGpt.addAll(enabledSupplementId.subList(0, supplementCount));
        }
            List<String> finalDatasetIdsByGpt1 = datasetIdsByGpt;
            // Only ids that match a dataset's datasetId select anything, so a picked id that
            // matches no dataset leaves the result with fewer than 10.
            return Output.through("final_dataSet", dataSets.stream()
                    .filter(dataset -> finalDatasetIdsByGpt1.contains(dataset.getString("datasetId")))
                    .collect(Collectors.toList()));
    }
}
