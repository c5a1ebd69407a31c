/*
 * Formats the intent-confirmation blueprint in reportCreateReq into a three-line message giving
 * the analysis period, the key metrics and the report title. It streams that message through
 * asyncSendIADetailAndTPTitle and continues the pipeline with no new outputs.
 */
package com.drarenor.chatbi.reasoning.executor.extract.autoData;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.autoData.ReportCreateReq;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.sse.SseSendService4AutoData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流式输出 意图分析结果
 *
 */
public class StreamingOutputIntentAnalysisExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(StreamingOutputIntentAnalysisExecutor.class);

    @Override
    public Output doProcess(JSONObject context) {
        SseSendService4AutoData sseSendService4AutoData = SpringContextUtil.getBean(SseSendService4AutoData.class);
        ReportCreateReq reportCreateReq = context.getObject("reportCreateReq", ReportCreateReq.class);

        // The blueprint and its scope object must both be present; a missing one throws here,
        // since this method does not guard against it.
        String title = reportCreateReq.getIntentConfirmResult().getJSONObject("blueprint").getString("title");
        String analysis_period = reportCreateReq.getIntentConfirmResult().getJSONObject("blueprint").getJSONObject("scope").getString("analysis_period");
        JSONArray key_metrics = reportCreateReq.getIntentConfirmResult().getJSONObject("blueprint").getJSONObject("scope").getJSONArray("key_metrics");

        String template = "确认报告分析周期为：%s\n确认核心分析指标为：%s\n为您梳理并呈现-《%s》";
        // key_metrics is a JSONArray inserted with %s, so it appears as its JSON text, e.g.
        // ["revenue","cost"].
        String msg = String.format(template, analysis_period, key_metrics, title);
        sseSendService4AutoData.asyncSendIADetailAndTPTitle(reportCreateReq.getId(), msg, reportCreateReq.getLocale(), reportCreateReq.isIfStream(), context);

        return Output.through();
    }
}
