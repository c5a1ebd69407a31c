/*
 * Retrieves the datasets for the requested app, optionally filters them by metric permission, and
 * indexes which datasets offer each metric. Datasets pass from retrieval through the permission
 * filter to the metric map. The pipeline finishes with a failure reply at any point where nothing
 * is left. On success it outputs the datasets, a map from metric to dataset ids, and the list of
 * metric names.
 */
package com.drarenor.chatbi.reasoning.executor.extract.pptGeneration;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.QuestionPlanningReq;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.DataSetPermissionFilterExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.google.common.collect.Lists;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class SearchDataSet4PPTGenerationExecutor implements Executor {
    @Override
    public Output doProcess(JSONObject context) {

        QuestionPlanningReq req = context.getObject("questionPlanningReq", QuestionPlanningReq.class);
        // appCodesCondition is written into the context before retrieve is called with it; it is a
        // one-element list holding the request's appCode.
        context.put("appCodesCondition", Arrays.asList(req.getAppCode()));
        // Only the flagship version code selects DATASET_V2; any other value, null included, uses
        // DATASET_V1.
        Retrieve retrieve =  ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(req.getProductVersion()) ?
                 Retrieve.DATASET_V2 : Retrieve.DATASET_V1;
        List<JSONObject> dataSets = Optional.ofNullable(retrieve.retrieve(context))
                .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit).getJSONObject("_source")).collect(Collectors.toList()))
                .orElse(Lists.newArrayList());

        if (CollectionUtils.isEmpty(dataSets)) {
            return Output.finish("success", false).keep("reply", "message.scrumbi.no.metric.error");
        }

        // The permission filter runs only when queryMetricSwitch is on, and it first needs a
        // Question carrying the user id, token and router key under "question" in the context.
        if (ConvertorJsonCommonMethod.queryMetricSwitch(context)) {

            Question question = new Question();

            question.setUserId(req.getUserId());
            question.setToken(req.getToken());
            question.setRouterKey(req.getRouterKey());

            context.put("question",question);

            dataSets = new DataSetPermissionFilterExecutor().filterMetricPermission(context,dataSets);
        }

        if (CollectionUtils.isEmpty(dataSets)) {
            return Output.finish("success", false).keep("reply", "message.scrumbi.no.metric.permission");
        }

        // Each dataset also gets its name and id under metricName and metricId; the objects are
        // changed in place, so the list passed on carries both pairs of keys.
        for (JSONObject dataSet : dataSets) {
            dataSet.put("metricName", dataSet.getString("datasetName"));
            dataSet.put("metricId", dataSet.getString("datasetId"));
        }

        // Inverts the datasets' metrics lists: dataset A with [gmv, uv] and B with [gmv] give
        // {gmv: [A, B], uv: [A]}. Datasets with no or empty metrics are skipped, and a metric
        // listed twice in one dataset adds that id twice.
        Map<String, List<String>> metricAndDataSetIdsMap = dataSets.stream()
                .filter(dataSet -> CollectionUtils.isNotEmpty(dataSet.getJSONArray("metrics")))
                .flatMap(dataSet -> {
                    String datasetId = dataSet.getString("datasetId");
                    return dataSet.getJSONArray("metrics").stream()
                            .map(metric -> new AbstractMap.SimpleEntry<>(metric.toString(), datasetId));
                })
                .collect(Collectors.groupingBy(
                        Map.Entry::getKey,
                        Collectors.mapping(Map.Entry::getValue, Collectors.toList())
                ));

        // Datasets can remain while none has a metric; this reports that case with the same
        // no-metric message key as an empty retrieval.
        if (MapUtils.isEmpty(metricAndDataSetIdsMap)) {
            return Output.finish("success", false).keep("reply", "message.scrumbi.no.metric.error");
        }


        // The metriclist keys come from the map, whose iteration order groupingBy does not define.
        return Output.through("final_dataSet", dataSets)
                .keep("metricAndDataSetIdsMap", metricAndDataSetIdsMap)
                .keep("metriclist", metricAndDataSetIdsMap.entrySet().stream().map(entry -> entry.getKey()).collect(Collectors.toList()));
    }
}
