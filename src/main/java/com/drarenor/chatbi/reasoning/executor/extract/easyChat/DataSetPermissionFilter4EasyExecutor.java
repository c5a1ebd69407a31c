/*
 * Checks that the datasets a question names exist and that the user may use them before the
 * pipeline goes on. It looks up the requested ids through the DATASET_V2 retrieve and stops with a
 * reply listing any ids not found. If the metric switch is on, it keeps only the datasets the
 * knowledge map service permits and stops with a reply listing the rest. Otherwise the datasets
 * are passed on under dataSets_with_permission and final_dataSet. The retrieve reads values this
 * method first places in inputs.
 */
package com.drarenor.chatbi.reasoning.executor.extract.easyChat;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.service.KnowledgemapsService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 查询提问的数据集是否存在及是否有权限
 */
public class DataSetPermissionFilter4EasyExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(DataSetPermissionFilter4EasyExecutor.class);

    @Override
    public boolean onCondition(JSONObject inputs) {
        return inputs.containsKey("scelect_dataSet");
    }

    @Override
    public Output doProcess(JSONObject inputs) {
        // 获取接口入参的applicationCodes
        List<String> applicationCodes = Objects.isNull(inputs.getObject("applicationCodes", List.class)) ? new ArrayList<>() : inputs.getObject("applicationCodes", List.class);
        // Stored in inputs before the retrieve call, which receives the same inputs object; a
        // missing value becomes an empty list.
        inputs.put("appCodesCondition", applicationCodes);
        Question question = inputs.getObject("question", Question.class);
        // datasetIds is set only for a non-empty id list; otherwise any earlier value in inputs is
        // left as it is.
        if (CollectionUtils.isNotEmpty(question.getDatasetIdList())) {
            inputs.put("datasetIds",question.getDatasetIdList());
        }
        // A null response yields an empty list; otherwise each hit's _source object becomes one
        // dataset entry.
        List<JSONObject> dataSets = Optional.ofNullable(Retrieve.DATASET_V2.retrieve(inputs))
                .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream()
                        .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                        .collect(Collectors.toList())).orElse(Lists.newArrayList());
        int oldSize = dataSets.size();
        // dataSets信息为空
        if (CollectionUtils.isEmpty(dataSets)) {
            return Output.finish("success", false).keep("reply", "根据" + question.getDatasetIdList() + "没有找到任何有效数据集");
        }
        // 部分dataSets信息为空
        List<String> dataSetIds = dataSets.stream().map(dataSet -> dataSet.getString("datasetId")).collect(Collectors.toList());
        // Found and requested ids are compared by count only. For requested [A, B, C] with A and C
        // found, the reply lists [B].
        if (dataSetIds.size() != question.getDatasetIdList().size()) {
            List<String> finalDataSetIds = dataSetIds;
            dataSetIds = question.getDatasetIdList().stream().filter(id -> !finalDataSetIds.contains(id)).collect(Collectors.toList());
            return Output.finish("success", false).keep("reply", "没有找到以下数据集" + dataSetIds);
        }
        // 判断是否需要权限过滤
        if (ConvertorJsonCommonMethod.queryMetricSwitch(inputs)) {
            dataSets = this.filterMetricPermission(inputs, dataSets);
        }
        // 判断是否有指标权限信息
        if (CollectionUtils.isEmpty(dataSets)) {
            return Output.finish("success", false)
                    .keep("reply", "您所提问的数据集没有权限")
                    .keep("no_metric_permission_flag", 1);
        }
        // 部分多个没有权限的情况
        dataSetIds = dataSets.stream().map(dataSet -> dataSet.getString("datasetId")).collect(Collectors.toList());
        if (dataSetIds.size() != question.getDatasetIdList().size()) {
            List<String> finalDataSetIds = dataSetIds;
            dataSetIds = question.getDatasetIdList().stream().filter(id -> !finalDataSetIds.contains(id)).collect(Collectors.toList());
            return Output.finish("success", false).keep("reply", "以下数据集没有权限" + dataSetIds);
        }
        int newSize = dataSets.size();
        // dataSets_all_permission compares the found count with the count left after filtering.
        return Output.through("dataSets_with_permission", dataSets)
                .keep("dataSets_all_permission", oldSize == newSize)
                .keep("final_dataSet", dataSets);
    }

    /**
     * 按用户的数据集权限过滤数据集
     */
    public  List<JSONObject> filterMetricPermission(JSONObject inputs, List<JSONObject> dataSets) {
        // When nothing is permitted, it records every checked dataset id as a set under
        // noPermissionMetrics and returns null, not an empty list. Otherwise it keeps the datasets
        // whose datasetId is in the permitted list, in their original order.
        List<String> dataSetIds = queryPermission4DataSet(inputs, dataSets);
        if (dataSetIds == null || CollectionUtils.isEmpty(dataSetIds)) {
            // 说明当前用户没有数据集权限
            inputs.put("noPermissionMetrics", dataSets.stream().map(metric -> metric.getString("datasetId")).collect(Collectors.toSet()));
            return null;
        }
        //过滤数据集数据中没有权限的数数据集
        return dataSets.stream().filter(dataSet -> dataSetIds.contains(dataSet.getString("datasetId"))).collect(Collectors.toList());
    }

    /**
     * 查询用户有权限的数据集
     */
    private List<String> queryPermission4DataSet(JSONObject inputs, List<JSONObject> dataSets) {
        // Returns null for a null reply or an empty or missing "response" list; a failed lookup is
        // rethrown. Callers cannot tell the null cases apart from having no permission. Dataset ids
        // are deduplicated before the call.
        String userId = inputs.getObject("question", Question.class).getUserId();
        String token = inputs.getObject("question", Question.class).getToken();
        String routerKey = inputs.getObject("question", Question.class).getRouterKey();
        List<String> applicationCodes = Objects.isNull(inputs.getObject("applicationCodes", List.class)) ? new ArrayList<>() : inputs.getObject("applicationCodes", List.class);
        // 获得数据集id
        List<String> datasetIds = dataSets.stream().map(t -> t.getString("datasetId")).distinct().collect(Collectors.toList());
        KnowledgemapsService bean = SpringContextUtil.getBean(KnowledgemapsService.class);
        try {
            // The response list of the reply is taken as the dataset ids the user is permitted to
            // use.
            JSONObject res = bean.queryPermissionSceneOrMetric(token, routerKey, userId, applicationCodes, datasetIds);
            if (res == null) {
                return null;
            }
            List<String> permissionList = Objects.isNull(res.getObject("response", List.class)) ? new ArrayList<>() : res.getObject("response", List.class);
            if (!CollectionUtils.isNotEmpty(permissionList)) {
                return null;
            }
            return permissionList;
        } catch (Exception e) {
            log.error("用户数据集权限获取失败:{}", e);
            throw new RuntimeException("用户数据集权限获取失败", e);
        }
    }

}
