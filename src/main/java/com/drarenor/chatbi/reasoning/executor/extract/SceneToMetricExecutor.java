/*
 * Handles the scene flags. The pipeline ends when a scene is already selected or have_scene_flag
 * is true. Otherwise the shared context is switched to the metric flow by setting scelect_metric,
 * and processing passes through.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 跳过基于场景的指标选择，转入指标流程
 * 下游输出：
 * 1. context[scelect_metric] = true
 */
public class SceneToMetricExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(SceneToMetricExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_scene")||
                context.containsKey("scelect_scene_metric_mix");
    }

    @Override
    public Output doProcess(JSONObject context) {
        // 已选中场景时直接结束
        if (context.containsKey("scelect_scene")) {
            return Output.finish();
        }
        // 如果场景匹配有相类似问题时，走结束流程
        if(context.containsKey("have_scene_flag")&&context.getBoolean("have_scene_flag")){
            return Output.finish();
        }
        context.remove("scelect_scene");
        // Writes directly into the shared context, which satisfies
        // ProblemSolvingDataProcessExecutor's condition.
        context.put("scelect_metric", true);
        return Output.through();
    }
}
