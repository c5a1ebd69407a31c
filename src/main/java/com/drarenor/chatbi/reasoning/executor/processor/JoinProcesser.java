package com.drarenor.chatbi.reasoning.executor.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.StepFieldInfo;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.constant.SolutionStepConstants;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the "J" part of the model output into the step's "join". Each entry
 * {"joinType":"inner","F":{"step":"Step2"},"on":["Step1.a eq Step2.a"]} becomes
 * {"datasetObject", "joinType":"INNER JOIN", "on":{"logic":"and","children":[...]}}.
 */
public class JoinProcesser {
    private static final Logger log = LoggerFactory.getLogger(JoinProcesser.class);

    /**
     * A null or empty join array leaves the step unchanged. A cross join gets no "on".
     */
    public void processJoin(JSONObject GPTInput, JSONObject jsonOutPut, JSONArray joinArray, JSONArray solutionSteps, JSONObject context,
                            List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) {
        if (CollectionUtils.isEmpty(joinArray)) {
            return;
        }
        JSONArray joins = new JSONArray();
        for (Object item : joinArray) {
            JSONObject joinItem = (JSONObject) item;
            JSONObject joinJson = new JSONObject();
            // Built like the from of a last step, so the joined dataset keeps its plain name as
            // alias, the name its on conditions refer to.
            new FromProcesser().processCommonPartFromOrJoin(joinJson, solutionSteps.size(), true, context, joinItem.getJSONObject("F"));
            String joinType = joinItem.getString("joinType");
            joinJson.put("joinType", SolutionStepConstants.getGptJoinTypeMap().getOrDefault(StringUtils.lowerCase(joinType), joinType));
            if (!SolutionStepConstants.CROSS_GPT_JOIN.equalsIgnoreCase(joinType)) {
                joinJson.put("on", buildOn(GPTInput, jsonOutPut, joinItem.getJSONArray("on"), solutionSteps, stepAlias_selectedAliasAndFieldName_map));
            }
            joins.add(joinJson);
        }
        jsonOutPut.put("join", joins);
    }

    /**
     * Each "left op right" entry becomes one child with a left dataObject, the mapped operator and
     * a right array holding one dataObject. Entries with fewer than three parts are skipped.
     */
    private JSONObject buildOn(JSONObject GPTInput, JSONObject jsonOutPut, JSONArray onArray, JSONArray solutionSteps,
                               List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) {
        JSONArray children = new JSONArray();
        if (CollectionUtils.isNotEmpty(onArray)) {
            for (Object on : onArray) {
                String[] parts = ConvertorJsonCommonMethod.splitBlank(on.toString().trim(), jsonOutPut, solutionSteps);
                if (parts.length < 3) {
                    log.warn("join on条件格式异常: {}", on);
                    continue;
                }
                JSONObject rightObject = new JSONObject();
                rightObject.put("dataObject", buildOnDataObject(parts[2], GPTInput, jsonOutPut, solutionSteps, stepAlias_selectedAliasAndFieldName_map));
                JSONArray rightArray = new JSONArray();
                rightArray.add(rightObject);

                JSONObject condition = new JSONObject();
                condition.put("left", buildOnDataObject(parts[0], GPTInput, jsonOutPut, solutionSteps, stepAlias_selectedAliasAndFieldName_map));
                condition.put("operator", SolutionStepConstants.getOpMap().getOrDefault(parts[1], parts[1]));
                condition.put("right", rightArray);
                children.add(condition);
            }
        }
        JSONObject onJson = new JSONObject();
        onJson.put("logic", "and");
        onJson.put("children", children);
        return onJson;
    }

    /**
     * "Step1.a" gives source Step1 and field a; a bare field gets its source from the step's from
     * and joins. The content is the column's alias in the source step, when it has one.
     */
    private JSONObject buildOnDataObject(String item, JSONObject GPTInput, JSONObject jsonOutPut, JSONArray solutionSteps,
                                         List<Map<String, List<StepFieldInfo>>> stepAlias_selectedAliasAndFieldName_map) {
        String fieldName = item;
        String source;
        String[] split = item.split("\\.");
        if (split.length == 2) {
            source = split[0];
            fieldName = split[1];
        } else {
            source = ConvertorJsonCommonMethod.supplementSource(fieldName, null, GPTInput, jsonOutPut, true, stepAlias_selectedAliasAndFieldName_map);
        }
        return ConvertorJsonCommonMethod.buildDataObject(
                ConvertorJsonCommonMethod.supplementSource(fieldName, source, GPTInput, jsonOutPut, false, stepAlias_selectedAliasAndFieldName_map),
                source,
                ConvertorJsonCommonMethod.getDataType(fieldName, jsonOutPut, solutionSteps),
                ConvertorJsonCommonMethod.getContentType(jsonOutPut, fieldName, solutionSteps));
    }
}
