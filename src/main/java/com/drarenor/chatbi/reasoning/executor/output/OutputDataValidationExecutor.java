/*
 * Reports which datasource and metric names the mix-mode lists hold, and whether there is at least
 * one name in total. Missing lists count as empty.
 */
package com.drarenor.chatbi.reasoning.executor.output;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;

@Slf4j
public class OutputDataValidationExecutor implements Executor {

    @Override
    public Output doProcess(JSONObject context) {
        List<JSONObject> targetList = (List<JSONObject>) context.getOrDefault("mixModeTargets", new ArrayList<>());
        List<JSONObject> metricList = (List<JSONObject>) context.getOrDefault("mixModeMetrics", new ArrayList<>());

        // An entry without datasourceName contributes null, and that null still counts as a name
        // below.
        List<String> targetNames = targetList.stream()
                .map(target -> target.getString("datasourceName"))
                .collect(Collectors.toList());

        List<String> metricNames = metricList.stream()
                .map(metric -> metric.getString("metricName"))
                .collect(Collectors.toList());

        // Combine into a separate list so the "targetNames" output holds only datasource names.
        List<String> combinedNames = new ArrayList<>(targetNames);
        combinedNames.addAll(metricNames);

        // Targets named a and metrics named a and b give targetNames [a], metricNames [a, b],
        // allNames [a, b] and validationResult true. Two empty lists give false.
        List<String> allNames = combinedNames.stream()
                .distinct()
                .collect(Collectors.toList());

        return Output.finish()
                .keep("validationResult", CollectionUtils.isNotEmpty(allNames))
                .keep("targetNames", targetNames)
                .keep("metricNames", metricNames);
    }
}
