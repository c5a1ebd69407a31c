/*
 * Builds the final prompt-extraction result from the pipeline context. doProcess chooses an intent
 * and runs the builder registered for it in intentMap. The intent is APP when the multi-app marker
 * is set, and otherwise GRAPH or REPLY depending on the success flag. Each builder wraps a
 * ChatResultPromptExtractVo in a finished Output under OUTPUT_KEY. GRAPH supplies ofPrompts as a
 * getter that collects the recorded system prompts, and the other intents supply the reply text.
 */
package com.drarenor.chatbi.reasoning.executor.output;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.vos.ChatResultPromptExtractVo;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.common.enums.MetricIntentType;
import com.drarenor.chatbi.common.enums.MetricSearchResultEnum;
import com.drarenor.chatbi.common.enums.ScrumBIPromptEnum;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.EnumMap;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

import static com.drarenor.chatbi.common.enums.MetricIntentType.*;

/**
 * 对话结果输出提示词提取
 */

@Slf4j
public class OutputPromptExtractExecutor implements Executor{

    public static final String OUTPUT_KEY = "finalResult";

    private final EnumMap<MetricIntentType, Function<JSONObject, Output>> intentMap = new EnumMap<>(MetricIntentType.class);


    public OutputPromptExtractExecutor() {
        intentMap.put(GRAPH, (context) -> finishWithResultVo(context, this::ofPrompts, ChatResult4MetricCode.GRAPH));
        // A reply key that is absent becomes an empty string.
        intentMap.put(APP, (context) -> Output.finish(OUTPUT_KEY, ChatResultPromptExtractVo.createResult(context, context.containsKey("reply") ? context.getString("reply") : "", ChatResult4MetricCode.APP)));
        intentMap.put(REPLY, (context) -> Output.finish(OUTPUT_KEY, ChatResultPromptExtractVo.createResult(context, context.containsKey("reply") ? context.getString("reply") : "", ChatResult4MetricCode.REPLY)));
        intentMap.put(METRIC, (context) -> Output.finish(OUTPUT_KEY, ChatResultPromptExtractVo.createResult(context, context.containsKey("reply") ? context.getString("reply") : "", ChatResult4MetricCode.METRIC)));
    }

    @Override
    public Output doProcess(JSONObject context) {

        // Absent or false success leaves REPLY in place unless the multi-app check below wins; a
        // present non-Boolean value fails the cast.
        Boolean success = (Boolean) context.getOrDefault("success", false);
        MetricIntentType intentType = REPLY;
        // The multi-app marker is checked first, so a non-empty value there forces APP even when
        // success is true.
        if(StringUtils.isNotEmpty( context.getString( MetricSearchResultEnum.MORE_APP_MORE_METRIC.getKey()))){
            log.info("真走到多应用了吗：{}",context);
            intentType = APP;

        }else if (Boolean.TRUE.equals(success)) {
            intentType = GRAPH;
        }
        Function<JSONObject, Output> action = intentMap.getOrDefault(intentType, (jsonObject1 ->
                finishWithResultVo(jsonObject1, jsonObject -> {
                    JSONArray array = new JSONArray();
                    array.add(jsonObject);
                    return array;
                }, ChatResult4MetricCode.UNKNOWN)
        ));
        return action.apply(context);
    }

    /**
     * 数据的map
     */
    private JSONArray ofPrompts(JSONObject context) {
        JSONArray prompts = new JSONArray();
        // Walks the prompt enum in declaration order. A constant with code abc is included only if
        // context key abc_system_input holds a non-empty string, and its output is whatever sits
        // under abc itself, possibly null. With no such keys the array stays empty.
        for (ScrumBIPromptEnum value : ScrumBIPromptEnum.values()) {
            String system_input = context.getString(value.getCode() + "_system_input");
            if(StringUtils.isNotEmpty(system_input)){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code",value.getCode());
                jsonObject.put("name",value.getName());
                jsonObject.put("system_input",system_input);
                jsonObject.put("output",context.get(value.getCode()));

                prompts.add(jsonObject);
            }
        }

        return prompts;
    }
   
    /** 构造最终结果 **/
    private Output finishWithResultVo(JSONObject context, Function<JSONObject, JSONArray> replyGetter, ChatResult4MetricCode resultCode){
       return Output.finish(
                OUTPUT_KEY,
                ChatResultPromptExtractVo.createResult(
                        context,
                        replyGetter,
                        resultCode
                )
        );
   }
    	
}
