/*
 * Handles the "F" (from) part of a simple query. From the metric list held in the shared context,
 * it keeps the entries whose metricId equals the model's metric id. It stores them in the context,
 * under final_dataSet or final_metric along with their count, and on the step as metricInfo. It
 * also attaches a datasetObject naming that id as both metric and alias. When nothing matched, it
 * still writes all of this and only then fails with convertError.
 */
package com.drarenor.chatbi.reasoning.executor.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.exception.BussinessException;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 简单问题中特定处理类
 */
public class EasyFromProcesser {

    private static final Logger log = LoggerFactory.getLogger(EasyFromProcesser.class);

    public void processTableInfo(JSONObject easySqlJson, JSONObject step,
                                        String gptMetricId, JSONObject context) throws BussinessException {
        if (!easySqlJson.containsKey("F")) {
            return;
        }

        // Every entry of the context's metric list is compared, so several entries sharing the
        // same id all end up in metricInfo.
        JSONArray allMetricInfo = ConvertorJsonCommonMethod.getMetricInfo(context);

        JSONArray metricInfo = new JSONArray();
        allMetricInfo.forEach(item ->{
            JSONObject metricItem = (JSONObject) item;
            String metricId = metricItem.getString("metricId");
            if (metricId.equals(gptMetricId)) {
                metricInfo.add(metricItem);
            }
        });
        // An empty match is only logged here; processing goes on so that the step and context are
        // filled before the exception below.
        if (CollectionUtils.isEmpty(metricInfo)) {
            log.warn("gptOutPutMetric not in input metricId {},allMetricInfo {}",gptMetricId,allMetricInfo);
        }
        //指标跟数据集都看做数据集处理
        if (context.containsKey("scelect_dataSet")) {
            context.put("final_dataSet",metricInfo);
        } else {
            context.put("final_metric",metricInfo);
        }
        // metric_size counts the matches under whichever key was chosen, and is 0 when nothing
        // matched.
        context.put("metric_size",metricInfo.size());
        step.put("metricInfo",metricInfo);

        JSONObject datasetObject = new JSONObject();
        datasetObject.put("metric",gptMetricId);
        datasetObject.put("datasetType",ConvertorJsonCommonMethod.getDatasetType(context));
        datasetObject.put("alias",gptMetricId);
        step.put("datasetObject",datasetObject);
        // This reads back the metricInfo array just stored on the step, so the exception comes
        // after the step and context have already been changed.
        if (CollectionUtils.isEmpty(step.getJSONArray("metricInfo"))) {
            log.error("简单solutionstep解析from异常，未匹配到数据集");
            throw new BussinessException("convertError");
        }
    }

}
