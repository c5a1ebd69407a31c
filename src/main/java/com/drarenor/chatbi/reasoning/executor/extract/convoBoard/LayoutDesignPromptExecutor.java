/*
 * Asks the model to lay out a board from the request's data, using a system message built from the
 * context after a locale label is written into it. Unlike the chart steps, it calls the callGpt
 * overload that takes system and user text directly. There is no conversation history, and the
 * request data is serialized to JSON as the user text.
 */
package com.drarenor.chatbi.reasoning.executor.extract.convoBoard;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.convoBoard.LayoutDesignReq;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LayoutDesignPromptExecutor extends PromptExecutor {
    private static final Logger log = LoggerFactory.getLogger(LayoutDesignPromptExecutor.class);

    /**
     * The anonymous subclass fixes the client, type and name for this instance.
     */
    public static LayoutDesignPromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new LayoutDesignPromptExecutor() {
            @Override
            public GPT_CLIENT getGptClient() {
                 return gpt_client;
             }

            @Override
            public String getType() {
                return type;
            }

            @Override public String getName() {
                return name;
            }
         };
    }

    @Override public Output doProcess(JSONObject context) {
        //1、获取参数
        LayoutDesignReq req = context.getObject("layoutDesignReq", LayoutDesignReq.class);
        // Set first so systemMessage(context) in the call below already sees it; any locale other
        // than zh_TW, ignoring case, gets the second label.
        context.put("locale_zh","zh_TW".equalsIgnoreCase(req.getLocale())?"繁体中文":"简体中文");
        //2、构建prompt
        String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(() -> callGpt(null,super.systemMessage(context),JSONObject.toJSONString(req.getData()),null,Integer.valueOf(16384),null, req.getToken()),
                e -> "error:" + e.getMessage());
        return  setContext(gptResult,context);
    }

    @Override
    public boolean onCondition(JSONObject context) {
        // Always true, so this step runs whenever the pipeline reaches it.
        return true;
    }


}
