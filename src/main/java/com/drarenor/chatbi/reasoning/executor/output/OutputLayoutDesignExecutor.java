/*
 * Builds the layout design result. When success is Boolean true, the GRAPH builder passes the
 * layout_design_new object as reply through LayoutDesignResultVo.createResult. Any other success
 * value selects REPLY, which passes the reply text instead. The builders live in intentMap, filled
 * once in the constructor.
 */
package com.drarenor.chatbi.reasoning.executor.output;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.vos.LayoutDesignResultVo;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.common.enums.MetricIntentType;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.EnumMap;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OutputLayoutDesignExecutor implements Executor {

    public static final String OUTPUT_KEY = "finalResult";

    private final EnumMap<MetricIntentType, Function<JSONObject, Output>> intentMap = new EnumMap<>(MetricIntentType.class);

    public OutputLayoutDesignExecutor() {
        intentMap.put(MetricIntentType.GRAPH, context -> finishWithResultVo(
                context,
                this::ofLayoutDesign,
                ChatResult4MetricCode.GRAPH
        ));
        // The reply string is passed exactly as read, so a missing reply key yields null here
        // rather than an empty string.
        intentMap.put(MetricIntentType.REPLY, context -> Output.finish(
                OUTPUT_KEY,
                LayoutDesignResultVo.createResult(
                        context,
                        context.getString("reply"),
                        ChatResult4MetricCode.REPLY
                )
        ));
    }

    @Override
    public Output doProcess(JSONObject context) {
        // A missing success key and a null value both count as false.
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
     * Returns null when layout_design_new is absent.
     */
    private JSONObject ofLayoutDesign(JSONObject context) {
        return context.getJSONObject("layout_design_new");
    }

    private Output finishWithResultVo(JSONObject context,
                                      Function<JSONObject, JSONObject> replyGetter,
                                      ChatResult4MetricCode resultCode) {
        return Output.finish(
                OUTPUT_KEY,
                LayoutDesignResultVo.createResult(
                        context,
                        replyGetter,
                        resultCode
                )
        );
    }
}
