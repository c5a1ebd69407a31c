/*
 * Sends the planning question from "questionPlanningReq" to the GPT client, using a system message
 * built from the context, and passes the reply, or an "error:" string when the call fails, to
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

public class IntentRecognitionPromptExecutor extends PromptExecutor {


    /**
     * The anonymous subclass binds the given client, type and name, so one class serves any
     * configured step.
     */
    public static IntentRecognitionPromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new IntentRecognitionPromptExecutor() {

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
        // This is set before the system message is built from the context, so the current RFC 1123
        // date with English names is available to it.
        context.put("currentDate", new SimpleDateFormat(DateUtils.PATTERN_RFC1123, Locale.US).format(new Date()));
        QuestionPlanningReq questionPlanningReq = context.getObject("questionPlanningReq", QuestionPlanningReq.class);
        // Failures do not escape this method: the fallback lambda yields "error:" plus the
        // exception message as the result text.
        String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT
                .tryCatch( () -> super.callGpt(null,
                                super.systemMessage(context),
                                questionPlanningReq.getQuestion(),
                                null,//userMsg2是空的
                                4096,
                        context.getString("temperature"),
                                questionPlanningReq.getToken())
                        ,e->"error:" + e.getMessage());
        // Whatever setContext returns becomes this step's pipeline output.
        return setContext(gptResult, context);
    }

    @Override
    public boolean onCondition(JSONObject context) {
        // 意图识别一定是执行的，目前不需要判断条件
        return true;
    }
}
