/*
 * Prompts the model to choose which datasets fit the user's question and the mined metrics, and
 * stores its answer in the context through setContext. The user message combines the question, the
 * metrics from "indicator_mining", and a markdown table of each dataset's fields built by
 * generateMarkdownFromDataSets. The static factory binds the model client, type and name in an
 * anonymous subclass.
 */
package com.drarenor.chatbi.reasoning.executor.extract.pptGeneration;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.QuestionPlanningReq;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.List;
import java.util.Objects;

import org.apache.http.client.utils.DateUtils;

public class TableFilterPromptExecutor extends PromptExecutor {


    /**
     * Each call creates a new anonymous subclass that captures the three arguments.
     */
    public static TableFilterPromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new TableFilterPromptExecutor() {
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
        List<JSONObject> dataSets = (List<JSONObject>) context.get("final_dataSet");
        // Both knowledge keys are set to null in the shared context before systemMessage(context)
        // is built from that context.
        context.put("habitualknowledges", null);
        context.put("nounknowledges", null);

        context.put("currentDate", new SimpleDateFormat(DateUtils.PATTERN_RFC1123, Locale.US).format(new Date()));

        QuestionPlanningReq questionPlanningReq = context.getObject("questionPlanningReq", QuestionPlanningReq.class);
        JSONObject indicator_mining = context.getJSONObject("indicator_mining");
        // The metrics JSONArray is formatted with its toString, so it appears in the prompt as
        // JSON text.
        JSONArray metrics = indicator_mining.getJSONArray("metrics");
        String template = "- 用户问句：%s\n- 请以以下指标的角度来回答：%s\n\n数据库表结构信息：\n%s\n\n字段列表信息：\n%s";

        // The last template slot, the field list, is filled with an empty string. A null dataset
        // list makes the table-structure slot print "null".
        String userMsg = String.format(template,
                                       questionPlanningReq.getQuestion(),
                                       metrics,
                                       generateMarkdownFromDataSets(dataSets),
                                       "");
        // Temperature comes from the context's "temperature" value; on failure the error text
        // prefixed with "error:" is passed to setContext instead of a model answer.
        String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(() -> super.callGpt(
                null,
            super.systemMessage(context),
                userMsg,
            null, 4096, context.getString("temperature"),
                questionPlanningReq.getToken()
        ), e -> "error:" + e.getMessage());
        return setContext(gptResult, context);
    }

    @Override
    public boolean onCondition(JSONObject context) {
        return true;
    }

    /**
     * Returns null for a null list and an empty string for an empty list. For each dataset it
     * writes a "### Dataset" heading with the name and id, a three-column header, and one row per
     * field with the example column left blank. For example, title "Sales" and name "amount" give
     * "| Sales | amount |  |".
     */
    public static String generateMarkdownFromDataSets(List<JSONObject> dataSets) {
        // 检查 dataSets 是否为 null
        if (Objects.isNull(dataSets)) {
            return null;
        }
        // 初始化 StringBuilder 用于构建 Markdown 字符串
        StringBuilder markdown = new StringBuilder();

        // 遍历每个数据集
        for (int i = 0; i < dataSets.size(); i++) {
            String datasetId = dataSets.get(i).getString("datasetId");
            String datasetName = dataSets.get(i).getString("datasetName");
            JSONArray fieldSchema = dataSets.get(i).getJSONArray("fieldSchema");

            // 添加数据集名称和 ID
            markdown.append("### Dataset: ").append(datasetName).append(" (`datasetId`: ").append(datasetId).append(")\n\n");

            // 构造表头
            markdown.append("| 字段标题 (fieldTitle) | 字段名 (fieldName) |    示例    |\n");
            markdown.append("|-----------------------|--------------------|--------------------|\n");

            // 添加每个字段的内容
            if (fieldSchema != null) {
                for (int j = 0; j < fieldSchema.size(); j++) {
                    JSONObject field = fieldSchema.getJSONObject(j);
                    String fieldTitle = field.getString("title");
                    String fieldName = field.getString("name");
                    String contents ="";

                    markdown.append("| ").append(fieldTitle).append(" | ")
                            .append(fieldName).append(" | ")
                            .append(contents).append(" |\n");
                }
            }

            // 添加分隔行
            markdown.append("\n");
        }

        return markdown.toString();
    }
}
