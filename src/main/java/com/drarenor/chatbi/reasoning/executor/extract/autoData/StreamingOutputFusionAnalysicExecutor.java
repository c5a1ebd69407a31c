/*
 * Streams the context's fusion_analysis text through asyncSendFADetailAndRGTitle for the report
 * identified by reportCreateReq. A missing or empty text sends a failure message with the flag
 * false and finishes with success=false and a reply message key. Otherwise the text goes out with
 * the flag true and the pipeline continues.
 */
package com.drarenor.chatbi.reasoning.executor.extract.autoData;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.autoData.ReportCreateReq;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.sse.SseSendService4AutoData;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流式输出 洞察分析结果，校验洞察分析是否有result结果
 *
 */
public class StreamingOutputFusionAnalysicExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(StreamingOutputFusionAnalysicExecutor.class);

    @Override
    public Output doProcess(JSONObject context) {
        String fusion_analysis = context.getString("fusion_analysis");
        SseSendService4AutoData sseSendService4AutoData = SpringContextUtil.getBean(SseSendService4AutoData.class);
        ReportCreateReq reportCreateReq = context.getObject("reportCreateReq", ReportCreateReq.class);

        // StringUtils.isEmpty is true for null and "", but a whitespace-only string counts as
        // present and is streamed.
        if(StringUtils.isEmpty(fusion_analysis)) {
            sseSendService4AutoData.asyncSendFADetailAndRGTitle(reportCreateReq.getId(), "洞察分析失败", reportCreateReq.getLocale(), reportCreateReq.isIfStream(), context, false);
            return Output.finish("success", false).keep("reply", "message.scrumbi.auto.fusion.analysis.error");
        }
        sseSendService4AutoData.asyncSendFADetailAndRGTitle(reportCreateReq.getId(), fusion_analysis, reportCreateReq.getLocale(), reportCreateReq.isIfStream(), context, true);

        return Output.through();
    }
}
