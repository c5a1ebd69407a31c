package com.drarenor.chatbi.reasoning.executor.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.StepFieldInfo;
import com.drarenor.chatbi.common.exception.BussinessException;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the "O" part of the model output into the step's "sort".
 */
public class OrderByProcesser {
    private static final Logger log = LoggerFactory.getLogger(OrderByProcesser.class);

    /**
     * Each entry is "field#order", where the field may carry its source, as in "Step1.Month#asc".
     * The field is resolved the way the select resolves it, so a sort and the select column it
     * orders share the same content. A missing or empty "O" leaves the step without "sort".
     */
    public void processOrderBy(JSONObject GPTInput, JSONObject jsonOutPut, JSONArray solutionSteps,
                               List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) throws BussinessException {
        JSONArray orderArray = GPTInput.getJSONArray("O");
        if (CollectionUtils.isEmpty(orderArray)) {
            return;
        }
        JSONArray sortArray = new JSONArray();
        for (Object item : orderArray) {
            String[] orderByItem = item.toString().split("#");
            JSONObject orderByJson = new JSONObject();
            orderByJson.put("order", orderByItem[1].trim());
            orderByJson.put("dataObject", GroupByProcesser.dataObject(orderByItem[0].trim(), GPTInput, jsonOutPut, solutionSteps,
                    stepAlias_selectedAliasAndFieldName_map));
            sortArray.add(orderByJson);
        }
        jsonOutPut.put("sort", sortArray);
    }
}
