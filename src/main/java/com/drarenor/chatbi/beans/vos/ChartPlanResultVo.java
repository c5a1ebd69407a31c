/*
 * Builds the reply for a chart plan step from a shared JSON context. Both factories copy the
 * numeric code and enum from the result code and carry over the context's processStreamData. One
 * fills the data from a function; the other fills a text reply localised by the request locale.
 */
package com.drarenor.chatbi.beans.vos;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.BaseReq;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.service.MessageUtils;

import java.util.Objects;
import java.util.function.Function;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;

@Data
@Slf4j
public class ChartPlanResultVo {

    private int code;

    private ChatResult4MetricCode type;

    private String reply;

    private JSONObject processStreamData;

    private JSONObject data;

    /**
     * The function receives the whole context, so it can read any key; processStreamData is null
     * when the context lacks that key.
     */
    public static ChartPlanResultVo createResult(JSONObject context,
                                                 Function<JSONObject, JSONObject> data,
                                                 ChatResult4MetricCode chatResultCode) {
        ChartPlanResultVo result = new ChartPlanResultVo();
        result.setCode(chatResultCode.getCode());
        result.setType(chatResultCode);
        result.setProcessStreamData(context.getJSONObject("processStreamData"));
        result.setData(data.apply(context));
        return result;
    }

    public static ChartPlanResultVo createResult(JSONObject context,
                                                 String reply,
                                                 ChatResult4MetricCode chatResultCode) {
        ChartPlanResultVo result = new ChartPlanResultVo();
        result.setCode(chatResultCode.getCode());
        result.setType(chatResultCode);
        result.setProcessStreamData(context.getJSONObject("processStreamData"));
        // The context must hold a baseReq entry, or the locale lookup fails.
        final String locale = context.getObject("baseReq", BaseReq.class).getLocale();
        final MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
        final String defaultReply = messageUtils.getMessageByLangName("message.scrumbi.no.metric.error", locale);
        // A null or empty reply falls back to the localised no-metric message.
        Object ZNReply = StringUtils.isEmpty(reply) ? defaultReply : reply;

        // 以 message.scrumbi 开头的答复视为多语言 key，按 locale 翻译
        if (Objects.nonNull(ZNReply)) {
            // For example, a reply of message.scrumbi.no.metric.error is looked up for the locale,
            // while plain text is stored unchanged.
            result.setReply(ZNReply.toString().startsWith("message.scrumbi")
                    ? messageUtils.getMessageByLangName(ZNReply.toString(), locale) : ZNReply.toString());
        }
        return result;
    }

}
