/*
 * Narrows the candidate datasets to those linked to the metrics named in the intent analysis,
 * using a metric-to-dataset-ids map from the context. If the lookup throws, or nothing is left and
 * the intent code is not 2, it streams an error section through the SSE service and finishes the
 * pipeline. Otherwise it streams the query_understanding text with the flag set to true and
 * forwards the filtered list as final_dataSet.
 */
package com.drarenor.chatbi.reasoning.executor.extract.convoBoard;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.convoBoard.ChartPlanReq;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.sse.SseSendService4ConvoBoard;
import com.drarenor.chatbi.service.MessageUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindDatasetByMetric4ConvoBoardExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(FindDatasetByMetric4ConvoBoardExecutor.class);
    @Override
    public Output doProcess(JSONObject context) {
        //1.通过指标关联数据集
        Map<String, List<String>> metricAndDataSetIdsMap =(Map<String, List<String>> ) context.get("metricAndDataSetIdsMap");
        List<JSONObject> dataSets = (List<JSONObject>) context.get("final_dataSet");
        SseSendService4ConvoBoard bean = SpringContextUtil.getBean(SseSendService4ConvoBoard.class);
        MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
        ChartPlanReq req = context.getObject("chartPlanReq", ChartPlanReq.class);
        JSONObject intent_analyze = context.getJSONObject("intent_analyze");
        try{
            JSONArray metrics = intent_analyze.getJSONArray("analysis_metrics");
            // Example: metrics [a, b] with a→[d1, d2] and b→[d2, d3] give [d1, d2, d3]. Metrics
            // absent from the map add nothing, and distinct keeps first-seen order.
            List<String> dataSetIds = metrics.stream()
                    .flatMap(metric -> {
                        List<String> ids = metricAndDataSetIdsMap.get(metric);
                        return ids != null ? ids.stream() : Stream.empty();
                    })
                    .distinct()
                    .collect(Collectors.toList());

            // Datasets whose datasetId appears in none of those lists are dropped; contains on a
            // list is linear, so cost grows with both sizes.
            dataSets = dataSets.stream().filter(dataSet -> dataSetIds.contains(dataSet.getString("datasetId"))).collect(Collectors.toList());
        }catch (Exception e){
            log.warn("查找数据集异常{}",e);
            bean.asyncSendIntentionAnalysic(req.getId(),"### **意图解读分析**\n" + messageUtils.getMessage("message.scrumbi.no.metric.error") ,req.getLocale(),req.isIfStream(),context,false);
            return Output.finish("success", Boolean.TRUE);
        }
        // The Integer is unboxed against the int from getIntValue, so this is a numeric
        // comparison; with intent code 2, an empty list still passes through.
        if(CollectionUtils.isEmpty(dataSets) && Integer.valueOf(2) != intent_analyze.getIntValue("intent_code")){
            bean.asyncSendIntentionAnalysic(req.getId(),"### **意图解读分析**\n" + messageUtils.getMessage("message.scrumbi.no.metric.error") ,req.getLocale(),req.isIfStream(),context,false);
            return Output.finish("success", Boolean.TRUE);
        }
        bean.asyncSendIntentionAnalysic(req.getId(),context.getJSONObject("intent_analyze").getString("query_understanding")+"\n",req.getLocale(),req.isIfStream(),context,true);
        return Output.through("final_dataSet",dataSets);
    }
}
