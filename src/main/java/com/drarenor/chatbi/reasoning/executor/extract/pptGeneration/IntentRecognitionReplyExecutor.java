/*
 * Reads the "intent_recognition" result, sends it to the client through SseSendService, and either
 * lets the pipeline continue or ends it. A code of "0" counts as failure: a failure notice with
 * empty text is sent and the flow ends with the model's reply, converted to Traditional Chinese
 * for the zh_TW locale. Any other code sends the "query_intent" text and continues.
 */
package com.drarenor.chatbi.reasoning.executor.extract.pptGeneration;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.QuestionPlanningReq;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.sse.SseSendService;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IntentRecognitionReplyExecutor implements Executor {

    @Override
    public Output doProcess(JSONObject context) {
        QuestionPlanningReq questionPlanningReq = context.getObject("questionPlanningReq", QuestionPlanningReq.class);

        JSONObject intent_recognition = context.getJSONObject("intent_recognition");
        SseSendService sseSendService = SpringContextUtil.getBean(SseSendService.class);

        // Only the exact string "0" means failure, so a missing code counts as success.
        boolean intent_recognition_if_success = !"0".equals(intent_recognition.getString("code"));
        if (!intent_recognition_if_success) {
            // On failure the intent text is sent empty, and the false flag marks the notice as
            // failed.
            sseSendService.asyncSendIntentionAnalysicDetail(
                    questionPlanningReq,
                    "",
                    intent_recognition_if_success,
                    questionPlanningReq.isIfStream(),
                    context
            );
            // 终止流程
            return Output.finish("success", false).keep("reply",
                    "zh_TW".equals(questionPlanningReq.getLocale()) ? ZhConverterUtil.toTraditional(intent_recognition.getString("reply")) : intent_recognition.getString("reply")
            );
        }

        // 结果通知，采用SSE流式传输

        sseSendService.asyncSendIntentionAnalysicDetail(
                questionPlanningReq,
                intent_recognition.getString("query_intent"),
                intent_recognition_if_success,
                questionPlanningReq.isIfStream(),
                context
        );

        // 流程继续
        return Output.through();
    }

}
