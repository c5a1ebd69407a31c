/*
 * Builds the result for the PPT flow. When success is Boolean true, GRAPH passes the ppt_content
 * object through ChatResultPPTGenerationVo.createResult. Any other value selects REPLY, which
 * passes the reply text. Builders are kept in intentMap, filled once in the constructor and only
 * read by doProcess.
 */
package com.drarenor.chatbi.reasoning.executor.output;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.vos.ChatResultPPTGenerationVo;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.common.enums.MetricIntentType;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.EnumMap;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OutputPPTGenerationExecutor implements Executor {

    public static final String OUTPUT_KEY = "finalResult";

    private final EnumMap<MetricIntentType, Function<JSONObject, Output>> intentMap = new EnumMap<>(MetricIntentType.class);

    public OutputPPTGenerationExecutor() {
        intentMap.put(MetricIntentType.GRAPH, context -> finishWithResultVo(
                context,
                this::ofPPTGeneration,
                ChatResult4MetricCode.GRAPH
        ));
        // APP, REPLY and METRIC differ only in result code. Each passes the reply text, or an
        // empty string when the key is absent.
        intentMap.put(MetricIntentType.APP, context -> Output.finish(
                OUTPUT_KEY,
                ChatResultPPTGenerationVo.createResult(
                        context,
                        context.containsKey("reply") ? context.getString("reply") : "",
                        ChatResult4MetricCode.APP
                )
        ));
        intentMap.put(MetricIntentType.REPLY, context -> Output.finish(
                OUTPUT_KEY,
                ChatResultPPTGenerationVo.createResult(
                        context,
                        context.containsKey("reply") ? context.getString("reply") : "",
                        ChatResult4MetricCode.REPLY
                )
        ));
        intentMap.put(MetricIntentType.METRIC, context -> Output.finish(
                OUTPUT_KEY,
                ChatResultPPTGenerationVo.createResult(
                        context,
                        context.containsKey("reply") ? context.getString("reply") : "",
                        ChatResult4MetricCode.METRIC
                )
        ));
    }

    @Override
    public Output doProcess(JSONObject context) {
        // The cast expects a Boolean. A missing key gives FALSE and a null value gives null, and
        // both lead to REPLY.
        Boolean success = (Boolean) context.getOrDefault("success", Boolean.FALSE);
        MetricIntentType intentType = MetricIntentType.REPLY;
        if (Boolean.TRUE.equals(success)) {
            intentType = MetricIntentType.GRAPH;
        }
        // Used for an intent without an entry: the whole context becomes the reply object, with
        // UNKNOWN.
        Function<JSONObject, Output> action = intentMap.getOrDefault(
                intentType,
                data -> finishWithResultVo(
                        data,
                        jsonObject -> jsonObject,
                        ChatResult4MetricCode.UNKNOWN
                )
        );
        return action.apply(context);
    }

    /**
     * Reply getter for GRAPH. It returns null when ppt_content is absent.
     */
    private JSONObject ofPPTGeneration(JSONObject context) {
        return context.getJSONObject("ppt_content");
    }


    /**
     * Shared by GRAPH and the fallback: builds the result from a reply getter and passes it to
     * Output.finish with OUTPUT_KEY.
     */
    private Output finishWithResultVo(JSONObject context,
                                      Function<JSONObject, JSONObject> replyGetter,
                                      ChatResult4MetricCode resultCode) {
        return Output.finish(
                OUTPUT_KEY,
                ChatResultPPTGenerationVo.createResult(
                        context,
                        replyGetter,
                        resultCode
                )
        );
    }
}
