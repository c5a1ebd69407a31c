/*
 * Finds the datasets for the requested app. The search is limited to the request's appCode, the V2
 * dataset retriever is used for the flagship product version and V1 otherwise, and each hit's
 * _source becomes one dataset. Each dataset also gets metricName and metricId copied from
 * datasetName and datasetId. An empty or null result ends the pipeline with the no-metric error
 * key.
 */
package com.drarenor.chatbi.reasoning.executor.extract.autoData;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.autoData.IntentionConfirmReq;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class SearchDataSet4AutoDataExecutor implements Executor {

    @Override
    public Output doProcess(JSONObject context) {
        // Requires intentionConfirmReq; unlike SearchAppAndVersion4AutoDataExecutor there is no
        // fallback to reportCreateReq, so a missing request throws on getAppCode.
        IntentionConfirmReq req = (IntentionConfirmReq)context
                .getObject("intentionConfirmReq",IntentionConfirmReq.class);
        //添加app条件
        context.put("appCodesCondition", Arrays.asList(req.getAppCode()));
        Retrieve retrieve = ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(req.getProductVersion()) ? Retrieve.DATASET_V2 : Retrieve.DATASET_V1;
        // A null response becomes an empty list; only that case is guarded, so a response without
        // hits.hits throws.
        List<JSONObject> dataSets = Optional.ofNullable(retrieve.retrieve(context))
                .map(temps ->temps.getJSONObject("hits").getJSONArray("hits").stream()
                        .map(hit->((JSONObject)hit).getJSONObject("_source"))
                        .collect(Collectors.toList())
                )
                .orElse(Lists.newArrayList());
        if (CollectionUtils.isEmpty(dataSets)) {
            return Output.finish("success", false)
                    .keep("reply", "message.scrumbi.no.metric.error");
        }
        // Adds metric-style fields alongside the originals; datasetName and datasetId are kept.
        for (JSONObject dataSet : dataSets) {
            dataSet.put("metricName", dataSet.getString("datasetName"));
            dataSet.put("metricId", dataSet.getString("datasetId"));
        }
        return Output.through("final_dataSet", dataSets);
    }
}
