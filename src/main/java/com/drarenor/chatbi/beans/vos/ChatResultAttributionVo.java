/*
 * Builds the reply object for a data-attribution chat turn from a fastjson context map. Both
 * factories copy the code and type from the given result code. The first also takes the context's
 * "groupedSolutionSteps" array. The second instead sets a reply text, localized through the
 * Spring-managed MessageUtils using a locale read from a request object stored in the context.
 */
package com.drarenor.chatbi.beans.vos;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.dataAttribution.FluctuateRequest;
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
public class ChatResultAttributionVo {
    private static final Logger log = LoggerFactory.getLogger(ChatResultAttributionVo.class);

    private int code;

    private ChatResult4MetricCode type;

    private String reply;

    private JSONArray groupedSolutionSteps;

    /**
     * Only code, type and groupedSolutionSteps are filled here; reply stays null, and the steps
     * are null when the context has no such key.
     */
    public static ChatResultAttributionVo createResult(JSONObject context, Function<JSONObject, JSONArray> data, ChatResult4MetricCode chatResultCode) {
        ChatResultAttributionVo chatResultAttributionVo = new ChatResultAttributionVo();
        chatResultAttributionVo.setCode(chatResultCode.getCode());
        chatResultAttributionVo.setType(chatResultCode);
        chatResultAttributionVo.setGroupedSolutionSteps(context.getJSONArray("groupedSolutionSteps"));
        return chatResultAttributionVo;
    }

    /**
     * Builds a result whose reply is localized for the locale of the context's "fluctuateRequest",
     * or else of its "dataAttributionRequest".
     */
    public static ChatResultAttributionVo createResult(JSONObject context, String data, ChatResult4MetricCode chatResultCode) {
        ChatResultAttributionVo chatResultAttributionVo = new ChatResultAttributionVo();
        chatResultAttributionVo.setCode(chatResultCode.getCode());
        chatResultAttributionVo.setType(chatResultCode);
        FluctuateRequest request = context.getObject("fluctuateRequest", FluctuateRequest.class);
        // When "fluctuateRequest" is absent, "dataAttributionRequest" is read as a
        // FluctuateRequest instead; if both are missing, calling getLocale on null throws a
        // NullPointerException.
        String locale = (Objects.nonNull(request) ? request : context.getObject("dataAttributionRequest", FluctuateRequest.class)).getLocale();
        MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
        String defaultReply = messageUtils.getMessageByLangName("message.scrumbi.data.attribution.default.error", locale);
        // A missing or empty "reply" falls back to the already-localized default error text; any
        // other value is used as stored, not necessarily as a String.
        Object ZNReply = StringUtils.isEmpty(context.getString("reply")) ? defaultReply : context.get("reply");
        if (Objects.nonNull(ZNReply)) {
            // Replies starting with "message.scrumbi" are treated as message keys and resolved for
            // the locale. For example, "message.scrumbi.x" is looked up, while "No data" is kept
            // verbatim.
            chatResultAttributionVo.setReply(ZNReply.toString().startsWith("message.scrumbi") ? messageUtils.getMessageByLangName(ZNReply.toString(), locale) : ZNReply.toString());
        }
        return chatResultAttributionVo;
    }
}
