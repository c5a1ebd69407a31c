/*
 * Asks GPT which datasets fit the question. The user message holds the question and the
 * analysis_metrics from intent_analyze. It also has a markdown schema of every dataset in
 * final_dataSet, and the field-list section is left empty. The system message comes from the
 * parent class, built from the context after the knowledge keys are cleared and the current date
 * is set. The GPT reply is handed to setContext.
 */
package com.drarenor.chatbi.reasoning.executor.extract.convoBoard;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.convoBoard.ChartPlanReq;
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

/**
 * @description 表筛选执行器
 */
public class TableFilter4ConvoBoardPromptExecutor extends PromptExecutor {

	/**
	 * Returns an anonymous subclass that fixes the GPT client, type and name, since this class
	 * declares no fields for them.
	 */
	public static TableFilter4ConvoBoardPromptExecutor OfExecutor(final String type, final String name, final GPT_CLIENT gpt_client) {
		return new TableFilter4ConvoBoardPromptExecutor() {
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
		List<JSONObject> dataSets = (List<JSONObject>)context.get("final_dataSet");
		// 习惯用语、名词知识置空
		context.put("habitualknowledges", null);
		context.put("nounknowledges", null);
		
		// Formatted with the RFC 1123 pattern and a US locale, so day and month names are in
		// English, in the JVM's default time zone.
		context.put("currentDate", new SimpleDateFormat(DateUtils.PATTERN_RFC1123, Locale.US).format(new Date()));
		// 用户输入的问题
		ChartPlanReq req = context.getObject("chartPlanReq", ChartPlanReq.class);
		JSONObject intent_analyze = context.getJSONObject("intent_analyze");
		// intent_analyze must be present, or this throws. When analysis_metrics is missing, the
		// word "null" is formatted into the prompt.
		JSONArray metrics = intent_analyze.getJSONArray("analysis_metrics");
		String template = "- 用户问句：%s\n- 请以以下指标的角度来回答：%s\n\n数据库表结构信息：\n%s\n\n字段列表信息：\n%s";
		// 根据模版信息替换变量为值
		String userMsg = String.format(template, req.getQuestion(), metrics, generateMarkdownFromDataSets(dataSets), "");
		// This passes 4096 and the request's token to callGpt, with the temperature read as a
		// string from the context. The second lambda turns a thrown exception into "error:"
		// followed by its message.
		final String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(() -> super.callGpt(null, 
				super.systemMessage(context), userMsg, null, 4096, context.getString("temperature"),req.getToken()),e->"error:"+e.getMessage());

     	return setContext(gptResult, context);
	}

	@Override
	public boolean onCondition(JSONObject context) {
		// This executor always runs when the pipeline reaches it.
		return true;
	}

	/**
	 * Writes one heading per dataset, such as "### Dataset: Sales (`datasetId`: 42)", then a
	 * three-column table with a row for each fieldSchema entry. The example column is always
	 * blank. A dataset without fieldSchema gets only the table header, and a null list returns
	 * null.
	 */
	public static String generateMarkdownFromDataSets(List<JSONObject> dataSets) {
		if(Objects.isNull(dataSets)) {
			return null;
		}

		StringBuilder markdown = new StringBuilder();

		for (int i = 0; i < dataSets.size(); i++) {
			String datasetId = dataSets.get(i).getString("datasetId");
			String datasetName = dataSets.get(i).getString("datasetName");

			JSONArray fieldSchema = dataSets.get(i).getJSONArray("fieldSchema");
			markdown.append("### Dataset: ").append(datasetName).append(" (`datasetId`: ").append(datasetId).append(")\n\n");
			markdown.append("| 字段标题 (fieldTitle) | 字段名 (fieldName) |    示例    |\n");
			markdown.append("|-----------------------|--------------------|--------------------|\n");
			if (fieldSchema != null) {
				for(int j = 0; j<fieldSchema.size(); j++) {
					JSONObject field = fieldSchema.getJSONObject(j);
					String fieldTitle = field.getString("title");
					String fieldName = field.getString("name");
					String contents = "";
					markdown.append("| ").append(fieldTitle).append(" | ").append(fieldName).append(" | ").append(contents).append(" |\n");
				}
			}
			markdown.append("\n");
		}
		return markdown.toString();
	}

}
