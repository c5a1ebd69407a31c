package com.drarenor.chatbi.beans.vos;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.enums.ChatResultCode;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.service.MessageUtils;

import java.util.Objects;
import java.util.function.Function;

import lombok.Data;
import org.apache.commons.lang.StringUtils;

/**
 * @description 演示与 lite 流程的业务返回VO. The question in the context may be a QuestionDemo or a
 * QuestionLite, so only its locale is read, as JSON.
 */
@Data
public class ChatResultDemoVo {

    private int code;

    private ChatResultCode type;

    private Object data;

    private JSONObject processStreamData;

    /**
     * Builds a result whose data is derived from context by the given function.
     */
    public static ChatResultDemoVo createResult(JSONObject context, Function<JSONObject, ?> data, ChatResultCode chatResultCode) {
        ChatResultDemoVo result = new ChatResultDemoVo();
        result.setCode(chatResultCode.getCode());
        result.setType(chatResultCode);
        result.setProcessStreamData(context.getJSONObject("processStreamData"));
        result.setData(data.apply(context));
        return result;
    }

    /**
     * Variant with a text reply. An empty reply falls back to the no-target message, and a reply
     * that is a "message.scrumbi" key is resolved for the question's locale.
     */
    public static ChatResultDemoVo createResult(JSONObject context, String data, ChatResultCode chatResultCode) {
        ChatResultDemoVo result = new ChatResultDemoVo();
        result.setCode(chatResultCode.getCode());
        result.setType(chatResultCode);
        result.setProcessStreamData(context.getJSONObject("processStreamData"));
        String locale = context.getJSONObject("question").getString("locale");
        MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
        String defaultReply = messageUtils.getMessageByLangName("message.scrumbi.no.target.alike", locale);
        String reply = StringUtils.isEmpty(data) ? defaultReply : data;
        if (Objects.nonNull(reply)) {
            result.setData(reply.startsWith("message.scrumbi") ? messageUtils.getMessageByLangName(reply, locale) : reply);
        }
        return result;
    }
}
