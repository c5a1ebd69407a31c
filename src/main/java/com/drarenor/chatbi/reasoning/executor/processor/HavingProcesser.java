package com.drarenor.chatbi.reasoning.executor.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.StepFieldInfo;
import com.drarenor.chatbi.common.exception.BussinessException;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the "H" part of the model output into the step's "having", built like the where filter
 * but without synonym replacement or company capture.
 */
public class HavingProcesser {
    private static final Logger log = LoggerFactory.getLogger(HavingProcesser.class);

    public void getHavingJson(JSONObject GPTInput, JSONObject jsonOutPut, JSONObject context, JSONArray solutionSteps,
                              List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) throws BussinessException {
        if (!GPTInput.containsKey("H") || Objects.isNull(GPTInput.getJSONObject("H"))) {
            return;
        }
        JSONObject havingJson = new JSONObject();
        new WhereProcesser().processWhereOrHaving(GPTInput.getJSONObject("H"), havingJson, jsonOutPut, solutionSteps, context,
                false, GPTInput, stepAlias_selectedAliasAndFieldName_map);
        // Attached only when at least one condition survived.
        if (CollectionUtils.isNotEmpty(havingJson.getJSONArray("children"))) {
            jsonOutPut.put("having", havingJson);
        }
    }
}
