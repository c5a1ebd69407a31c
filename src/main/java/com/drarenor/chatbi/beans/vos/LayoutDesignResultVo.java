/*
 * Result object of board layout planning, produced by two static factories that both set code,
 * type and processStreamData. One stores a JSON layout computed from the pipeline context; the
 * other stores a reply text localized with the request's locale. Unlike the PPT result classes,
 * both factories copy processStreamData.
 */
package com.drarenor.chatbi.beans.vos;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.convoBoard.LayoutDesignReq;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.service.MessageUtils;

import java.util.Objects;
import java.util.function.Function;

import lombok.Data;
import org.apache.commons.lang.StringUtils;

/**
 * @description 看板布局规划的业务返回VO
 */
@Data
public class LayoutDesignResultVo {

    private int code;

    private ChatResult4MetricCode type;

    private String reply;

    private JSONObject processStreamData;

    /**
     * The JSON the data function returns; it stays null for text replies.
     */
    private JSONObject data;

    /**
     * Builds a result whose data is derived from context by the given function.
     */
    public static LayoutDesignResultVo createResult(JSONObject context,
                                                    Function<JSONObject, JSONObject> data,
                                                    ChatResult4MetricCode chatResultCode) {
        LayoutDesignResultVo result = new LayoutDesignResultVo();
        result.setCode(chatResultCode.getCode());
        result.setType(chatResultCode);
        result.setProcessStreamData(context.getJSONObject("processStreamData"));
        result.setData(data.apply(context));
        return result;
    }

    /**
     * Variant with a text reply, translated with the locale of the context's layoutDesignReq. An
     * empty reply falls back to the system-error message.
     */
    public static LayoutDesignResultVo createResult(JSONObject context,
                                                    String reply,
                                                    ChatResult4MetricCode chatResultCode) {
        LayoutDesignResultVo result = new LayoutDesignResultVo();
        result.setCode(chatResultCode.getCode());
        result.setType(chatResultCode);
        result.setProcessStreamData(context.getJSONObject("processStreamData"));
        // Reads layoutDesignReq from the context as a LayoutDesignReq; if the key is absent,
        // getObject gives null and getLocale throws NullPointerException before anything is
        // returned.
        final String locale = context.getObject("layoutDesignReq", LayoutDesignReq.class).getLocale();
        final MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
        final String defaultReply = messageUtils.getMessageByLangName("message.scrumbi.rh.or.es.sys.error", locale);
        // Example: a reply of null or "" becomes the system-error text; "message.scrumbi.abc" is
        // treated as a message key and translated; any other text is kept unchanged.
        String text = StringUtils.isEmpty(reply) ? defaultReply : reply;
        // Skips setting reply when both the given text and the default are null.
        if (Objects.nonNull(text)) {
            result.setReply(text.startsWith("message.scrumbi") ? messageUtils.getMessageByLangName(text, locale) : text);
        }
        return result;
    }
}
