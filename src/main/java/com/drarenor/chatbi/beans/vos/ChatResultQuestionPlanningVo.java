/*
 * Builds the result for question planning in the metric flow. One overload stores the planning
 * result computed from the context, together with its processStreamData. The other fills reply
 * from the context's "reply" entry, or from a localized default error message, and takes the
 * locale from the planning request rather than from a question.
 */
package com.drarenor.chatbi.beans.vos;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.QuestionPlanningReq;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.QuestionPlanningRes;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.service.MessageUtils;

import java.util.Objects;
import java.util.function.Function;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;

/**
 * @description 大模型交互的业务返回VO
 */

@Slf4j
@Data
public class ChatResultQuestionPlanningVo {

    private int code;
    private ChatResult4MetricCode type;
    private String reply;
    private QuestionPlanningRes questionPlanningRes;
    private JSONObject processStreamData;

    /**
     * Unlike the lite result, no empty processStreamData is substituted, so the field is null when
     * the context lacks that entry.
     */
    public static ChatResultQuestionPlanningVo createResult(JSONObject context, Function<JSONObject, QuestionPlanningRes> data, ChatResult4MetricCode chatResultCode) {
        ChatResultQuestionPlanningVo result = new ChatResultQuestionPlanningVo();
        result.setCode(chatResultCode.getCode());
        result.setType(chatResultCode);
        result.setQuestionPlanningRes(data.apply(context));
        result.setProcessStreamData(context.getJSONObject("processStreamData"));
        return result;
    }

    public static ChatResultQuestionPlanningVo createResult(JSONObject context, String data, ChatResult4MetricCode chatResultCode) {
        ChatResultQuestionPlanningVo result = new ChatResultQuestionPlanningVo();
        result.setCode(chatResultCode.getCode());
        result.setType(chatResultCode);

        // The locale comes from the "questionPlanningReq" entry, which the context must contain
        // even when it already has a reply.
        String locale = context.getObject("questionPlanningReq", QuestionPlanningReq.class).getLocale();

        MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
        String defaultReply = messageUtils.getMessageByLangName("message.scrumbi.ppt.generation.default.error", locale);

        // A missing or empty "reply" falls back to the default error message; any other value is
        // kept as the raw object.
        Object ZNReply = StringUtils.isEmpty(context.getString("reply")) ? defaultReply : context.get("reply");
        if(Objects.nonNull(ZNReply)){
            // Text starting with "message.scrumbi" is translated for the request's locale; other
            // text is stored unchanged.
            result.setReply(ZNReply.toString().startsWith("message.scrumbi") ? messageUtils.getMessageByLangName(ZNReply.toString(), locale) : ZNReply.toString());
        }

        return result;
    }

}
