package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs only when "scelect_dataSet" is present. It takes the parts of the QueryLogicForm reply that
 * the table search uses and keeps them as "logicForm".
 */
public class LogicFormExtractExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(LogicFormExtractExecutor.class);

    /**
     * The keys SearchTableExecutor reads: metric names, similar metrics with their match_with
     * terms, entities with weighted fields, related fields and modules with their systems.
     */
    private static final List<String> LOGIC_FORM_KEYS = Arrays.asList("metric", "similar_metrics", "entity", "related_fields", "modules");

    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_dataSet");
    }

    /**
     * A missing reply gives an empty logicForm, so the table search builds no query terms.
     */
    @Override
    public Output doProcess(JSONObject context) {
        JSONObject queryLogicForm = context.getJSONObject("QueryLogicForm");
        JSONObject logicForm = new JSONObject();
        if (queryLogicForm != null) {
            for (String key : LOGIC_FORM_KEYS) {
                if (queryLogicForm.containsKey(key)) {
                    logicForm.put(key, queryLogicForm.get(key));
                }
            }
        }
        log.info("logicForm:{}", logicForm);
        return Output.through().keep("logicForm", logicForm);
    }
}
