/*
 * Sends the user's question to GPT with a system message built from the context, and hands the
 * reply to setContext. Before that it writes locale_zh into the context. For questions listed in
 * MockGptQuestion, it may return a canned reply instead when the MOCK retrieval reports a mock
 * value of "1". OfExecutor builds instances with a fixed type, name and GPT client.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.enums.MockGptQuestion;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.common.util.CommonUtil;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntentChartIdeaPromptExecutor extends PromptExecutor {

    private static final Logger log = LoggerFactory.getLogger(IntentChartIdeaPromptExecutor.class);

    @Override
    public String getType() {
        return getType();
    }

    @Override
    public String getName() {
        return getName();
    }

    @Override
    public GPT_CLIENT getGptClient() {
        return getGptClient();
    }

    /**
     * The anonymous subclass returns the given values. Its name is also the key used to look up a
     * canned mock reply.
     */
    public static IntentChartIdeaPromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new IntentChartIdeaPromptExecutor() {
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
        Question req = context.getObject("question", Question.class);
        // zh_TW in any letter case selects the traditional label; any other locale, null included,
        // selects the simplified one. A missing question makes req null, and this line throws.
        context.put("locale_zh", "zh_TW".equalsIgnoreCase(req.getLocale()) ? "繁体中文" : "简体中文");

        if(MockGptQuestion.allQuestion().contains(req.getMessage()))
        {
            try{
                // Collects each hit's _source.mock value. A null retrieval result gives a null
                // list, which counts as mock off.
                List<String> mock = Optional.ofNullable(Retrieve.MOCK.retrieveSentence("mock"))
                        .map(temps ->
                                temps.getJSONObject("hits").getJSONArray("hits").stream()
                                .map(hit -> ((JSONObject)hit).getJSONObject("_source").getString("mock"))
                                .collect(Collectors.toList())).orElse(null);
                if(CollectionUtils.isNotEmpty(mock) && mock.contains("1")){
                    String responseBody = MockGptQuestion.getResultByQuestionAndType(req.getMessage(), this.getName());
                    // The canned response is parsed as JSON, and its data string goes through
                    // extractDataBetweenBraces before reaching setContext like a real reply.
                    return setContext(CommonUtil.extractDataBetweenBraces(JSONObject.parseObject(responseBody).getString("data")), context);
                }
            }catch (Exception e)
            {
                // Any failure in the mock path is logged without the exception and falls through
                // to the real GPT call.
                log.error("mock失败");
            }
        }
        // If the call throws, the fallback lambda turns the exception into a string beginning with
        // error:, and setContext receives that string.
        String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(
                () -> super.callGpt(null, super.systemMessage(context), req.getMessage(),
                        null, 4096, null, req.getToken()), e -> "error:"+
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
        // Always true, so the executor never skips itself.
        return true;
    }
}
