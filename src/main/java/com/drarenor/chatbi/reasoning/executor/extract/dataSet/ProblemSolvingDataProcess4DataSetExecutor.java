/*
 * Runs the shared problem-solving data-process step only for contexts that carry the
 * "scelect_dataSet" key. All the work is done by the executor held in ExecutorFactory.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.executor.ExecutorFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProblemSolvingDataProcess4DataSetExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(ProblemSolvingDataProcess4DataSetExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_dataSet");
    }

    @Override
    public Output doProcess(JSONObject context) {
        // Hands over the same context object and returns the delegate's Output unchanged.
        return ExecutorFactory.PROBLEM_SOLVING_DATA_PROCESS_EXECUTOR.doProcess(context);
    }
}
