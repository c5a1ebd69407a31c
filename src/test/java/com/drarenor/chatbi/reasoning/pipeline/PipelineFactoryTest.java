package com.drarenor.chatbi.reasoning.pipeline;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.executor.ExecutorFactory;
import com.drarenor.chatbi.reasoning.pipeline.condition.Condition;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Every pipeline of PipelineFactory is built, and none of its steps is a missing executor.
 */
class PipelineFactoryTest {

    @Test
    void everyPipelineIsBuiltFromExistingExecutors() throws Exception {
        for (Field field : ExecutorFactory.class.getFields()) {
            assertNotNull(field.get(null), field.getName());
        }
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
}
