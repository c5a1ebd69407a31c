/*
 * Builds the final report-creation result from the pipeline context. doProcess sets the intent to
 * GRAPH when success is true and to REPLY otherwise. It then runs the matching builder in
 * intentMap, which wraps a ChatResultReportCreateVo in a finished Output under OUTPUT_KEY. Only
 * GRAPH and REPLY are registered here.
 */
package com.drarenor.chatbi.reasoning.executor.output;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.vos.ChatResultReportCreateVo;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.common.enums.MetricIntentType;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.EnumMap;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import static com.drarenor.chatbi.common.enums.MetricIntentType.*;

/**
 * 输出创建报告
 */

@Slf4j
public class OutputReportCreateExecutor implements Executor{

    public static final String OUTPUT_KEY = "finalResult";

    private final EnumMap<MetricIntentType, Function<JSONObject, Output>> intentMap = new EnumMap<>(MetricIntentType.class);


    public OutputReportCreateExecutor() {
        intentMap.put(GRAPH, (context) -> finishWithResultVo(context, this::ofReportCreate, ChatResult4MetricCode.GRAPH));
        // Unlike the other output executors there is no empty-string fallback: an absent reply key
        // reaches createResult as null.
        intentMap.put(REPLY, (context) -> Output.finish(OUTPUT_KEY, ChatResultReportCreateVo.createResult(context, context.getString("reply"), ChatResult4MetricCode.REPLY)));
    }

    @Override
    public Output doProcess(JSONObject context) {

        // A present success value that is not a Boolean fails this cast; absent or false means
        // REPLY.
        Boolean success = (Boolean) context.getOrDefault("success", false);
        MetricIntentType intentType = REPLY;
        if (Boolean.TRUE.equals(success)) {
            intentType = GRAPH;
        }
        Function<JSONObject, Output> action = intentMap.getOrDefault(intentType, (jsonObject1 ->
                finishWithResultVo(jsonObject1, jsonObject -> jsonObject, ChatResult4MetricCode.UNKNOWN)
        ));
        return action.apply(context);
    }

    /**
     * 数据的map
     */
    private JSONObject ofReportCreate(JSONObject context) {
        return null;
    }
   
    /** 构造最终结果 **/
    private Output finishWithResultVo(JSONObject context, Function<JSONObject, JSONObject> replyGetter, ChatResult4MetricCode resultCode){
       return Output.finish(
                OUTPUT_KEY,
                ChatResultReportCreateVo.createResult(
                        context,
                        replyGetter,
                        resultCode
                )
        );
   }
    	
}
