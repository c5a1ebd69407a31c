/*
 * Builds the report-creation result from a shared context JSONObject and a status code enum. Both
 * factories copy the code and its enum, the processStreamData object and successRetrievalDataSize
 * from the context. The String overload also resolves a reply text through the Spring-managed
 * MessageUtils, using the locale of the context's reportCreateReq. The Function overload leaves
 * reply unset.
 */
package com.drarenor.chatbi.beans.vos;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.autoData.ReportCreateReq;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.service.MessageUtils;

import java.util.Objects;
import java.util.function.Function;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;

/**
 * @description 报告生成结果
 **/
@Data
@Slf4j
public class ChatResultReportCreateVo {

    /**
     * 返回状态code
     */
    private int code;

    /**
     * 返回状态类型
     */
    private ChatResult4MetricCode type;

    /**
     * 生成回复
     */
    private String reply;

    /**
     * 流程数据
     */
    private JSONObject processStreamData;

    /**
     * 处理数据量
     */
    private int successRetrievalDataSize;

    public static ChatResultReportCreateVo createResult(JSONObject context, Function<JSONObject, JSONObject> data,
                                                        ChatResult4MetricCode chatResultCode) {
        ChatResultReportCreateVo chatResultReportCreateVo = new ChatResultReportCreateVo();
        chatResultReportCreateVo.setCode(chatResultCode.getCode());
        chatResultReportCreateVo.setType(chatResultCode);
        chatResultReportCreateVo.setProcessStreamData(context.getJSONObject("processStreamData"));
        // A missing successRetrievalDataSize key yields 0; a present value is cast to Integer.
        chatResultReportCreateVo.setSuccessRetrievalDataSize((Integer) context.getOrDefault("successRetrievalDataSize", 0));
        return chatResultReportCreateVo;
    }

    public static ChatResultReportCreateVo createResult(JSONObject context, String reply,
                                                        ChatResult4MetricCode chatResultCode) {
        ChatResultReportCreateVo chatResultReportCreateVo = new ChatResultReportCreateVo();
        chatResultReportCreateVo.setCode(chatResultCode.getCode());
        chatResultReportCreateVo.setType(chatResultCode);
        chatResultReportCreateVo.setProcessStreamData(context.getJSONObject("processStreamData"));
        chatResultReportCreateVo.setSuccessRetrievalDataSize((Integer) context.getOrDefault("successRetrievalDataSize", 0));

        // The locale comes from the reportCreateReq stored in the context, so the String overload
        // needs that entry; it drives both the fallback message and the key translation below.
        String locale = context.getObject("reportCreateReq", ReportCreateReq.class).getLocale();
        MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
        String defaultReply = messageUtils.getMessageByLangName("message.scrumbi.no.metric.error", locale);

        // An empty or null reply falls back to the localized no-metric error message, so reply ""
        // gives the text for message.scrumbi.no.metric.error.
        Object ZNReply = StringUtils.isEmpty(reply) ? defaultReply : reply;

        // reply is set only when the chosen text is non-null; otherwise it stays null.
        if (Objects.nonNull(ZNReply)) {
            // 以message.scrumbi开头的回复视为多语言key，按locale翻译
            chatResultReportCreateVo.setReply(ZNReply.toString().startsWith("message.scrumbi") ? messageUtils.getMessageByLangName(ZNReply.toString(), locale) : ZNReply.toString());
        }
        return chatResultReportCreateVo;
    }

}
