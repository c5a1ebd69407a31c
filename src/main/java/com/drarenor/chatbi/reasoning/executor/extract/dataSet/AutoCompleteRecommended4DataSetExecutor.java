/*
 * Acts only when the context holds the "scelect_dataSet" key, and then hands the whole context to
 * the shared auto-complete recommend executor, returning its Output unchanged.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.executor.ExecutorFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoCompleteRecommended4DataSetExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(AutoCompleteRecommended4DataSetExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        // containsKey is true even if the stored value is null.
        return context.containsKey("scelect_dataSet");
    }

    @Override
    public Output doProcess(JSONObject context) {
        return ExecutorFactory.AUTO_COMPLETE_RECOMMEND_EXECUTOR.doProcess(context);
    }


}
