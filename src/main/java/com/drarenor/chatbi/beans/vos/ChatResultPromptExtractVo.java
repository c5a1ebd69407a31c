/*
 * Builds the result for prompt extraction in the metric flow. One overload stores a JSONArray
 * computed from the context. The other fills reply from the context's "reply" entry, or from a
 * localized default when that entry is empty, and translates message keys into the question's
 * locale.
 */
package com.drarenor.chatbi.beans.vos;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.service.MessageUtils;

import java.util.Objects;
import java.util.function.Function;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;

@Slf4j
@Data
public class ChatResultPromptExtractVo {
    private int code;
    private ChatResult4MetricCode type;
    private JSONArray prompts;
    private String reply;

    /**
     * Sets only code, type and prompts; reply stays null.
     */
    public static ChatResultPromptExtractVo createResult(JSONObject context, Function<JSONObject, JSONArray> data, ChatResult4MetricCode chatResultCode) {
        ChatResultPromptExtractVo resultPromptExtractVo = new ChatResultPromptExtractVo();
        resultPromptExtractVo.setCode(chatResultCode.getCode());
        resultPromptExtractVo.setType(chatResultCode);
        resultPromptExtractVo.setPrompts(data.apply(context));
        return resultPromptExtractVo;
    }

    public static ChatResultPromptExtractVo createResult(JSONObject context, String data, ChatResult4MetricCode chatResultCode) {
        ChatResultPromptExtractVo resultPromptExtractVo = new ChatResultPromptExtractVo();
        Question question = context.getObject("question", Question.class);
        resultPromptExtractVo.setCode(chatResultCode.getCode());
        resultPromptExtractVo.setType(chatResultCode);

        MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
        // The default reply is resolved before the context's own reply is checked, so the lookup
        // runs even when a reply is present.
        String defaultReply = messageUtils.getMessageByLangName("message.scrumbi.no.target.alike", context.getObject("question", Question.class).getLocale());

        // A missing or empty "reply" falls back to the default; any other value is kept as the raw
        // object.
        Object ZNReply = StringUtils.isEmpty(context.getString("reply")) ? defaultReply : context.get("reply");

        if(Objects.nonNull(ZNReply)){
            // A reply beginning with "message.scrumbi" is treated as a message key and looked up
            // for the question's locale.
            resultPromptExtractVo.setReply(ZNReply.toString().startsWith("message.scrumbi") ? messageUtils.getMessageByLangName(ZNReply.toString(), question.getLocale()) : ZNReply.toString());
        }

        return resultPromptExtractVo;
    }
}
