/*
 * Ends the pipeline with success=false and a "no metric" message key when "indicator_mining" has
 * no metrics, and otherwise lets it continue.
 */
package com.drarenor.chatbi.reasoning.executor.extract.pptGeneration;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;

@Slf4j
public class IndicatorMiningReplyExecutor implements Executor {

    @Override
    public Output doProcess(JSONObject context) {
        JSONObject indicator_mining = context.getJSONObject("indicator_mining");
        JSONArray metrics = indicator_mining.getJSONArray("metrics");
        // A missing "metrics" array counts as empty, but a missing "indicator_mining" object
        // throws at the line above.
        if (CollectionUtils.isEmpty(metrics)){
            // 终止流程
            return Output.finish("success", false).keep("reply", "message.scrumbi.no.metric.error");
        }
        // 流程继续
        return Output.through();
    }
}
