/*
 * Checks by reflection that each public field of ExecutorFactory and PipelineFactory is non-null.
 * For every pipeline, it also checks that each branch a condition picks from an empty context and
 * each final executor holds no null step. A second test chains an executor whose required
 * "question" parameter is absent ahead of a pass-through step and expects the result to end the
 * pipeline with an error entry.
 */
package com.drarenor.chatbi.reasoning.pipeline;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.executor.ExecutorFactory;
import com.drarenor.chatbi.reasoning.pipeline.condition.Condition;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every pipeline of PipelineFactory is built, and none of its steps is a missing executor.
 */
class PipelineFactoryTest {

    @Test
    void everyPipelineIsBuiltFromExistingExecutors() throws Exception {
        for (Field field : ExecutorFactory.class.getFields()) {
            assertNotNull(field.get(null), field.getName());
        }
        // conditionExecutors and finalExecutors are private fields of Pipeline, so they are read
        // reflectively after setAccessible.
        Field conditions = Pipeline.class.getDeclaredField("conditionExecutors");
        Field finals = Pipeline.class.getDeclaredField("finalExecutors");
        conditions.setAccessible(true);
        finals.setAccessible(true);
        for (Field field : PipelineFactory.class.getFields()) {
            Pipeline pipeline = (Pipeline) field.get(null);
            assertNotNull(pipeline, field.getName());
            for (Condition condition : (List<Condition>) conditions.get(pipeline)) {
                Executor[] steps;
                try {
                    // Conditions that throw on an empty context or return null are skipped, so
                    // only branches chosen without input are checked.
                    steps = condition.choose(new JSONObject());
                } catch (RuntimeException needsContext) {
                    continue;
                }
                if (steps == null) {
                    continue;
                }
                for (Executor step : steps) {
                    assertNotNull(step, field.getName());
                }
            }
            for (Executor step : (List<Executor>) finals.get(pipeline)) {
                assertNotNull(step, field.getName());
            }
        }
    }

    /** A step whose required parameter is missing ends the pipeline with an error, as a failed step does. */
    @Test
    void missingRequiredParameterEndsThePipelineWithAnError() {
        // The anonymous executor declares "question" as required, and the chain is given no
        // context that holds it.
        Executor needsQuestion = new Executor() {
            @Override
            public String[] requiredParams() {
                return new String[]{"question"};
            }

            @Override
            public Output doProcess(JSONObject context) {
                return Output.through("answered", true);
            }
        };
        // The second step would pass through normally, so an endpoint with an error shows that the
        // first step stopped the chain.
        Output result = new PipelineExecutor().execute(needsQuestion).execute(context -> Output.through("next", true)).getResult();
        assertTrue(result.isEndpoint());
        assertNotNull(result.getOutputContext().get("error"));
    }
}
