/*
 * Looks up the stored relationships between the datasets chosen for the question and passes them
 * on under "tableRelationships". It runs only when the context holds the "scelect_dataSet" key.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchTableRelationExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(SearchTableRelationExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_dataSet");
    }

    @Override
    public Output doProcess(JSONObject context) {

        // A missing "final_dataSet" gives an empty id list, and the search below still runs with
        // that empty list.
        List<JSONObject> dataSets = (List<JSONObject>) context.getOrDefault("final_dataSet", new ArrayList<>());

        //找到表关系
        context.put("datasetIds", dataSets.stream().map(dataset -> dataset.getString("datasetId")).collect(Collectors.toList()));

        // The ids are written into the context first because the retrieve call receives this same
        // context. The hits.hits[]._source documents are unwrapped from the response, and a null
        // response becomes an empty list.
        List<JSONObject> tableRelationships = Optional.ofNullable(Retrieve.MATCH_STRAIGHT_TABLE_RELATIONSHIPS.retrieve(context))
                .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                        .collect(Collectors.toList())).orElse(Lists.newArrayList());

        return Output.through().keep("tableRelationships", tableRelationships);
    }
}
