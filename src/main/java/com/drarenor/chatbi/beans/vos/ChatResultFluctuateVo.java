/*
 * Assembles the chat response for a fluctuation analysis from a fastjson context map. The
 * Function-based factory gathers the question, the SQL-generation output, the user message,
 * caller-computed solution steps and data tags. The String-based factory builds an error-style
 * reply instead, localized with the locale of the context's "fluctuateRequest" through the
 * Spring-managed MessageUtils. Both factories copy the code and type from the given result code.
 */
package com.drarenor.chatbi.beans.vos;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.dataAttribution.FluctuateRequest;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.service.MessageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import lombok.Data;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class ChatResultFluctuateVo {
    private static final Logger log = LoggerFactory.getLogger(ChatResultFluctuateVo.class);

    private int code;

    private ChatResult4MetricCode type;

    private String reply;

    private JSONArray solutionStep;

    private String step;

    private List<JSONObject> dataTag;

    private JSONObject orgOutPutSql;

    private String question;

    public static ChatResultFluctuateVo createResult(JSONObject context, Function<JSONObject, JSONArray> data, ChatResult4MetricCode chatResultCode) {
        ChatResultFluctuateVo chatResultFluctuateVo = new ChatResultFluctuateVo();
        chatResultFluctuateVo.setCode(chatResultCode.getCode());
        chatResultFluctuateVo.setType(chatResultCode);
        // The context must contain "data_point_solution_step"; without it, getString is called on
        // null and throws a NullPointerException.
        chatResultFluctuateVo.setQuestion(context.getJSONObject("data_point_solution_step").getString("question"));
        JSONObject orgOutPutSql = context.getJSONObject("nl2sql_general_V2");
        // These keys are removed from the object obtained from the context, not from a copy made
        // here, before it is exposed as orgOutPutSql.
        orgOutPutSql.remove("showDefine");
        orgOutPutSql.remove("mainDimension");
        orgOutPutSql.remove("timeDimension");
        chatResultFluctuateVo.setOrgOutPutSql(orgOutPutSql);
        chatResultFluctuateVo.setStep(context.getString("userMessage"));
        // The caller's function receives the whole context and supplies the step array.
        chatResultFluctuateVo.setSolutionStep(data.apply(context));
        // A missing "dataTag" yields a new empty list. A key present with a null value yields
        // null. A non-List value fails the cast with a ClassCastException.
        chatResultFluctuateVo.setDataTag((List<JSONObject>) context.getOrDefault("dataTag", new ArrayList<>()));
        return chatResultFluctuateVo;
    }

    public static ChatResultFluctuateVo createResult(JSONObject context, String data, ChatResult4MetricCode chatResultCode) {
        ChatResultFluctuateVo chatResultFluctuateVo = new ChatResultFluctuateVo();
        chatResultFluctuateVo.setCode(chatResultCode.getCode());
        chatResultFluctuateVo.setType(chatResultCode);
        // Unlike the attribution result, there is no fallback request here, so a missing
        // "fluctuateRequest" throws a NullPointerException.
        String locale = context.getObject("fluctuateRequest", FluctuateRequest.class).getLocale();
        MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
        String defaultReply = messageUtils.getMessageByLangName("message.scrumbi.data.attribution.default.error", locale);
        // An empty or absent reply uses the localized default. A stored reply starting with
        // "message.scrumbi" is then resolved as a message key, and any other reply is kept as is.
        Object ZNReply = StringUtils.isEmpty(context.getString("reply")) ? defaultReply : context.get("reply");
        if (Objects.nonNull(ZNReply)) {
            chatResultFluctuateVo.setReply(ZNReply.toString().startsWith("message.scrumbi") ? messageUtils.getMessageByLangName(ZNReply.toString(), locale) : ZNReply.toString());
        }
        return chatResultFluctuateVo;
    }
}
