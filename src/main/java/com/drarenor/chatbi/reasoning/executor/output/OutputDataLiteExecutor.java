/*
 * Turns the pipeline's shared JSON context into the final step result under OUTPUT_KEY. An intent
 * table is built once in the constructor. doProcess selects GRAPH when "success" is true and OTHER
 * otherwise, then applies that intent's builder. GRAPH takes the nested object under "demo_0830"
 * as the reply payload. OTHER takes the "reply" string, or an empty string if the key is absent.
 */
package com.drarenor.chatbi.reasoning.executor.output;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.vos.ChatResultDemoVo;
import com.drarenor.chatbi.common.enums.ChatResultCode;
import com.drarenor.chatbi.common.enums.IntentType;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.EnumMap;
import java.util.Objects;
import java.util.function.Function;

/**
 * 最终结果输出
 *
 */
public class OutputDataLiteExecutor implements Executor {
    /**
     * All builders in this class publish their result under this key through Output.finish.
     */
    public static final String OUTPUT_KEY = "finalResult";
    /**
     * Written only by the constructor and read by doProcess. Each entry pairs a reply getter with
     * a result code.
     */
    private final EnumMap<IntentType, Function<JSONObject, Output>> intentMap = new EnumMap<>(IntentType.class);

    public OutputDataLiteExecutor() {
        intentMap.put(IntentType.GRAPH, (Function<JSONObject, Output>) context -> finishWithResultVo(context, this::ofKmModel, ChatResultCode.KNOWLEDGE_GRAPH));
        intentMap.put(IntentType.PANEL, (Function<JSONObject, Output>) context -> finishWithResultVo(context, this::ofKmModel, ChatResultCode.KNOWLEDGE_GRAPH));
        intentMap.put(IntentType.MODEL_CENTER, (Function<JSONObject, Output>) context -> finishWithResultVo(context, this::ofModelCenter, ChatResultCode.MODEL_CENTER));
        // Here the reply is passed as a string rather than a getter, so a context without "reply"
        // yields an empty string, not null.
        intentMap.put(IntentType.OTHER, (Function<JSONObject, Output>) context -> Output.finish(OUTPUT_KEY,
                ChatResultDemoVo.createResult(context, context.containsKey("reply") ? context.getString("reply") : "", ChatResultCode.OTHER_QUESTION)));
        intentMap.put(IntentType.NOT_AVAILABLE, (Function<JSONObject, Output>) context -> finishWithResultVo(context, msg -> msg.get("reply"), ChatResultCode.OTHER_QUESTION));
        intentMap.put(IntentType.UN_SPECIFIED, (Function<JSONObject, Output>) context -> finishWithResultVo(context, msg -> msg.get("reply"), ChatResultCode.OTHER_QUESTION));
        intentMap.put(IntentType.DATA_SOURCE_NOT_MATCH, (Function<JSONObject, Output>) context -> finishWithResultVo(context, msg -> msg.get("reply"), ChatResultCode.DATA_SOURCE_NOT_MATCH));
        intentMap.put(IntentType.FILTER_IN_NOT_SUPPORT, (Function<JSONObject, Output>) context ->finishWithResultVo(context, msg -> IntentType.FILTER_IN_NOT_SUPPORT.getDesc(), ChatResultCode.OTHER_QUESTION));
        // For ERROR the reply is the context's "error" value, sent with the SYSTEM_ERROR code.
        intentMap.put(IntentType.ERROR, (Function<JSONObject, Output>) context -> finishWithResultVo(context, msg -> msg.get("error"), ChatResultCode.SYSTEM_ERROR));


    }

    @Override
    public Output doProcess(JSONObject context) {
        IntentType intentType = IntentType.OTHER;
        // The Boolean from getBoolean is null when "success" is missing, so it is null-checked
        // before being unboxed in the condition. Anything but true keeps OTHER.
        if (!Objects.isNull(context.getBoolean("success")) && context.getBoolean("success")) {
            intentType = IntentType.GRAPH;
        }
        // Only an intent without an entry reaches this fallback, which returns the whole context
        // as the reply with the UNKNOWN code.
        Function<JSONObject, Output> action = intentMap.getOrDefault(intentType, data -> finishWithResultVo(data, msg -> msg, ChatResultCode.UNKNOWN));
        return action.apply(context);
    }

    private JSONObject ofKmModel(JSONObject context) {
        return context.getJSONObject("demo_0830");
    }

    private JSONObject ofModelCenter(JSONObject context) {
        return null;
    }

    /**
     * Shared wrapper, so each entry supplies only its reply getter and result code.
     */
    private Output finishWithResultVo(JSONObject context, Function<JSONObject, ?> replyGetter, ChatResultCode resultCode) {
        return Output.finish(OUTPUT_KEY, ChatResultDemoVo.createResult(context, replyGetter, resultCode));
    }



}
