/*
 * Reads the blueprint sections from the intent-confirmation result and splits them into those
 * flagged query_database and those flagged query_internet. It streams a listing of every section's
 * topic and research goal through asyncSendTPDetailAndDQTitle. The two filtered lists are placed
 * in the output as query_database_sections and query_internet_sections.
 */
package com.drarenor.chatbi.reasoning.executor.extract.autoData;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.autoData.ReportCreateReq;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.sse.SseSendService4AutoData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流式输出 任务规划结果，并拆解出query_database_sections|query_internet_sections分类
 *
 */
public class StreamingOutputTaskPlanExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(StreamingOutputTaskPlanExecutor.class);

    @Override
    public Output doProcess(JSONObject context) {
        SseSendService4AutoData sseSendService4AutoData = SpringContextUtil.getBean(SseSendService4AutoData.class);
        ReportCreateReq reportCreateReq = context.getObject("reportCreateReq", ReportCreateReq.class);

        JSONArray sections = reportCreateReq.getIntentConfirmResult().getJSONObject("blueprint").getJSONArray("sections");
        // Each element is copied into a new JSONObject, so elements must be Maps. getBooleanValue
        // treats a missing flag as false, and a section with both flags set lands in both lists.
        List<JSONObject> query_database_sections = sections.stream().map(section -> new JSONObject((Map<String, Object>) section)).filter(section -> section.getBooleanValue("query_database")).collect(Collectors.toList());
        List<JSONObject> query_internet_sections = sections.stream().map(section -> new JSONObject((Map<String, Object>) section)).filter(section -> section.getBooleanValue("query_internet")).collect(Collectors.toList());
        String msg = "";
        for (Object obj : sections) {
            // The listing covers all sections regardless of their flags; the cast expects each
            // element to be a LinkedHashMap.
            JSONObject section = new JSONObject((LinkedHashMap) obj);
            String template = "**分析主题：** %s\n**研究目标：** %s";
            msg += String.format(template, section.getString("section"), section.getString("researchGoal")) + "\n\n";
        }
        // Trailing newlines are stripped, so the last section is not followed by a blank line.
        sseSendService4AutoData.asyncSendTPDetailAndDQTitle(reportCreateReq.getId(), msg.replaceAll("(?:\n)+$",""), reportCreateReq.getLocale(), reportCreateReq.isIfStream(), context);

        return Output.through("query_database_sections", query_database_sections).keep("query_internet_sections", query_internet_sections);
    }
}
