/*
 * Builds the final chat result for this flow. doProcess picks an intent from the context flags,
 * looks up that intent's builder in intentMap and returns the Output it makes with Output.finish
 * and OUTPUT_KEY. The map is filled once in the constructor and only read afterwards. Each builder
 * hands the context, a reply value or reply getter, and a result code to
 * ChatResultLiteV2Vo.createResult.
 */
package com.drarenor.chatbi.reasoning.executor.output;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.vos.ChatResultLiteV2Vo;
import com.drarenor.chatbi.common.enums.ChatResult4LiteCode;
import com.drarenor.chatbi.common.enums.LiteIntentType;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.EnumMap;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OutputDataLiteV2Executor implements Executor {

    public static final String OUTPUT_KEY = "finalResult";

    /**
     * One builder per intent. Because EnumMap holds a single value per key, putting the same
     * intent twice would replace the earlier builder.
     */
    private final EnumMap<LiteIntentType, Function<JSONObject, Output>> intentMap = new EnumMap<>(LiteIntentType.class);

    public OutputDataLiteV2Executor() {
        intentMap.put(LiteIntentType.GRAPH, context -> finishWithResultVo(
                context,
                this::ofKmModel,
                ChatResult4LiteCode.GRAPH
        ));
        // REPLY and SHEET_CHECK differ only in result code. A missing reply key yields an empty
        // string, while a key present with a null value yields null.
        intentMap.put(LiteIntentType.REPLY, context -> Output.finish(
                OUTPUT_KEY,
                ChatResultLiteV2Vo.createResult(
                        context,
                        context.containsKey("reply") ? context.getString("reply") : "",
                        ChatResult4LiteCode.REPLY
                )
        ));
        intentMap.put(LiteIntentType.SHEET_CHECK, context -> Output.finish(
                OUTPUT_KEY,
                ChatResultLiteV2Vo.createResult(
                        context,
                        context.containsKey("reply") ? context.getString("reply") : "",
                        ChatResult4LiteCode.SHEET_CHECK
                )
        ));
    }


    @Override
    public Output doProcess(JSONObject context) {
        // A missing success key gives FALSE. A key mapped to null gives null, which
        // Boolean.TRUE.equals treats as not successful.
        Boolean success = (Boolean) context.getOrDefault("success", Boolean.FALSE);
        LiteIntentType intentType = LiteIntentType.REPLY;

        // The sheet check wins over success. With more_sheet_check "Y" and success true the intent
        // is SHEET_CHECK; with "N" and success true it is GRAPH; anything else is REPLY. The match
        // is case-sensitive.
        if ("Y".equals(context.getString("more_sheet_check"))) {
            log.info("多页签选择：{}", context);
            intentType = LiteIntentType.SHEET_CHECK;
        } else if (Boolean.TRUE.equals(success)) {
            intentType = LiteIntentType.GRAPH;
        }


        Function<JSONObject, Output> action = intentMap.getOrDefault(
                intentType,
                data -> finishWithResultVo(
                        data,
                        msg -> msg,
                        ChatResult4LiteCode.UNKNOWN
                )
        );

        return action.apply(context);
    }

    private JSONObject ofKmModel(JSONObject context) {
        return context.getJSONObject("presentation_summary");
    }

    private JSONObject ofModelCenter(JSONObject context) {
        return null;
    }

    private Output finishWithResultVo(JSONObject context,
                                      Function<JSONObject, ?> replyGetter,
                                      ChatResult4LiteCode resultCode) {
        return Output.finish(
                OUTPUT_KEY,
                ChatResultLiteV2Vo.createResult(
                        context,
                        replyGetter,
                        resultCode
                )
        );
    }
}
