/*
 * Recasts the data sets already chosen into the metric shape that later steps read. The
 * "final_dataSet" list is read from the context, and its names are streamed to the client when the
 * question streams. Each entry then gets metric name and id fields, and the list is returned under
 * both the data-set and metric keys. A billing id and the schema-check sentence parameters are
 * returned with it.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.common.util.StringUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.sse.SseSendService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchDataSetExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(SearchDataSetExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_dataSet");
    }

    @Override
    public Output doProcess(JSONObject context) {
        //封装一个metric,兼容originSchemas
        Question question = context.getObject("question", Question.class);
        // Falls back to an empty list when the key is absent, so the send and loop below do
        // nothing and the billing id becomes an empty string.
        List<JSONObject> dataSets = (List<JSONObject>) context.getOrDefault("final_dataSet", new ArrayList<>());
        if (question.isIfStream()) {
            SseSendService sseSendService = SpringContextUtil.getBean(SseSendService.class);
            sseSendService.asyncSendAQDetailAndSCTitle(question, dataSets.stream().map(metric -> metric.getString("datasetName")).collect(Collectors.toList()).toString(), question.isIfStream(), context);
        }
        // Changes the shared JSONObjects in place, so both returned keys point at the same updated
        // entries. Only the first entry supplies the billing id.
        for (JSONObject data : dataSets) {
            data.put("metricName", data.getString("datasetName"));
            data.put("metricId", data.getString("datasetId"));
        }
        return Output.through()
                .keep("final_dataSet", dataSets)
                .keep("final_metric", dataSets)
                .keep("billingGoodsId", CollectionUtils.isNotEmpty(dataSets) ? dataSets.get(0).getString("billingGoodsId") : "")
                .keep("sentences_param_4_schemas_check", StringUtil.buildSentencesParam4Metric(dataSets, context.getObject("question", Question.class).getLocale()));
    }

}
