/*
 * Result object of PPT generation, built by one of two static factories. One fills pptContent from
 * a function of the pipeline context; the other fills a localized text reply. Both take code and
 * type from the same ChatResult4MetricCode, so the two fields always agree.
 */
package com.drarenor.chatbi.beans.vos;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.PPTGenerateReq;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.service.MessageUtils;

import java.util.Objects;
import java.util.function.Function;

import lombok.Data;
import org.apache.commons.lang.StringUtils;

/**
 * @description 生成PPT的业务返回VO
 */
@Data
public class ChatResultPPTGenerationVo {

    /**
     * Numeric code copied from the getCode of type.
     */
    private int code;
    private ChatResult4MetricCode type;
    private String reply;
    private JSONObject pptContent;
    private JSONObject processStreamData;

    /**
     * processStreamData stays null when the context has none.
     */
    public static ChatResultPPTGenerationVo createResult(JSONObject context, Function<JSONObject, JSONObject> data, ChatResult4MetricCode chatResultCode) {
        ChatResultPPTGenerationVo result = new ChatResultPPTGenerationVo();
        result.setCode(chatResultCode.getCode());
        result.setType(chatResultCode);
        // The function receives the whole context, and whatever it returns, null included, becomes
        // pptContent.
        result.setPptContent(data.apply(context));
        result.setProcessStreamData(context.getJSONObject("processStreamData"));
        return result;
    }

    /**
     * The locale comes from "pPTGenerateReq". An empty reply falls back to the generation-error
     * message, and a reply that is a "message.scrumbi" key is resolved for the locale.
     */
    public static ChatResultPPTGenerationVo createResult(JSONObject context, String data, ChatResult4MetricCode chatResultCode) {
        ChatResultPPTGenerationVo result = new ChatResultPPTGenerationVo();
        result.setCode(chatResultCode.getCode());
        result.setType(chatResultCode);

        // Requires a pPTGenerateReq entry in the context; without one, getObject yields null and
        // getLocale throws.
        String locale = context.getObject("pPTGenerateReq", PPTGenerateReq.class).getLocale();

        MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
        String defaultReply = messageUtils.getMessageByLangName("message.scrumbi.ppt.generation.default.error", locale);

        // Example: data "" or null gives the default error text; data "message.scrumbi.x" is
        // looked up as a key for the locale; any other text is kept as is.
        String reply = StringUtils.isEmpty(data) ? defaultReply : data;
        // Guards against a null default; reply then stays null.
        if (Objects.nonNull(reply)) {
            result.setReply(reply.startsWith("message.scrumbi") ? messageUtils.getMessageByLangName(reply, locale) : reply);
        }
        return result;
    }
}
