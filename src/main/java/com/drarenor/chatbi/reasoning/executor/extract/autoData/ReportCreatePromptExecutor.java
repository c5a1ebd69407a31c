/*
 * Produces the final report text. doProcess builds a user message from the report blueprint plus
 * the internal_data and external_insights gathered by earlier steps, calls the model once and
 * sends the result over SSE. The two userMessageFormat overloads do the assembly: the first pulls
 * the title, planned sections and reference-bearing entries out of the context; the second merges
 * internal and external material per section, joins their reference lists and rewrites reference
 * markers as superscripts. processDocument then tightens list numbering under the sources heading.
 * On an empty or error reply a failure event is sent and the pipeline finishes with success false.
 */
package com.drarenor.chatbi.reasoning.executor.extract.autoData;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.autoData.ReportCreateReq;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.enums.GPTResultTypeEnum;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.common.util.JsonRefProcessor;
import com.drarenor.chatbi.common.util.RefFormatter;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.sse.SseSendService4AutoData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportCreatePromptExecutor extends PromptExecutor {

    private static final Logger log = LoggerFactory.getLogger(ReportCreatePromptExecutor.class);


    public static ReportCreatePromptExecutor OfExecutor(String type, String name,GPT_CLIENT gpt_client){
        return new ReportCreatePromptExecutor(){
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
        log.info("ReportCreatePromptExecutor开始");
        // Supplies the token for the model call and the id, locale and streaming flag for every
        // SSE message below.
        ReportCreateReq req = context.getObject("reportCreateReq", ReportCreateReq.class);
        SseSendService4AutoData sseSendService4AutoData = SpringContextUtil.getBean(SseSendService4AutoData.class);
        //处理参数
        JSONObject userMessage = userMessageFormat(context);
        //提示词
        String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(
                () -> super.callGpt(
                        null,
                        systemMessage(context),
                        userMessage.toJSONString(),
                        null,
                        16000,
                        "0.5",
                        req.getToken(),
                        GPTResultTypeEnum.STRING.getCode()
                ),
                e -> "error:" + e.getMessage());

        // An empty or null reply sends a failure event (last argument false) and ends the pipeline
        // with the generic error key.
        if (StringUtils.isEmpty(gptResult)) {
            sseSendService4AutoData.asyncSendReportGenerationDetail(
                    req.getId(), req.getLocale(), "报告生成失败", context, req.isIfStream(), false);
            return Output.finish("success", false)
                    .keep("reply", "message.scrumbi.rh.or.es.sys.error");
        }
        // Numbering cleanup runs before the error checks, so it also touches error strings; it
        // changes nothing when no sources heading is present.
        gptResult = processDocument(gptResult);
        // The parse only classifies the reply: JSON carrying originalResult is treated as a
        // failure, while plain report text makes parseObject throw and is accepted by the catch
        // below.
        try {
            if (gptResult.contains("error:gpt调用失败")) {
                log.warn("gptResult异常：{}", gptResult);
                sseSendService4AutoData.asyncSendReportGenerationDetail(
                        req.getId(), req.getLocale(), "报告生成失败", context, req.isIfStream(), false);
                return Output.finish("success", false)
                        .keep("reply", "message.scrumbi.rh.or.es.sys.error");
            }
            JSONObject jsonObject = JSONObject.parseObject(gptResult);
            if (jsonObject.containsKey("originalResult")) {
                log.warn("gptResult异常：{}", gptResult);
                sseSendService4AutoData.asyncSendReportGenerationDetail(
                        req.getId(), req.getLocale(), "报告生成失败", context, req.isIfStream(), false);
                return Output.finish("success", false)
                        .keep("reply", "message.scrumbi.rh.or.es.sys.error");
            }
        } catch (Exception e) {
            log.info("gptResult为字符串");
        }
        // Successful text is sent with the final flag true and also kept in the context under this
        // executor's name for later steps.
        sseSendService4AutoData.asyncSendReportGenerationDetail(
                req.getId(), req.getLocale(), gptResult, context, req.isIfStream(), true);
        log.info("ReportCreatePromptExecutor结束");
        return Output.through("success", true).keep(getName(), gptResult);
    }

    @Override
    public boolean onCondition(JSONObject context) {
        return true;
    }


    /**
     * Expects reportCreateReq.intentConfirmResult.blueprint with title and sections in the
     * context; a missing level makes the chained calls throw a NullPointerException.
     */
    private static JSONObject userMessageFormat(JSONObject context){
        //蓝图
        JSONObject blueprint = context.getJSONObject("reportCreateReq")
                .getJSONObject("intentConfirmResult")
                .getJSONObject("blueprint");
        //报告标题
        String title = blueprint.getString("title");
        List<JSONObject> sections = blueprint.getJSONArray("sections").toJavaList(JSONObject.class);
        // Keeps only entries that carry the internal report key; a missing internal_data array
        // gives an empty list instead of failing.
        List<JSONObject> internal_data = Optional.ofNullable(context)
                .map(obj->obj.getJSONArray("internal_data"))
                .map(arr->arr.toJavaList(JSONObject.class))
                .orElse(Collections.emptyList()).stream()
                .filter(data->data != null && data.containsKey(JsonRefProcessor.InternalData.getReportKey()))
                .collect(Collectors.toList());

        // Same filtering for the results of InternetSummaryExecutor, using the external report
        // key.
        List<JSONObject> external_insights = Optional.ofNullable(context)
                .map(obj->obj.getJSONArray("external_insights"))
                .map(arr->arr.toJavaList(JSONObject.class))
                .orElse(Collections.emptyList()).stream()
                .filter(data->data != null && data.containsKey(JsonRefProcessor.ExternalInsights.getReportKey()))
                .collect(Collectors.toList());
        return userMessageFormat(title,sections,internal_data,external_insights);
    }

    private static JSONObject userMessageFormat(
            String title, List<JSONObject> sections,
            List<JSONObject> internal_data, List<JSONObject> external_insights){

        //面向内部数据的词典 为信息融合提供依据
        JSONObject internalData = JsonRefProcessor.InternalData.mergeJsonList(internal_data);
        // Indexes merged internal reports by section name for lookup in the loop below;
        // Collectors.toMap throws IllegalStateException if two reports share a section name.
        Map<String,JSONObject> sectionDataReport = internalData
                .getJSONArray(JsonRefProcessor.InternalData.getReportKey())
                .stream()
                .map(report->(JSONObject)report)
                .collect(Collectors.toMap(
                        report->report.getString("section"),
                        report->report));
        // The internal url count is passed to the external merge as an offset. refs below lists
        // internal urls first and external ones after, so with 3 internal urls the first external
        // url is the fourth entry.
        int dataRefSize = internalData.containsKey(JsonRefProcessor.InternalData.getUrlsKey()) ? internalData
                .getJSONArray(JsonRefProcessor.InternalData.getUrlsKey())
                .size():0;
        //面向互联网数据的词典 为信息融合提供依据
        JSONObject externalInsights = JsonRefProcessor.ExternalInsights.mergeJsonList(
                external_insights, dataRefSize);
        Map<String,JSONObject> sectionDataInsights = externalInsights
                .getJSONArray(JsonRefProcessor.ExternalInsights.getReportKey())
                .stream()
                .map(report->(JSONObject)report)
                .collect(Collectors.toMap(
                        report->report.getString("section"),
                        report->report));

        //报告的数据部分
        JSONArray reportSections = new JSONArray();
        JSONObject fullReport;
        // Walks sections in blueprint order, so the output follows the blueprint; a section with
        // neither internal nor external material is left out entirely.
        for (JSONObject section : sections){
            fullReport = new JSONObject();
            String sectionName = section.getString("section");
            List<JSONObject> charts = new ArrayList<>();
            if (sectionDataReport.containsKey(sectionName) || sectionDataInsights.containsKey(sectionName)){
                fullReport.put("section",sectionName);
                fullReport.put("researchGoal",section.getString("researchGoal"));
                StringBuilder content = new StringBuilder();
                if (sectionDataReport.containsKey(sectionName)){
                    JSONObject report = sectionDataReport.get(sectionName);
                    String reportContent = report.getString(JsonRefProcessor.InternalData.getReportKey());
                    // Internal text comes before external text, each followed by a newline; with
                    // both present the summary is "internal\nexternal\n".
                    content.append(reportContent).append("\n");
                    if (CollectionUtils.isNotEmpty(report.getJSONArray("charts"))) {
                        charts.addAll(report.getJSONArray("charts").toJavaList(JSONObject.class));
                    }
                }
                if (sectionDataInsights.containsKey(sectionName)){
                    JSONObject insights = sectionDataInsights.get(sectionName);
                    String insightsContent = insights.getString(JsonRefProcessor.ExternalInsights.getReportKey());
                    content.append(insightsContent).append("\n");
                    if (CollectionUtils.isNotEmpty(insights.getJSONArray("charts"))){
                        charts.addAll(insights.getJSONArray("charts").toJavaList(JSONObject.class));
                    }
                }
                fullReport.put("summary",content.toString());
                // Charts are reduced to title and config, so no other chart fields reach the
                // model.
                fullReport.put("charts",charts.stream()
                        .map(chart -> {
                            JSONObject chartJsonObject = new JSONObject();
                            chartJsonObject.put("title",chart.getString("title"));
                            chartJsonObject.put("config",chart.getJSONObject("config"));
                            return chartJsonObject;
                        })
                        .collect(Collectors.toList())
                );
                reportSections.add(fullReport);
            }
        }
        //拼接参考链接
        List<String> refs = new ArrayList<>();
        // Order must match the offset given to the external merge: internal urls first, then
        // external.
        refs.addAll(internalData.getJSONArray(JsonRefProcessor.InternalData.getUrlsKey())
                .toJavaList(String.class));
        refs.addAll(externalInsights.getJSONArray(JsonRefProcessor.ExternalInsights.getUrlsKey())
                .toJavaList(String.class));

        //报告 用来信息融合用
        JSONObject fusionReport = new JSONObject();
        // Stored as a JSON string for FusionReport.process and the superscript replacement, then
        // parsed back into an array at the end, so both steps must leave valid JSON.
        fusionReport.put(JsonRefProcessor.FusionReport.getReportKey(),reportSections.toJSONString());
        fusionReport.put(JsonRefProcessor.FusionReport.getUrlsKey(),refs);
        //信息融合
        fusionReport = JsonRefProcessor.FusionReport.process(fusionReport);
        //添加报告标题
        fusionReport.put("title",title);
        //处理JSON数组中的引用
        String cleanedReport = RefFormatter.replaceRefWithSuperscript(
                fusionReport.getString(JsonRefProcessor.FusionReport.getReportKey()));

        fusionReport.put(JsonRefProcessor.FusionReport.getReportKey(), JSON.parseArray(cleanedReport));
        return fusionReport;
    }


    /**
     * 处理包含数据来源与参考的文本内容，确保序号与内容之间不包含多余空格
     *
     * @param content 原始文本内容
     * @return 处理后的文本内容
     */
    public static String processDocument(String content) {
        // 定位"## 数据来源与参考"的起始索引
        int index = content.indexOf("## 数据来源与参考");
        // If the full heading is absent, the shorter heading is searched for instead.
        if (index == -1) index = content.indexOf("## 数据来源");
        if (index == -1) return content; // 未找到标题时直接返回原内容

        // 分割文档为标题前和标题后两部分
        String before = content.substring(0, index);
        // Only text from the heading onward is rewritten, so "1.  Sales" after it becomes
        // "1.Sales" while numbered lists earlier in the document keep their spaces; "3.5" is
        // untouched because whitespace must follow the dot.
        String after = content.substring(index);

        // 去除序号与内容之间的所有空格（例如：1. 内容 → 1.内容）
        after = after.replaceAll("(\\d+)\\.\\s+", "$1.");

        // 合并处理后的内容
        return before + after;
    }
}
