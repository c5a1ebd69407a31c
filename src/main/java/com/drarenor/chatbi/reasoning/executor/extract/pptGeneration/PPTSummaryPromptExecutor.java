/*
 * Asks the model for a deck-level summary built from the introduction logic and every planning
 * question's summary. doProcess turns the request's question list into a bracketed text block,
 * prefixes the introduction's splitLogic, calls the model with the context temperature and a 4096
 * token limit, and passes the reply to setContext.
 */
package com.drarenor.chatbi.reasoning.executor.extract.pptGeneration;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.PPTGenerateReq;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.PlanningQuestionAndAnswer;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

public class PPTSummaryPromptExecutor extends PromptExecutor {

    /**
     * Returns an anonymous subclass whose client, type and name are the captured arguments.
     */
    public static PPTSummaryPromptExecutor OfExecutor(final String type, final String name, GPT_CLIENT gpt_client) {
        return new PPTSummaryPromptExecutor() {
            public GPT_CLIENT getGptClient() {
                return gpt_client;
            }
            public String getType() {
                return type;
            }
            public String getName() {
                return name;
            }
        };
    }

    @Override
    public Output doProcess(final JSONObject context) {
        final PPTGenerateReq req = context.getObject("pPTGenerateReq", PPTGenerateReq.class);
        // introduction_generation must be present, because its splitLogic is read without a null
        // check.
        final JSONObject introduction_generation = context.getJSONObject("introduction_generation");
        StringBuilder questionData = new StringBuilder();
        for (final PlanningQuestionAndAnswer planningQuestionAndAnswer : req.getPlanningQuestionAndAnswers()) {
            // Each question adds two lines, e.g. question "Q1" with summary "S1" adds "-<Q1>\n
            // <S1>\n".
            questionData.append("-<").append(planningQuestionAndAnswer.getQuestion()).append(">\n");
            questionData.append("  <").append(planningQuestionAndAnswer.getSummary()).append(">\n");
        }
        // No line break follows the introduction's closing bracket, so the first question's "-<"
        // continues on the same line.
        String userMsg = "-引言  <"+introduction_generation.getString("splitLogic") +">"+questionData.toString();

        int maxToken = 4096;
        // A failed call does not throw; the result becomes "error:" followed by the exception
        // message and is still passed to setContext.
        final String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(
                () -> super.callGpt(null, super.systemMessage(context), userMsg, null, maxToken, context.getString("temperature"), req.getToken()),
                e -> "error:" + e.getMessage());
        return setContext(gptResult, context);
    }

    @Override
    public boolean onCondition(final JSONObject context) {
        // Returns true for every context, so the step is never skipped by its condition.
        return true;
    }
}
