/*
 * Retrieves candidate datasets for the question from a search index (DATASET_V2 for the flagship
 * version, DATASET_V1 otherwise) and, when the metric switch is on, narrows them to the datasets
 * the user may see. The narrowing asks KnowledgemapsService, taken from the Spring context. The
 * step runs only after "scelect_dataSet" is present in the context. Each outcome appends a
 * LogCheckDto to the shared log list. An empty retrieval or an empty permission result returns a
 * finishing Output with a reply message key. Otherwise the permitted datasets, their ids and an
 * all-permitted flag are passed on.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.service.KnowledgemapsService;
import com.drarenor.chatbi.service.TranslateService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;

@Slf4j
public class DataSetPermissionFilterExecutor implements Executor {
    /**
     * DataSetRouterExecutor emits "scelect_dataSet", so this step only runs on the path that went
     * through that router.
     */
    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_dataSet");
    }

    @Override
    public Output doProcess(JSONObject context) {
        //用于记录校验数据报错的日志
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
        List<String> applicationCodes = Objects.isNull(context.getObject("applicationCodes", List.class)) ? new ArrayList<>() : context.getObject("applicationCodes", List.class);
        // These entries are written before the retrieve call below, which receives the whole
        // context.
        context.put("appCodesCondition", applicationCodes);
        Question question = context.getObject("question", Question.class);
        // "datasetIds" is only set when the question names datasets; otherwise any value already
        // in the context stays as it is.
        if (CollectionUtils.isNotEmpty(question.getDatasetIdList())) {
            context.put("datasetIds", question.getDatasetIdList());
        }
        String productVersion = question.getProductVersion();
        List<JSONObject> dataSets;
        // The constant is on the left, so a null product version does not throw and simply falls
        // through to DATASET_V1.
        if (ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)) {
            // Only the "_source" of each entry in hits.hits is kept, so a response with two hits
            // yields two dataset objects, and a null response yields an empty list.
            dataSets = Optional.ofNullable(Retrieve.DATASET_V2.retrieve(context)).map(
                    temps -> temps.getJSONObject("hits").getJSONArray("hits").stream()
                            .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                            .collect(Collectors.toList())
            ).orElse(Lists.newArrayList());
        } else {
            dataSets = Optional.ofNullable(Retrieve.DATASET_V1.retrieve(context)).map(
                    temps -> temps.getJSONObject("hits").getJSONArray("hits").stream()
                            .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                            .collect(Collectors.toList())
            ).orElse(Lists.newArrayList());
        }
        // The size before permission filtering is kept so the output can report whether any
        // dataset was dropped.
        int oldSize = dataSets.size();
        // Nothing was retrieved for the subscribed applications, so the step logs the tenant and
        // the troubleshooting steps and stops with the no-metric reply.
        if (CollectionUtils.isEmpty(dataSets)) {
            LogCheckDto logCheckDto = new LogCheckDto();
            JSONObject input = new JSONObject();
            input.put("applicationCodes", applicationCodes);
            input.put("version", context.getString("version"));
            String result = new StringBuilder().append("用户已订购应用下无任何指标，可能是租户【").append(context.getString("tenantId")).append("】").append("和应用版本不相同或未配置应用权限").toString();
            logCheckDto.buildParams("DataSetPermissionFilter","U.SCRUMBI.901.0129",input.toJSONString(),result,"1.确认用户权限在权限管理界面是否正确。\n2.问题是在测试区，租户版本1.0需发版数据集所在的应用，2.0需切版数据集所在的应用。\n3.进入系统的发版或切版操作界面，执行操作。\n4.备份数据后发版或切版，完成后检查系统是否正常，否则联系平台技术支持人员。");
            logCheckDtos.add(logCheckDto);
            return Output.finish("success", false).keep("reply", "message.scrumbi.no.metric.error").keep("logCheckDtos",logCheckDtos);
        }
        // The ids are captured before filtering so the permission-failure log below can show what
        // was retrieved.
        List<String> dataSetNames = dataSets.stream().map(dataSet -> dataSet.getString("datasetId")).collect(Collectors.toList());
        //指标维度权限管控
        if (ConvertorJsonCommonMethod.queryMetricSwitch(context)) {
            // filterMetricPermission returns null when nothing is permitted, and the emptiness
            // check below treats that like an empty list.
            dataSets = filterMetricPermission(context, dataSets);
        }
        // When this check is reached the switch was on and the user holds no permission for any
        // retrieved dataset, so the reply also sets no_metric_permission_flag to 1.
        if (CollectionUtils.isEmpty(dataSets)) {
            LogCheckDto logCheckDto = new LogCheckDto();
            StringBuilder result = new StringBuilder();
            JSONObject input = new JSONObject();
            input.put("dataSetIds",dataSetNames);
            input.put("applicationCodes", applicationCodes);
            input.put("version", context.getString("version"));
            result.append("过滤权限后数据集为空，可能是未配置指标权限");
            logCheckDto.buildParams("DataSetPermissionFilter", "U.SCRUMBI.901.0130", input.toJSONString(), result.toString(), "请在鼎捷云中配置指标权限");
            logCheckDtos.add(logCheckDto);
            return Output.finish("success", false).keep("reply", "message.scrumbi.no.metric.permission").keep("no_metric_permission_flag",1).keep("logCheckDtos",logCheckDtos);
        }
        // For example, if 5 datasets were retrieved and 3 are permitted, "dataSets_all_permission"
        // is false; with the switch off both sizes match and it is true.
        int newSize = dataSets.size();
        LogCheckDto logCheckDto = new LogCheckDto();
        JSONObject result = new JSONObject();
        JSONObject input = new JSONObject();
        input.put("applicationCodes", applicationCodes);
        input.put("version", context.getString("version"));
        result.put("dataSetIds",dataSets.stream().map(dataSet -> dataSet.getString("datasetId")).collect(Collectors.toList()));
        logCheckDto.buildParams("SearchAppAndVersion", LogUtils.SUCCESS, input.toJSONString(), result.toJSONString(), "");
        logCheckDtos.add(logCheckDto);
        // The full dataset objects and their ids are both passed on, in retrieval order.
        return Output.through("dataSets_with_permission", dataSets)
                .keep("dataSet_Ids_with_permission",dataSets.stream().map(dataSet -> dataSet.getString("datasetId")).collect(Collectors.toList()))
                .keep("dataSets_all_permission", oldSize == newSize);
    }

    /**
     * When no ids come back, every retrieved dataset id is recorded as a set under
     * "noPermissionMetrics" in the context and null is returned. Otherwise the datasets whose id
     * is in the permitted list are kept, in their original order.
     */
    public List<JSONObject> filterMetricPermission(JSONObject context, List<JSONObject> dataSets) {
        List<String> dataSetIds = queryPermission4DataSet(context, dataSets);
        if (dataSetIds == null || CollectionUtils.isEmpty(dataSetIds)) {
            context.put("noPermissionMetrics", dataSets.stream().map(metric -> metric.getString("datasetId")).collect(Collectors.toSet()));
            return null;
        }
        return dataSets.stream().filter(dataSet -> dataSetIds.contains(dataSet.getString("datasetId"))).collect(Collectors.toList());
    }

    /**
     * A null response and an empty "response" list both return null, so callers cannot tell them
     * apart; a failed lookup is rethrown.
     */
    private List<String> queryPermission4DataSet(JSONObject context, List<JSONObject> dataSets) {
        // The question must be in the context, or these calls fail before the permission service
        // is reached.
        String userId = context.getObject("question", Question.class).getUserId();
        String token = context.getObject("question", Question.class).getToken();
        String routerKey = context.getObject("question", Question.class).getRouterKey();
        List<String> applicationCodes = Objects.isNull(context.getObject("applicationCodes", List.class)) ? new ArrayList<>() : context.getObject("applicationCodes", List.class);
        // The ids are de-duplicated, so a dataset that was hit twice is only sent to the
        // permission service once.
        List<String> datasetIds = dataSets.stream().map(t -> t.getString("datasetId")).distinct().collect(Collectors.toList());
        KnowledgemapsService bean = SpringContextUtil.getBean(KnowledgemapsService.class);
        try {
            JSONObject res = bean.queryPermissionSceneOrMetric(token, routerKey, userId, applicationCodes, datasetIds);
            if (res == null) return null;
            List<String> permissionList = Objects.isNull(res.getObject("response", List.class)) ? new ArrayList<>() : res.getObject("response", List.class);
            if (!CollectionUtils.isNotEmpty(permissionList)) {
                return null;
            }
            return permissionList;
        } catch (Exception e) {
            // Because of the rethrow, an error in the permission service fails the whole step
            // instead of being read as "no permission".
            log.error("用户数据集权限获取失败:{}", e);
            throw new RuntimeException("用户数据集权限获取失败", e);
        }
    }

    /**
     * Looks up TranslateService from the Spring context and returns its cnAndTw result for the
     * key.
     */
    private JSONObject translateMetric(String key) {
        TranslateService bean = SpringContextUtil.getBean(TranslateService.class);
        return bean.cnAndTw(key);
    }
}
