/*
 * Sends GPT a JSON user message that holds the conversation and the retrieved personal knowledge,
 * with a system message built from the context, and hands the reply to setContext. The request
 * comes from personalKnowledgeCollectReq. The conversation is taken from
 * personalKnowledgeCollectMultiDialogue when present, and otherwise built as a single turn from
 * the request message. OfExecutor builds instances with a fixed type, name and GPT client.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.chart.PersonalKnowledgeCollectReqDto;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersonalKnowledgeCollectPromptExecutor extends PromptExecutor {

    private static final Logger log = LoggerFactory.getLogger(PersonalKnowledgeCollectPromptExecutor.class);
    /**
     * 创建个人知识收集提示词Executor
     *
     * @param type       类型
     * @param name       节点名称
     * @param gpt_client gpt客户端
     * @return
     */
    public static PersonalKnowledgeCollectPromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {

        return new PersonalKnowledgeCollectPromptExecutor() {
            @Override
            public GPT_CLIENT getGptClient() {
                return gpt_client;
            }

            @Override
            public String getType() {
                return type;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }

    /**
     * 执行操作
     *
     * @param context
     * @return Output
     */
    @Override
    public Output doProcess(JSONObject context) {
        PersonalKnowledgeCollectReqDto req = context.getObject("personalKnowledgeCollectReq", PersonalKnowledgeCollectReqDto.class);
        // The request must be in the context, or this line throws. zh_TW in any letter case picks
        // the traditional label, and anything else picks the simplified one.
        context.put("locale_zh", "zh_TW".equalsIgnoreCase(req.getLocale()) ? "繁体中文" : "简体中文");
        // LinkedHashMap-backed objects keep insertion order, so conversation is put before
        // retrieved_knowledge and each field stays in the order it was put.
        JSONObject user = new JSONObject(new LinkedHashMap<>());
        JSONObject conversation;


        //是否multiDialogue是否有值
        if (Objects.isNull(context.getJSONObject("personalKnowledgeCollectMultiDialogue")))
        {
            // Single-turn shape: empty mutipleUser and mutipleAssistant, with the current message
            // under user.
            conversation = new JSONObject(new LinkedHashMap<>());
            conversation.put("mutipleUser", "");
            conversation.put("mutipleAssistant", "");
            conversation.put("user", req.getMessage());
            user.put("conversation", conversation);
        }else {
            // A stored multi-dialogue object is sent as it is, without the single-turn fields
            // being added.
            user.put("conversation", context.getJSONObject("personalKnowledgeCollectMultiDialogue"));
        }

        List<JSONObject> personalKnowledges = (List<JSONObject>) context.getOrDefault("personalKnowledges", new ArrayList<>());
        // Each knowledge entry is reduced to four fields, and kgId is sent under the kgCode key.
        List<JSONObject> param = personalKnowledges.stream().map(p -> {
            JSONObject jsonObject = new JSONObject(new LinkedHashMap<>());
            jsonObject.put("kgCode", p.get("kgId"));
            jsonObject.put("kgTitle", p.get("kgTitle"));
            jsonObject.put("kgKeywords", p.get("kgKeywords"));
            jsonObject.put("kgContent", p.get("kgContent"));
            return jsonObject;
        }).collect(Collectors.toList());
        // An empty personalKnowledges list still sends an empty retrieved_knowledge array.
        user.put("retrieved_knowledge", param);

        // This call passes "0" where the other prompt executors pass null. On failure, the
        // fallback lambda yields a string starting with error: for setContext.
        String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(
                () -> super.callGpt(null, super.systemMessage(context), JSONObject.toJSONString(user),
                        null, 4096, "0", req.getToken()),e -> "error:"+
                        e.getMessage());
        return setContext(gptResult, context);
    }

    /**
     * 是否成立
     *
     * @param context
     * @return
     */
    @Override
    public boolean onCondition(JSONObject context) {
        // Always true, so the executor runs whenever the pipeline reaches it.
        return true;
    }
}
