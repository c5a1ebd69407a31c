/*
 * Retrieves candidate data sets through Retrieve.DATASET_V2 and hands them on as "final_dataSet".
 * Dataset ids come from the fluctuate request or else the data attribution request. The question
 * date is read only from a fluctuate request. An empty result finishes the run with success false,
 * and each found data set is given "metricName" and "metricId" copied from its name and id.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataAttribution;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.dataAttribution.DataAttributionRequest;
import com.drarenor.chatbi.beans.pojos.dataAttribution.FluctuateRequest;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchDataSet4FluctuateExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(SearchDataSet4FluctuateExecutor.class);

    @Override
    public Output doProcess(JSONObject reasoningContext){
        FluctuateRequest fluctuateRequest = reasoningContext.getObject("fluctuateRequest", FluctuateRequest.class);
        String questionDate = null;
        List<String> datasetIds = null;
        if (Objects.nonNull(fluctuateRequest)){
            questionDate =  reasoningContext.getObject("fluctuateRequest", FluctuateRequest.class).getQuestionDate();
            datasetIds = fluctuateRequest.getDatasetIds();
        }else {
            datasetIds = reasoningContext.getObject("dataAttributionRequest", DataAttributionRequest.class).getDatasetIds();
        }

        // The ids are written only when non-empty; otherwise any "datasetIds" already in the
        // context stay and feed the retrieval.
        if (CollectionUtils.isNotEmpty(datasetIds))
            reasoningContext.put("datasetIds", datasetIds);
        // A null retrieval result becomes an empty list. Otherwise the "_source" of every entry
        // under "hits.hits" is kept.
        List<JSONObject> dataSets = Optional.ofNullable(Retrieve.DATASET_V2.retrieve(reasoningContext))
                .map(temps ->
                        temps.getJSONObject("hits").getJSONArray("hits").stream()
                                .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                                .collect(Collectors.toList()))
                .orElse(Lists.newArrayList());
        if (CollectionUtils.isEmpty(dataSets)) {
            // The reply is a message key.
            return Output.finish("success", false)
                    .keep("reply", "message.scrumbi.no.metric.error");
        }

        // Modifies the retrieved objects in place.
        for (JSONObject dataSet : dataSets) {
            dataSet.put("metricName", dataSet.getString("datasetName"));
            dataSet.put("metricId", dataSet.getString("datasetId"));
        }

        // "currentDate" is null when the request was a data attribution request.
        return Output.through("final_dataSet", dataSets).keep("currentDate",questionDate);
    }
}
