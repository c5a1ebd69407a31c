/*
 * Builds the datasetObject for a query's F part and puts it on the output JSON, doing nothing when
 * F is absent. The first key of F is the dataset kind and its value the name; kinds in
 * ALL_DATA_DATASET_TYPE take datasetType from the context, or "dual" for that name, while other
 * kinds use the kind itself.
 */
package com.drarenor.chatbi.reasoning.executor.processor;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.constant.SolutionStepConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FromProcesser {

    private static final Logger log = LoggerFactory.getLogger(FromProcesser.class);

    public void processTableInfo(JSONObject GPTInput, JSONObject jsonOutPut, Integer index, boolean isLast, JSONObject context) {
        if (!GPTInput.containsKey("F")) {
            return;
        }
        JSONObject fromJson = GPTInput.getJSONObject("F");
        processCommonPartFromOrJoin(jsonOutPut, index, isLast, context, fromJson);
    }

    public void processCommonPartFromOrJoin(JSONObject jsonOutPut, Integer index, boolean isLast, JSONObject context, JSONObject fromJson) {
        // An empty F throws NoSuchElementException; with several keys the one taken follows the
        // map's iteration order.
        String type = fromJson.keySet().iterator().next();
        String fromName = fromJson.getString(type);
        JSONObject datasetObject = new JSONObject();
        datasetObject.put(type, fromName);
        if (SolutionStepConstants.ALL_DATA_DATASET_TYPE.contains(type)) {
            datasetObject.put("datasetType", ConvertorJsonCommonMethod.getDatasetType(context));
            if ("dual".equalsIgnoreCase(fromName))
                datasetObject.put("datasetType", "dual");
        } else {
            datasetObject.put("datasetType", type);
        }
        datasetObject.put("alias", fromName);
        // Example: name "sales" with index 2, not last, gives alias "sales2".
        if (SolutionStepConstants.ALL_DATA_DATASET_TYPE.contains(type) && !isLast) {
            datasetObject.put("alias", fromName + index);
        }
        jsonOutPut.put("datasetObject", datasetObject);
    }

}
