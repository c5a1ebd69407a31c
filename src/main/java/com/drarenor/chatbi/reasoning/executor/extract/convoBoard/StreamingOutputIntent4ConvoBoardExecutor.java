/*
 * Decides from the intent_analyze result in the context whether chart planning goes on. A missing
 * result, or intent_code 2 outside a multi-dialogue request, sends the no-metric message over SSE
 * and finishes. intent_code 0 sends query_understanding as the reply and finishes. Any other code,
 * including 2 in a multi-dialogue request, passes through.
 */
package com.drarenor.chatbi.reasoning.executor.extract.convoBoard;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.convoBoard.ChartPlanReq;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.sse.SseSendService4ConvoBoard;
import com.drarenor.chatbi.service.MessageUtils;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 意图分析结果流式输出执行器
 */
public class StreamingOutputIntent4ConvoBoardExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(StreamingOutputIntent4ConvoBoardExecutor.class);

    @Override
    public Output doProcess(JSONObject context) {
        JSONObject intent_analyze = context.getJSONObject("intent_analyze");
        
        SseSendService4ConvoBoard bean = SpringContextUtil.getBean(SseSendService4ConvoBoard.class);
        MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
        ChartPlanReq req = context.getObject("chartPlanReq", ChartPlanReq.class);
        
        if (Objects.isNull(intent_analyze)){
            bean.asyncSendIntentionAnalysic(req.getId(), "### **意图解读分析**\n" + messageUtils.getMessage("message.scrumbi.no.metric.error"),req.getLocale(), req.isIfStream(),context, false);
            return Output.finish("success", true);
        }
        // fastjson's getIntValue returns 0 for a missing intent_code, so a result without a code
        // takes the 0 branch below.
        if(2 == intent_analyze.getIntValue("intent_code") && !req.isMultiDialogue()) {
            bean.asyncSendIntentionAnalysic(req.getId(), "### **意图解读分析**\n" + messageUtils.getMessage("message.scrumbi.no.metric.error"),req.getLocale(), req.isIfStream(),context, false);
            return Output.finish("success", true);
        } else if (0 == intent_analyze.getIntValue("intent_code")) {
            // The model's own query_understanding text is sent, followed by a newline, instead of
            // a fixed message.
            bean.asyncSendIntentionAnalysic(req.getId(), intent_analyze.getString("query_understanding") + "\n",req.getLocale(), req.isIfStream(),context, false);
            return  Output.finish("success", true);
        } else {
            return Output.through();
        }
    }
}
