/*
 * Prepares a multi-turn message for personal knowledge collection. doProcess reads the collection
 * request from the context, fetches the latest history message of the conversation through
 * IamService, and hands it to spliceMultipleParameters. That method reduces a user or assistant
 * history entry to a previous question and a previous answer. The spliced JSON and a combined
 * message string are emitted. When the lookup fails or returns nothing, the step emits nothing and
 * the message already in the context stays unchanged.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.chart.PersonalKnowledgeCollectReqDto;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.IamService;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchHistoryMessage4PersonalKnowledgeExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(SearchHistoryMessage4PersonalKnowledgeExecutor.class);

    /**
     * Stands in for the previous answer when an assistant history entry has neither historyData
     * nor prompt, or when the role is unrecognised.
     */
    public static final String NOT_SAVE_RESULT_PROMPT = "一查询结果";
    public static final String USER ="user";
    public static final String ASSISTANT ="assistant";
    @Override
    public Output doProcess(JSONObject context) {
        PersonalKnowledgeCollectReqDto req = context.getObject("personalKnowledgeCollectReq", PersonalKnowledgeCollectReqDto.class);
        String userToken = req.getToken();
        String routerKey = req.getRouterKey();
        String asaCode = req.getAsaCode();
        String messageId = req.getMessageId4Ania();
        String sectionId = req.getSectionId();
        String conversationId = req.getConversationId();
        JSONObject lastedQuestionOrAnswer = null;
        JSONObject input = new JSONObject();
        input.put("userToken", userToken);
        input.put("routerKey", routerKey);
        input.put("asaCode", asaCode);
        try {
            IamService bean = SpringContextUtil.getBean(IamService.class);
            // The message id and section id are passed on to the history lookup.
            lastedQuestionOrAnswer = bean.getLastedUserHistoryMessageV2(userToken, routerKey, conversationId, asaCode, messageId, sectionId);
        }catch (Exception e){
            log.error("历史数据查询失败");
            return Output.through();
        }
        if(Objects.isNull(lastedQuestionOrAnswer)){
            log.error("历史数据查询为空");
            return Output.through();
        }
        JSONObject multiQuestion = spliceMultipleParameters(lastedQuestionOrAnswer, req.getMessage());
        // Joins the non-empty previous question and answer with "。" ahead of the current message,
        // e.g. question Q, answer A and message M give "Q。A。M"; when splicing failed only M
        // remains.
        String multiDialogueStr = "";
        if(StringUtils.isNotEmpty(multiQuestion.getString("mutipleUser"))){
            multiDialogueStr += multiQuestion.getString("mutipleUser")+"。";
        }
        if(StringUtils.isNotEmpty(multiQuestion.getString("mutipleAssistant"))){
            multiDialogueStr += multiQuestion.getString("mutipleAssistant")+"。";
        }
        multiDialogueStr += req.getMessage();
        log.info("gpt多轮问句优化拼接结果：{}", JSONObject.toJSONString(multiQuestion));
        return Output.through("personalKnowledgeCollectMultiDialogue", multiQuestion)
            .keep("message", multiDialogueStr);
    }

    private JSONObject spliceMultipleParameters(JSONObject lastedQuestionOrAnswer, String message){
        // The LinkedHashMap keeps keys in insertion order, so the logged JSON reads previous
        // question, previous answer, then current message.
        JSONObject res = new JSONObject(new LinkedHashMap<>());
        try {
            String role = lastedQuestionOrAnswer.getString("role");
            String question = "";
            String prompt = "";
            JSONObject historyJson = null;
            if(USER.equals(role)){
                // For a user turn the question is the text of the first content element, and no
                // prompt or history data is taken.
                question = ((JSONObject) lastedQuestionOrAnswer.getJSONArray("content").get(0)).getString("text");
            }else if(ASSISTANT.equals(role)){
                // For an assistant turn the card's msgBody is reached through nested content and
                // cardContext; scrumbiQuestion is preferred over question when it is non-empty.
                JSONObject msgBody = ((JSONObject) lastedQuestionOrAnswer.getJSONArray("content").get(0)).getJSONObject("content").getJSONObject("cardContext").getJSONObject("msgBody");
                question = StringUtils.isNotEmpty(msgBody.getString("scrumbiQuestion")) ? msgBody.getString("scrumbiQuestion") : msgBody.getString("question");
                prompt = msgBody.getString("prompt");
                historyJson = msgBody.getJSONObject("historyData");
            }
            String assistant = "";
            // The previous answer is chosen in this order: the historyData JSON, then prompt, then
            // the fixed placeholder.
            if(Objects.nonNull(historyJson)) assistant = JSONObject.toJSONString(historyJson);
            if(StringUtils.isEmpty(assistant)) assistant = prompt;
            if(StringUtils.isEmpty(assistant)) assistant = NOT_SAVE_RESULT_PROMPT;
            res.put("mutipleUser", question);
            res.put("mutipleAssistant", assistant);
            res.put("user", message);
        }catch (Exception e){
            log.error("普通版多轮历史数据拼接失败", e);
            res.put("user", message);
        }
        return res;
    }
}
