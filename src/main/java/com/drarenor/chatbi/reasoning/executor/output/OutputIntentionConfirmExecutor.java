/*
 * Builds the intention-confirmation result. doProcess chooses GRAPH when success is Boolean true
 * and REPLY otherwise. The matching builder in intentMap passes the context, a JSONObject getter
 * and a result code to ChatResultIntentionConfirmVo. Both entries read the same intent analysis
 * object through ofIntentionConfirm: GRAPH goes through createResult and REPLY through
 * createErrorResult.
 */
package com.drarenor.chatbi.reasoning.executor.output;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.autoData.IntentionConfirmReq;
import com.drarenor.chatbi.beans.vos.ChatResultIntentionConfirmVo;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.common.enums.MetricIntentType;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.EnumMap;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OutputIntentionConfirmExecutor implements Executor {

    public static final String OUTPUT_KEY = "finalResult";

    private final EnumMap<MetricIntentType, Function<JSONObject, Output>> intentMap = new EnumMap<>(MetricIntentType.class);

    public OutputIntentionConfirmExecutor() {
        intentMap.put(MetricIntentType.GRAPH, context -> finishWithResultVo(
                context,
                this::ofIntentionConfirm,
                ChatResult4MetricCode.GRAPH
        ));
        // The failure path still reads the analysis object, so REPLY has the same need for
        // intentionConfirmReq as GRAPH.
        intentMap.put(MetricIntentType.REPLY, context -> Output.finish(
                OUTPUT_KEY,
                ChatResultIntentionConfirmVo.createErrorResult(
                        context,
                        this::ofIntentionConfirm,
                        ChatResult4MetricCode.REPLY
                )
        ));
    }

    @Override
    public Output doProcess(JSONObject context) {
        // A missing success key counts as false; a value that is not a Boolean fails the cast.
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
     * Requires intentionConfirmReq in the context. enableDataSearch true reads Intent_analysis and
     * false reads Intent_analysis_disable_search. If the chosen key is absent, the result is null.
     */
    private JSONObject ofIntentionConfirm(JSONObject context) {
        IntentionConfirmReq intentionConfirmReq = context.getObject("intentionConfirmReq", IntentionConfirmReq.class);
        String intent_analysis_prompt_name = intentionConfirmReq.isEnableDataSearch() ? "Intent_analysis" : "Intent_analysis_disable_search";
        return context.getJSONObject(intent_analysis_prompt_name);
    }

    private Output finishWithResultVo(JSONObject context,
                                      Function<JSONObject, JSONObject> replyGetter,
                                      ChatResult4MetricCode resultCode) {
        return Output.finish(
                OUTPUT_KEY,
                ChatResultIntentionConfirmVo.createResult(
                        context,
                        replyGetter,
                        resultCode
                )
        );
    }
}
