/*
 * Runs the shared CALL_GPT_WITH_INTENT_PROMPT executor, gated on scelect_dataSet being present in
 * the context.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.executor.ExecutorFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntentPromptWrapper4DataSetExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(IntentPromptWrapper4DataSetExecutor.class);

    /**
     * 是否成立
     *
     * @param context
     * @return
     */
    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_dataSet");
    }

    /**
     * 执行操作
     *
     * @param context
     * @return Output
     */
    @Override
    public Output doProcess(JSONObject context) {
        // Returns the delegate's Output unchanged. The delegate's onCondition is not consulted,
        // because its doProcess is called directly.
        return ExecutorFactory.CALL_GPT_WITH_INTENT_PROMPT.doProcess(context);
    }

}
