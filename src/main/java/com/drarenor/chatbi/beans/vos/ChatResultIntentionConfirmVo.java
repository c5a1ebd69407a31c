/*
 * Builds the intention-confirmation chat response, where the recognition result is produced by a
 * caller-supplied function applied to the context map. The normal factory sets only the code, the
 * type and that result. The error factory also sets a reply, localized with the locale of the
 * context's "intentionConfirmReq" through the Spring-managed MessageUtils, defaulting to a
 * no-metric message.
 */
package com.drarenor.chatbi.beans.vos;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.autoData.IntentionConfirmReq;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.service.MessageUtils;

import java.util.Objects;
import java.util.function.Function;

import lombok.Data;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class ChatResultIntentionConfirmVo {
    private static final Logger log = LoggerFactory.getLogger(ChatResultIntentionConfirmVo.class);

    private int code;

    private ChatResult4MetricCode type;

    private String reply;

    private JSONObject recognitionResult;

    public static ChatResultIntentionConfirmVo createResult(JSONObject context, Function<JSONObject, JSONObject> data, ChatResult4MetricCode chatResultCode) {
        ChatResultIntentionConfirmVo chatResultIntentionConfirmVo = new ChatResultIntentionConfirmVo();
        chatResultIntentionConfirmVo.setCode(chatResultCode.getCode());
        chatResultIntentionConfirmVo.setType(chatResultCode);
        // The function runs exactly once, and its return value is stored without changes, so null
        // is kept as a null recognition result.
        chatResultIntentionConfirmVo.setRecognitionResult(data.apply(context));
        return chatResultIntentionConfirmVo;
    }

    public static ChatResultIntentionConfirmVo createErrorResult(JSONObject context, Function<JSONObject, JSONObject> data, ChatResult4MetricCode chatResultCode) {
        ChatResultIntentionConfirmVo chatResultIntentionConfirmVo = new ChatResultIntentionConfirmVo();
        chatResultIntentionConfirmVo.setCode(chatResultCode.getCode());
        chatResultIntentionConfirmVo.setType(chatResultCode);
        // The recognition result is computed before the locale lookup, so the function has already
        // run if a missing "intentionConfirmReq" then throws a NullPointerException.
        chatResultIntentionConfirmVo.setRecognitionResult(data.apply(context));
        String locale = context.getObject("intentionConfirmReq", IntentionConfirmReq.class).getLocale();
        MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
        String defaultReply = messageUtils.getMessageByLangName("message.scrumbi.no.metric.error", locale);
        // An empty reply falls back to the localized no-metric text. For example, a reply of
        // "message.scrumbi.y" is resolved for the locale, while "Pick a metric" is returned
        // unchanged.
        Object ZNReply = StringUtils.isEmpty(context.getString("reply")) ? defaultReply : context.get("reply");
        if (Objects.nonNull(ZNReply)) {
            chatResultIntentionConfirmVo.setReply(ZNReply.toString().startsWith("message.scrumbi") ? messageUtils.getMessageByLangName(ZNReply.toString(), locale) : ZNReply.toString());
        }
        return chatResultIntentionConfirmVo;
    }
}
