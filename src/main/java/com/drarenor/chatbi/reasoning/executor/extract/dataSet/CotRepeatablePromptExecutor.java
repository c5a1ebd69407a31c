/*
 * Builds a chain-of-thought chat request that turns a question plus dataset schema into a JSON
 * answer, and keeps the exchange so a later step can continue it. doProcess assembles prompt
 * pieces from the shared context JSON. It may return a canned mock answer early; otherwise it
 * builds either a single-turn conversation or a follow-up one that replays the stored messages,
 * the earlier model result and an error message. The model reply goes to setContext, and the
 * message list, schema and region data are kept in the output. OfExecutor supplies the client,
 * type and name that the inherited helpers read through getGptClient and getName.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.enums.MockGptQuestion;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.common.util.CommonUtil;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.PipelineFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CotRepeatablePromptExecutor extends PromptExecutor {

    private static final Logger log = LoggerFactory.getLogger(CotRepeatablePromptExecutor.class);

    /**
     * Returns an anonymous subclass whose getGptClient, getType and getName return the captured
     * arguments. The same name is then passed to getAppendQ, getCheckTimeMatch, getQuestionMsg and
     * the mock lookup.
     */
    public static CotRepeatablePromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new CotRepeatablePromptExecutor() {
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
    public boolean onCondition(JSONObject context) {
        // Runs only when the scelect_dataSet key is present in the context, the same key the other
        // dataset executors test.
        return context.containsKey("scelect_dataSet");
    }

    @Override
    public Output doProcess(JSONObject context){
        // Formatted with the RFC 1123 pattern in the US locale and stored in the context before
        // systemMessage receives that same context.
        context.put("currentDate", new SimpleDateFormat(DateUtils.PATTERN_RFC1123, Locale.US).format(new Date()));
        //问题
        Question question = context.getObject(PipelineFactory.PipelineKey.QUESTION.getKey(), Question.class);
        String finalAppendQ = getAppendQ(context, getName());
        if (StringUtils.isEmpty(finalAppendQ)) finalAppendQ = "";
        // The schema block is always appended, so finalAppendQ is never empty after this step. The
        // relationship sentence is added only when tableRelationships is a non-empty list; a
        // missing key counts as an empty list.
        String template = "\n<DataSchema>\n%s\n</DataSchema>\n%s";
        finalAppendQ = finalAppendQ + String.format(template, context.get("metricData"),
                CollectionUtils.isEmpty((List) context.getOrDefault("tableRelationships", new ArrayList<>())) ? "" : "已知表的关联关系:" + context.get("tableRelationships"));
        //检查时间
        String finalCheckTimeMatch = getCheckTimeMatch(question.getSimpleMessage(), getName());
        // The plain question text gets the 问句: prefix; it is used only in the first-turn branch
        // and only when the time-check match is blank.
        String finalQuestionMsg = getQuestionMsg(context, getName());
        finalQuestionMsg = "问句:" + finalQuestionMsg;

        // The mock path applies only to questions in the fixed mock list, and only when the mock
        // retrieval has a hit whose mock field is "1". Any failure, such as a missing hits
        // structure, is logged and falls through to the real model call.
        if (MockGptQuestion.allQuestion().contains(question.getMessage())) {
            try {
                List<String> mock = Optional.ofNullable(Retrieve.MOCK.retrieveSentence("mock"))
                        .map(temps -> {
                            return temps.getJSONObject("hits").getJSONArray("hits").stream().
                                    map(hit -> ((JSONObject) hit).getJSONObject("_source").getString("mock")).collect(Collectors.toList());
                        }).orElse(null);
                if (CollectionUtils.isNotEmpty(mock) && mock.contains("1")) {
                    String responseBody = MockGptQuestion.getResultByQuestionAndType(question.getMessage(), getName());
                    return setContext(CommonUtil.extractDataBetweenBraces(JSONObject.parseObject(responseBody).getString("data")), context);
                }
            } catch (Exception e) {
                log.error("mock失败");
            }
        }


        String problemSolvingGptName;
        String productVersion = question.getProductVersion();
        // Chooses which earlier model result to replay as the assistant turn: the standard edition
        // reads nl2sql_cot_V1, and every other value, including null, reads nl2sql_cot_V2.
        if (ProductVersionEnum.STANDARD_EDITION.getCode().equals(productVersion)) {
            problemSolvingGptName = "nl2sql_cot_V1";
        } else {
            problemSolvingGptName = "nl2sql_cot_V2";
        }
        JSONObject problemSolvingGptResult = context.getJSONObject(problemSolvingGptName);
        //提示词参数
        JSONObject system = new JSONObject();
        system.put("role", "system");
        system.put("content", systemMessage(context));
        List<JSONObject> messages = new ArrayList<>();
        messages.add(system);
        // In the follow-up branch the conversation is: system, the stored cot_param as user, the
        // earlier result as assistant, then a new user turn whose question slot holds errorMsg.
        // finalAppendQ, the time check and the question text are not used here.
        if (context.containsKey("cot_param")) {
            JSONObject user = new JSONObject();
            user.put("role", "user");
            user.put("content",context.getString("cot_param"));
            messages.add(user);

            JSONObject assistant = new JSONObject();
            assistant.put("role", "assistant");
            assistant.put("content", JSONObject.toJSONString(problemSolvingGptResult));
            messages.add(assistant);

            String template2 = "问句：%s\n<DataSchema>\n%s\n</DataSchema>\n%s";
            JSONObject currentUserParam = new JSONObject();
            currentUserParam.put("role", "user");
            currentUserParam.put("content", String.format(template2, context.get("errorMsg"), context.get("metricData"),
                    (context.containsKey("relationships4Cot") ? "\n已知表的关联关系:" + context.getOrDefault("relationships4Cot", "") : "")));

            messages.add(currentUserParam);
        } else {
            JSONObject currentUserParam = new JSONObject();
            currentUserParam.put("role", "user");
            String userMsg = StringUtils.isNotBlank(finalCheckTimeMatch) ? finalCheckTimeMatch : finalQuestionMsg;
            currentUserParam.put("content", StringUtils.isEmpty(finalAppendQ) ? userMsg : userMsg.concat(finalAppendQ));
            messages.add(currentUserParam);
        }
        // Requests a JSON-object response and passes ifJson in the same parameter map, with a 4096
        // token limit and the context's temperature string.
        Map<String, Object> responseFormat = new HashMap<>();
        responseFormat.put("type", "json_object");
        Map<String, Object> modelParam = new HashMap<>();
        modelParam.put("response_format", responseFormat);
        modelParam.put("ifJson", true);
        //GPT返回结果
        final String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(() -> {
            return callGpt(modelParam, messages, 4096, context.getString("temperature"),question.getToken());
        }, e -> "error:" + e.getMessage());

        // The messages are kept under cot_param, the key that selects the follow-up branch above,
        // so a run that sees this output in its context extends this conversation.
        Output output = setContext(gptResult, context)
                .keep("cot_param", messages).
                keep("metricData", getMetricData(context)).
                keep("metricDataMd", getMetricDataMd(context)).
                keep("questionRegion", getQuestionRegion(context));
        return output;
    }
}
