package com.drarenor.chatbi.reasoning.executor.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.StepFieldInfo;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.exception.BussinessException;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the "G" part of the model output into the step's "groupby".
 */
public class GroupByProcesser {
    private static final Logger log = LoggerFactory.getLogger(GroupByProcesser.class);

    /**
     * Each entry is a field, a computed alias such as a DateFormat month, or "source.field". It
     * becomes a dataObject with an empty alias, resolved the way the select resolves the same
     * field. An empty or missing "G" leaves the step unchanged.
     */
    public void getGroupJson(JSONObject GPTInput, JSONObject jsonOutPut, JSONArray solutionSteps,
                             List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) throws BussinessException {
        JSONArray gArray = GPTInput.getJSONArray("G");
        if (CollectionUtils.isEmpty(gArray)) {
            return;
        }
        JSONArray groupArray = new JSONArray();
        for (Object item : gArray) {
            JSONObject groupByJson = dataObject(item.toString().trim(), GPTInput, jsonOutPut, solutionSteps, stepAlias_selectedAliasAndFieldName_map);
            groupByJson.put("alias", "");
            groupArray.add(groupByJson);
        }
        jsonOutPut.put("groupby", groupArray);
    }

    /**
     * The dataObject of a field named in "G" or "O": "source.field" or a field resolved to its source the way
     * the select resolves it; a field missing from the schema throws "checkFieldIsFalse".
     */
    static JSONObject dataObject(String fieldName, JSONObject GPTInput, JSONObject jsonOutPut, JSONArray solutionSteps,
                                 List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) throws BussinessException {
        String source;
        String[] split = ConvertorJsonCommonMethod.getContentWithIfConst(jsonOutPut, solutionSteps, fieldName);
        if (split.length == 2) {
            source = split[0];
            fieldName = split[1];
        } else {
            String metricSource = GPTInput.getJSONObject("F").getString("metric");
            source = ConvertorJsonCommonMethod.checkFromCurrentMetric(fieldName, jsonOutPut, metricSource) ? metricSource
                    : ConvertorJsonCommonMethod.supplementSource(fieldName, null, GPTInput, jsonOutPut, true, stepAlias_selectedAliasAndFieldName_map);
        }
        if (ConvertorJsonCommonMethod.checkFieldInSchema(fieldName, jsonOutPut, solutionSteps)) {
            throw new BussinessException("checkFieldIsFalse");
        }
        return ConvertorJsonCommonMethod.buildDataObject(
                ConvertorJsonCommonMethod.supplementSource(fieldName, source, GPTInput, jsonOutPut, false, stepAlias_selectedAliasAndFieldName_map),
                source,
                ConvertorJsonCommonMethod.getDataType(fieldName, jsonOutPut, solutionSteps),
                ConvertorJsonCommonMethod.getContentType(jsonOutPut, fieldName, solutionSteps));
    }
}
