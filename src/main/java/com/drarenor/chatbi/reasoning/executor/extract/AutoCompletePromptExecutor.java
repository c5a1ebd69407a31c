/*
 * Builds a JSON description of one dataset (name, optional description, and field schema with enum
 * values) from the request in the context. It sends that description to the GPT client to get
 * recommended questions. With no earlier questions it sends one prompt. Otherwise it replays the
 * earlier exchange as a conversation and asks for 5 new, non-repeating questions. Both paths parse
 * the reply's "recommendation_question" array into plain question strings and pass them on as
 * "recommendationQuestions".
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.chart.FieldSchemaEnumDto;
import com.drarenor.chatbi.beans.dtos.chart.QuestionRecommendFieldSchemaDto;
import com.drarenor.chatbi.beans.dtos.chart.QuestionRecommendTReqDto;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.Pipeline;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoCompletePromptExecutor extends PromptExecutor {

    private static final Logger log = LoggerFactory.getLogger(AutoCompletePromptExecutor.class);

    /**
     * Returns an anonymous subclass whose getters return the captured arguments, so the executor's
     * type, name and GPT client are fixed when it is created.
     */
    public static AutoCompletePromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new AutoCompletePromptExecutor() {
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
        // The request must be present under "questionRecommendTReqDto"; every later step reads
        // from it.
        QuestionRecommendTReqDto req = context.getObject("questionRecommendTReqDto", QuestionRecommendTReqDto.class);

        JSONObject param = new JSONObject();
        param.put("datasetName", req.getDatasetName());
        // The description key is added only when non-empty, so blank descriptions do not reach the
        // prompt.
        if (StringUtils.isNotEmpty(req.getDescription()))
            param.put("description", req.getDescription());
        if (CollectionUtils.isNotEmpty(req.getFieldSchema())) {
            JSONArray fieldSchemaParams = new JSONArray();
            for (QuestionRecommendFieldSchemaDto fieldSchema : req.getFieldSchema()) {
                JSONObject fieldSchemaParam = new JSONObject();
                fieldSchemaParam.put("dataType", fieldSchema.getDataType());
                fieldSchemaParam.put("name", fieldSchema.getName());
                if (StringUtils.isNotEmpty(fieldSchema.getDescription()))
                    fieldSchemaParam.put("description", fieldSchema.getDescription());
                fieldSchemaParam.put("title", fieldSchema.getTitle());

                // Enums are added only for fields that have them; a field whose enum list holds
                // only null entries still gets an empty "enums" array.
                if (CollectionUtils.isNotEmpty(fieldSchema.getEnums())) {
                    List<FieldSchemaEnumDto> enums = fieldSchema.getEnums();

                    JSONArray enumsArray = new JSONArray();
                    for (FieldSchemaEnumDto enumObj : enums) {
                        if (Objects.isNull(enumObj)) {
                            continue;
                        }
                        JSONObject enumJsonObject = new JSONObject();
                        enumJsonObject.put("description", enumObj.getDescription());
                        enumJsonObject.put("value", enumObj.getValue());
                        enumsArray.add(enumJsonObject);
                    }

                    fieldSchemaParam.put("enums", enumsArray);
                }
                fieldSchemaParams.add(fieldSchemaParam);
            }

            param.put("fieldSchema", fieldSchemaParams);
        }

        String template;
        String res = null;
        List<String> recommendationQuestions = null;
        // Which prompt is used depends on whether the request carries questions from an earlier
        // round.
        if (CollectionUtils.isEmpty(req.getRecommendationQuestions())) {
            template = "生成推荐问句\n\n数据集结构如下：\n %s";
            // Single-turn call: the system message built from the context, plus one user prompt
            // with the dataset JSON appended.
            res = super.callGpt(null, systemMessage(context), String.format(template, param.toJSONString()), null, 4096, "0.7",Pipeline.getUserToken());
        } else {
            // Multi-turn call built in order: system prompt, the original user request, the
            // earlier questions as the assistant's answer, then the new request. The order matters
            // because the model only sees the old questions as its own prior reply.
            JSONObject system = new JSONObject();
            system.put("role", "system");
            String prompt = super.systemMessage(context);
            system.put("content", prompt);
            List<JSONObject> messages = new ArrayList<>();
            messages.add(system);

            // 首次调用GPT大模型生成的问题
            JSONObject user = new JSONObject();
            user.put("role", "user");
            user.put("content", "生成推荐问句");
            messages.add(user);

            JSONObject assistant = new JSONObject();
            assistant.put("role", "assistant");
            // The earlier questions are sent as their toString text, not as structured JSON.
            assistant.put("content", req.getRecommendationQuestions().toString());
            messages.add(assistant);

            // 重新生成
            template = "帮我重新生成5个问句，不要和之前的问句重复 \n\n  数据集结构如下：\n %s";
            JSONObject currentUserParam = new JSONObject();
            currentUserParam.put("role", "user");
            // Only this final user turn carries the dataset JSON; the replayed first turn has
            // none.
            currentUserParam.put("content", String.format(template, param.toJSONString()));
            messages.add(currentUserParam);

            res = super.callGpt(null, messages, 4096, "0.7",Pipeline.getUserToken());
        }

        // The reply must be a JSON object whose "recommendation_question" is an array of objects,
        // or parsing and casting throw. For example,
        // {"recommendation_question":[{"question":"A"},{"question":"B"}]} yields ["A","B"].
        JSONObject jsonObject = JSONObject.parseObject(res);
        JSONArray recommendation_question = jsonObject.getJSONArray("recommendation_question");
        recommendationQuestions = recommendation_question.stream()
                .map(JSONObject.class::cast)
                .map(q -> q.getString("question"))
                .collect(Collectors.toList());

        return Output.through("recommendationQuestions", recommendationQuestions);
    }
}
