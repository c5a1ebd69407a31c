/*
 * Builds a Markdown summary from the context lists internal_data and external_insights and sends
 * it through SseSendService4AutoData for the report identified by reportCreateReq. When both lists
 * are empty, it sends a failure text with the flag false. It then finishes the pipeline with
 * success=false and a reply message key. Otherwise it sends the summary with the flag true and
 * lets the pipeline continue.
 */
package com.drarenor.chatbi.reasoning.executor.extract.autoData;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.autoData.ReportCreateReq;
import com.drarenor.chatbi.common.util.RefFormatter;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.sse.SseSendService4AutoData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流式输出 数据检索总结结果
 *
 */
public class StreamingOutputDataQueryExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(StreamingOutputDataQueryExecutor.class);

    @Override
    public Output doProcess(JSONObject context) {
        SseSendService4AutoData sseSendService4AutoData = SpringContextUtil.getBean(SseSendService4AutoData.class);
        ReportCreateReq reportCreateReq = context.getObject("reportCreateReq", ReportCreateReq.class);

        // getOrDefault supplies an empty list only when the key is absent, and the casts assume
        // each stored value is a list of JSON objects.
        List<JSONObject> datas_summary_results = (List<JSONObject>) context.getOrDefault("internal_data", new ArrayList<>());
        List<JSONObject> internet_search_results = (List<JSONObject>) context.getOrDefault("external_insights", new ArrayList<>());
        // Failure needs both lists to be empty; a single non-empty source is enough to send a
        // summary.
        if(CollectionUtils.isEmpty(datas_summary_results) && CollectionUtils.isEmpty(internet_search_results)) {
            sseSendService4AutoData.asyncSendDQDetailAndFATitle(reportCreateReq.getId(), "数据检索失败", reportCreateReq.getLocale(), reportCreateReq.isIfStream(), context, false);
            return Output.finish("success", false).keep("reply", "message.scrumbi.auto.data.summary.error");
        }
        String msg = "";
        if (CollectionUtils.isNotEmpty(datas_summary_results)) {
            msg += "### 企业内数据查询\n";
            for (JSONObject datas_summary_result : datas_summary_results) {
                String template = "**%s：** %s";
                // Each internal entry becomes "**section：** report" followed by a blank line, with
                // reference markers in the report rewritten by
                // RefFormatter.replaceRefWithSuperscript.
                msg += String.format(template, datas_summary_result.getString("section"), RefFormatter.replaceRefWithSuperscript(datas_summary_result.getString("report"))) + "\n\n";
            }
        }
        // Extra separation between the two headings is added only when the internal part was
        // written.
        if (StringUtils.isNotEmpty(msg)) msg += "\n\n";
        if (CollectionUtils.isNotEmpty(internet_search_results)) {
            msg += "### 搜索引擎查询\n";
            for (JSONObject internet_search_result : internet_search_results) {
                String template = "**%s：** %s\n**网页引用：** \n%s";
                // urls is cast to a list of strings, and each URL is placed on its own line under
                // the web-reference label.
                msg += String.format(template, internet_search_result.getString("section"),
                        RefFormatter.replaceRefWithSuperscript(internet_search_result.getString("report")), String.join("\n", (List<String>) internet_search_result.get("urls"))) + "\n\n";
            }
        }
        // The regex strips every trailing newline, so "…report\n\n" becomes "…report" and the
        // message ends on its last content line.
        sseSendService4AutoData.asyncSendDQDetailAndFATitle(reportCreateReq.getId(), msg.replaceAll("(?:\n)+$",""), reportCreateReq.getLocale(), reportCreateReq.isIfStream(), context, true);

        return Output.through();
    }
}
