/*
 * Builds a JSON user message that describes the clicked data row and every candidate dataset's
 * schema, so the model can recommend drill-down dimensions. The row is sent as a header list and a
 * value list, with the target metric last. Each dataset contributes its name, its id and its
 * dimension fields. The model's reply is stored on the context through setContext.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataAttribution;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.dataAttribution.DataAttributionRequest;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class DrillDownDimensionPromptExecutor extends PromptExecutor {

    @Override
    public String getType() {
            return getType();
        }
    @Override
        public String getName() {
            return getName();
        }
    @Override
    public GPT_CLIENT getGptClient() {
        return getGptClient();
    }

    public static DrillDownDimensionPromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new DrillDownDimensionPromptExecutor() {

            @Override
            public GPT_CLIENT getGptClient() {
                return gpt_client;
            }

            @Override
            public String getType() {
                return type;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }

    @Override
    public Output doProcess(JSONObject context) {
        DataAttributionRequest dataAttributionRequest = context.getObject("dataAttributionRequest", DataAttributionRequest.class);
        JSONObject userMessageJson = new JSONObject(new LinkedHashMap<>());
        List<JSONObject> array = dataAttributionRequest.getDimension();
        // A null dimension list is replaced with an empty one, so a request with only a metric
        // still gives a one-column row.
        if (CollectionUtils.isEmpty(array)) {
            array = new ArrayList<>();
        }
        // The metric is added after the dimensions. With dimension {field:"region", value:"East"}
        // and metric {field:"sales", value:"100"}, table_header is ["region","sales"] and
        // sample_row is ["East","100"].
        array.add(dataAttributionRequest.getMetric());
        userMessageJson.put("table_header",
                array.stream().map(j -> j.getString("field")).collect(Collectors.toList()));
        userMessageJson.put("sample_row",
                array.stream().map(j -> j.getString("value")).collect(Collectors.toList()));
        userMessageJson.put("target_measure", dataAttributionRequest.getMetric().getString("field"));


        List<JSONObject> dataSets = (List<JSONObject>) context.getOrDefault("final_dataSet", new ArrayList<JSONObject>());
        // Each dataset must have a dimensions array. In each field, data_name goes to "name", name
        // goes to "title" and data_type goes to "dataType".
        JSONArray schema = new JSONArray();
        for(JSONObject dataSet: dataSets){
            JSONObject dataSetSchema = new JSONObject();
            dataSetSchema.put("datasetName", dataSet.getString("datasetName"));
            dataSetSchema.put("datasetId", dataSet.getString("datasetId"));
            JSONArray fields = new JSONArray();
            for(Object dimension: dataSet.getJSONArray("dimensions")){
                JSONObject field = new JSONObject();
                field.put("name", ((JSONObject)dimension).getString("data_name"));
                field.put("title", ((JSONObject)dimension).getString("name"));
                field.put("dataType", ((JSONObject)dimension).getString("data_type"));
                fields.add(field);
            }
            dataSetSchema.put("fields", fields);
            schema.add(dataSetSchema);
        }
        userMessageJson.put("schema", schema);

        // A failed call gives a string starting with "error:", which setContext stores like a
        // reply.
        String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(() ->
                        super.callGpt(null, super.systemMessage(context), JSONObject.toJSONString(userMessageJson),
                                null, 4096, context.getString("temperature"), dataAttributionRequest.getToken())
                , e -> "error:" + e.getMessage());
        return setContext(gptResult, context);
    }

    @Override
    public boolean onCondition(JSONObject context) {
        return true;
    }
}
