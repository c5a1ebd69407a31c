/*
 * Delegates to ExecutorFactory.CLASSFICATION_CHECK's doProcess, but only runs when the context
 * holds a "scelect_dataSet" entry. The delegate then uses that same entry to pick its context key
 * and intent map.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.executor.ExecutorFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassFicationCheck4DataSetExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(ClassFicationCheck4DataSetExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_dataSet");
    }

    @Override
    public Output doProcess(JSONObject context) {
        return ExecutorFactory.CLASSFICATION_CHECK.doProcess(context);
    }
}
