/*
 * Sends the planning question from "questionPlanningReq" to the GPT client, using a system message
 * built from the context, and hands the raw reply, or an "error:" string on failure, to
 * setContext.
 */
package com.drarenor.chatbi.reasoning.executor.extract.pptGeneration;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.QuestionPlanningReq;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.utils.DateUtils;

public class IndicatorMiningPromptExecutor extends PromptExecutor {

    /**
     * Returns an anonymous subclass whose getGptClient, getType and getName return the given
     * arguments, so a single class can be set up with any client and name.
     */
    public static IndicatorMiningPromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new IndicatorMiningPromptExecutor() {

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
        // The date is written into the context before systemMessage(context) runs, so it is
        // present when the system message is built; Locale.US keeps the day and month names in
        // English.
        context.put("currentDate", new SimpleDateFormat(DateUtils.PATTERN_RFC1123, Locale.US).format(new Date()));
        QuestionPlanningReq questionPlanningReq = context.getObject("questionPlanningReq", QuestionPlanningReq.class);
        // The second lambda turns a failed call into a string that starts with "error:", so
        // setContext always receives a string; the temperature is passed as the context's raw
        // string value.
        String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT
                .tryCatch( () -> super.callGpt(null,
                                super.systemMessage(context),
                                questionPlanningReq.getQuestion(),
                                null,//userMsg2是空的
                                4096,
                        context.getString("temperature"),
                                questionPlanningReq.getToken())
                        ,e->"error:" + e.getMessage());
        return setContext(gptResult, context);
    }

    @Override
    public boolean onCondition(JSONObject context) {
        return true;
    }
}
