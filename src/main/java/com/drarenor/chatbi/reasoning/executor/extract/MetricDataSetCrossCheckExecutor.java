/*
 * Routes a question to either the metric system or the dataset system, reading the question and
 * lists from the shared context. A scene code or any metric id sends it to metric, and otherwise
 * any dataset id sends it to dataset. Failing both, the appSystems list decides. When that list
 * holds the dataset value together with the metric value or a null entry, the pipeline finishes
 * and asks the user to pick one of the applications in appMap. Otherwise it passes through with
 * dataset if listed, else metric.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.AppSystemEnum;
import com.drarenor.chatbi.common.enums.MetricSearchResultEnum;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 跨体系指标和数据集选择校验
 */
public class MetricDataSetCrossCheckExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(MetricDataSetCrossCheckExecutor.class);

    @Override
    public Output doProcess(JSONObject context) {
        List<String> applicationCodes = context.getObject("applicationCodes", List.class);
        String sceneCode = context.getObject("question", Question.class).getSceneCode();
        // 1. 优先查看是否直接进入指标体系
        boolean existSceneCode = StringUtils.isNotEmpty(sceneCode);
        List<String> metricIdList = context.getObject("question", Question.class).getMetricIdList();
        // Metric ids are checked before dataset ids, so a question carrying both kinds of id goes
        // to the metric system.
        if(existSceneCode || CollectionUtils.isNotEmpty(metricIdList)){
            return Output.through("appSystem", AppSystemEnum.METRIC.getValue());
        }
        List<String> datasetIdList = context.getObject("question", Question.class).getDatasetIdList();
        if(CollectionUtils.isNotEmpty(datasetIdList)){
            return Output.through("appSystem", AppSystemEnum.DATASET.getValue());
        }

        // 2. 同时涉及数据集和指标体系时，返回应用列表供用户选择
        List<String> appSystems = context.getObject("appSystems", List.class);
        HashMap<String,String> appMap = context.getObject("appMap", HashMap.class);
        // A null entry counts like the metric value, so [DATASET, null] also asks the user to
        // choose. appSystems must be present in the context for this check to run.
        if(appSystems.contains(AppSystemEnum.DATASET.getValue())
                &&(appSystems.contains(null)|| appSystems.contains(AppSystemEnum.METRIC.getValue()))){
            List<JSONObject> applications = new ArrayList<>();
            // Each appMap pair becomes one code/name choice, in HashMap iteration order rather
            // than a fixed order.
            for(Map.Entry<String,String> app:appMap.entrySet()){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("applicationCode",app.getKey());
                jsonObject.put("applicationName",app.getValue());
                applications.add(jsonObject);
            }

            return Output.finish("reply", "message.scrumbi.more.app").keep("scelect_metric",true).
                    keep(MetricSearchResultEnum.MORE_APP_MORE_METRIC.getKey(), MetricSearchResultEnum.MORE_APP_MORE_METRIC.getValue())
                    .keep("more_app_list",applications);
        }else{
            log.info("跨体系校验通过");
            // For example, [DATASET] gives dataset, while [METRIC] or an empty list gives metric.
            return Output.through("appSystem", appSystems.contains(AppSystemEnum.DATASET.getValue())? AppSystemEnum.DATASET.getValue():AppSystemEnum.METRIC.getValue());
        }

    }
}
