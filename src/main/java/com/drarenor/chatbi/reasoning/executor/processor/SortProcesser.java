/*
 * Adjusts the sorting of a multi-step solution after its steps are built. reBuildSorts leaves
 * every step alone when any step already sorts by a measure. Otherwise it sorts the last step by
 * each dimension column of the given select, taking each direction from the field's original step
 * and defaulting to ascending. addDefaultSort acts only for the last step and adds a default sort
 * when the output needs one, is not a detail query, has no row numbers and no step already carries
 * a sort.
 */
package com.drarenor.chatbi.reasoning.executor.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SortProcesser {
    private static final Logger log = LoggerFactory.getLogger(SortProcesser.class);

    public void reBuildSorts(JSONArray solutionSteps, JSONArray select) {
        //前面的sort中是否包含指标
        boolean haveMeasureSort = false;

        for (Object solutionStep : solutionSteps) {
            JSONArray sorts = ((JSONObject)solutionStep).getJSONArray("sort");
            if(CollectionUtils.isEmpty(sorts)){
                continue;
            }
            // The flag is only ever set, never cleared, so a single measure sort in any step stops
            // the rebuild.
            for (Object sort : sorts) {
                String dataType = ((JSONObject)sort).getJSONObject("dataObject").getString("dataType");
                if (ConvertorJsonCommonMethod.isMeasure(dataType)){
                    haveMeasureSort = true;
                }
            }
        }
        if (haveMeasureSort){
            return;
        }
        JSONArray reBuildSorts = new JSONArray();
        for (Object o : select) {
            //指标字段不参与排序，只用维度字段做排序
            String dataType = ((JSONObject) o).getJSONObject("dataObject").getString("dataType");
            if(ConvertorJsonCommonMethod.isMeasure(dataType)){
                continue;
            }
            String selectContent = ((JSONObject) o).getJSONObject("dataObject").getString("content");
            int currentIndex = solutionSteps.size()-1;
            //获取该字段在原始步骤中的排序方向
            String sortOrder = ConvertorJsonCommonMethod.findOrgField(selectContent,currentIndex, JSONArray.parseArray(solutionSteps.toJSONString()),0);
            reBuildSorts.add(buildSort((JSONObject) o, sortOrder));
        }
        //在最后一步设置排序
        if (CollectionUtils.isNotEmpty(reBuildSorts)){
            // Replaces the last step's whole sort list. When the select has no dimension columns,
            // nothing is written.
            solutionSteps.getJSONObject(solutionSteps.size() -1 ).put("sort", reBuildSorts);
        }
    }

    /**
     * Copies only dataType, source, content and contentType from the select dataObject. A null or
     * empty order becomes "asc".
     */
    public static JSONObject buildSort(JSONObject o, String sortOrder) {
        JSONObject sortJson = new JSONObject();
        JSONObject sortDataObj = new JSONObject();
        sortDataObj.put("dataType", o.getJSONObject("dataObject").getString("dataType"));
        sortDataObj.put("source", o.getJSONObject("dataObject").getString("source"));
        sortDataObj.put("content", o.getJSONObject("dataObject").getString("content"));
        sortDataObj.put("contentType", o.getJSONObject("dataObject").getString("contentType"));
        sortJson.put("dataObject", sortDataObj);
        sortJson.put("order", StringUtils.isNotEmpty(sortOrder) ? sortOrder : "asc");
        return sortJson;
    }

    /**
     * 最后一步满足条件且其他步骤均无排序时，增加默认排序
     *
     * @param GPTInput
     * @param outputSolution
     * @param isLast
     * @param solutionSteps
     * @param rowNumberList
     */
    public void addDefaultSort(JSONObject GPTInput, JSONObject outputSolution, Boolean isLast, JSONArray solutionSteps, List<String> rowNumberList) {

        if (!isLast) {
            return;
        }
        // Counts every step whose "sort" key is non-null, including steps holding an empty sort
        // array.
        List<Object> existSort = solutionSteps.stream().filter(s -> Objects.nonNull(((JSONObject) s).get("sort"))).collect(Collectors.toList());

        boolean isNeedAddSort = ConvertorJsonCommonMethod.checkIsNeedAddSort(outputSolution);
        boolean isDetailSelect = ConvertorJsonCommonMethod.checkGeneralIsDetailSelect(GPTInput);
        // Guards run in order: the output must need a sort and must not be a detail select. Then
        // any row-number column, or any existing step sort, suppresses the default sort.
        if (isNeedAddSort && !isDetailSelect) {

            //row_number行号不能排序
            if (CollectionUtils.isNotEmpty(rowNumberList)) {
                return;
            }
            //如果其他步骤中有排序，最后一步不需要增加默认的sort
            if (CollectionUtils.isNotEmpty(existSort)){
                return;
            }
            ConvertorJsonCommonMethod.addDefaultSort(outputSolution);
        }
    }

}
