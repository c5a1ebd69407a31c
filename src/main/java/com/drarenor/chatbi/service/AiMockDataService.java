/*
 * Builds a prompt context from a caller's schema, row count and free-text rules, then runs it
 * through the CALL_GPT_WITH_GENERATE_DATA_PROMPT executor. It returns the JSON object that
 * executor leaves under Generate_data. It also returns a property value injected at startup.
 */
package com.drarenor.chatbi.service;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.client.GPT_MODEL;
import com.drarenor.chatbi.client.GPT_PROVIDER;
import com.drarenor.chatbi.common.exception.BussinessException;
import com.drarenor.chatbi.reasoning.executor.ExecutorFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @Description: ai生成mock数据 业务处理层
 */
@Service
public class AiMockDataService {

    private static final Logger log = LoggerFactory.getLogger(AiMockDataService.class);

    /**
     * Read from property test.apollo, and set to 123 when that property is absent.
     */
    @Value("${test.apollo:123}")
    private String testApollo;


    /**
     * ai 生成mock数据
     *
     * @param param 生成参数
     * @return mock数据
     */
    public JSONObject create(JSONObject param) throws Exception {
        Integer dataNumber = param.getInteger("dataNumber");
        List<String> dataRules = (List<String>) param.getObject("dataRules", List.class);
        StringBuilder dataRulesFormatter = new StringBuilder();
        // Null or empty rules leave the builder empty; otherwise each rule is followed by a
        // newline, so rules a and b become a, newline, b, newline.
        if (CollectionUtils.isNotEmpty(dataRules)) {
            dataRules.stream().map(dataRule -> dataRule)
                    .forEach(dataRule -> dataRulesFormatter.append(dataRule).append("\n"));
        }
        Question question = new Question();
        // The schema string is wrapped as a JSON object under key schema and serialized as the
        // question message, sent with provider RH and model GPT3_5_TURBO.
        JSONObject schema = new JSONObject();
        schema.put("schema", param.getString("schema"));
        question.setMessage(schema.toJSONString());
        question.setGptProvider(GPT_PROVIDER.RH);
        question.setGptModel(GPT_MODEL.GPT3_5_TURBO);
        JSONObject context = new JSONObject();
        context.put("maxToken", 4096);
        context.put("question", question);
        // The row count defaults to 5 when dataNumber is missing, and the builder object itself,
        // not its string, is stored as dataRules.
        context.put("dataNumber", Objects.isNull(dataNumber) ? 5 : dataNumber);
        context.put("dataRules", dataRulesFormatter);
        context.put("temperature", "0.5");
        Output output = ExecutorFactory.CALL_GPT_WITH_GENERATE_DATA_PROMPT.doProcess(context);
        JSONObject res = output.getOutputContext().getJSONObject("Generate_data");
        String error = output.getOutputContext().getString("NOT_JSON_promptsGenerate_data");
        // When no Generate_data object is present, the text found under
        // NOT_JSON_promptsGenerate_data goes into the BussinessException message, and that text
        // may be null.
        if (Objects.isNull(res)) throw new BussinessException("mock结果异常，生成的结果为" + error);
        return res;
    }

    public String apolloTest() {
        return testApollo;
    }
}
