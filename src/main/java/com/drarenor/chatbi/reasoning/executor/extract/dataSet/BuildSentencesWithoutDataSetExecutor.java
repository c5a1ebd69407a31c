/*
 * Runs only when the context holds the "scelect_dataSet" key, and then delegates to the shared
 * build-sentences-without-metric executor, returning its Output unchanged.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.executor.ExecutorFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildSentencesWithoutDataSetExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(BuildSentencesWithoutDataSetExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        // This uses the same guard key as the other data-set executors, so all of them are on or
        // off together.
        return context.containsKey("scelect_dataSet");
    }

    @Override
    public Output doProcess(JSONObject context) {
        return ExecutorFactory.BUILD_SENTENCES_WITHOUT_METRIC_EXECUTOR.doProcess(context);
    }
}
