/*
 * Builds a JSON user message from "pPTGenerateReq", made of the planning topic and each planned
 * item's title and question, and sends it to the GPT client with a system message built from the
 * context. The reply, or an "error:" string if the call fails, is handed to setContext. A factory
 * method binds the client, type and name through an anonymous subclass.
 */
package com.drarenor.chatbi.reasoning.executor.extract.pptGeneration;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.PPTGenerateReq;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.PlanningQuestionAndAnswer;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.LinkedHashMap;

import org.apache.http.client.utils.DateUtils;

public class IntroductionGenerationPromptExecutor extends PromptExecutor {

    /**
     * Each instance returns the client, type and name passed here.
     */
    public static IntroductionGenerationPromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new IntroductionGenerationPromptExecutor() {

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

    @Override
    public Output doProcess(JSONObject context) {
        // The date is added before systemMessage(context) runs, so the system message built from
        // the context can use it.
        context.put("currentDate", new SimpleDateFormat(DateUtils.PATTERN_RFC1123, Locale.US).format(new Date()));
        PPTGenerateReq pPTGenerateReq = context.getObject("pPTGenerateReq", PPTGenerateReq.class);

        // 为了按顺序输出,用json自己的
        JSONObject userMsg = new JSONObject(new LinkedHashMap<>());
        // Backed by a LinkedHashMap, so "total_title" is serialized before "sub_boards".
        userMsg.put("total_title", pPTGenerateReq.getPlanningTopic());
        JSONArray sub_boards = new JSONArray();
        // The request must contain a non-null list of planned items; an empty list gives an empty
        // "sub_boards" array.
        for (PlanningQuestionAndAnswer planningQuestionAndAnswer : pPTGenerateReq.getPlanningQuestionAndAnswers()) {
            JSONObject sub_board = new JSONObject();
            // With topic "Q3 review" and one item titled "Revenue" with question "revenue by
            // month", the message becomes {"total_title":"Q3
            // review","sub_boards":[{"title":"Revenue","query":"revenue by month"}]}.
            sub_board.put("title", planningQuestionAndAnswer.getTitle());
            sub_board.put("query", planningQuestionAndAnswer.getQuestion());
            sub_boards.add(sub_board);
        }
        userMsg.put("sub_boards", sub_boards);


        // The whole message goes to the model as one serialized JSON string, and the second user
        // message is left null.
        String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT
                .tryCatch(() -> super.callGpt(null,
                                super.systemMessage(context),
                                JSONObject.toJSONString(userMsg),
                                null,//userMsg2是空的
                                4096,
                        context.getString("temperature"),
                                pPTGenerateReq.getToken())
                        , e -> "error:" + e.getMessage());
        // setContext receives either the model's reply or the "error:" text and produces this
        // step's output.
        return setContext(gptResult, context);
    }

    @Override
    public boolean onCondition(JSONObject context) {
        return true;
    }
}
