/*
 * Pushes the "sql_explain" result to the client through SseSendService4Lite and lets the pipeline
 * continue; when the result or its "explain" text is missing, it sends a failure notice and ends
 * the pipeline with an error reply key and success=false.
 */
package com.drarenor.chatbi.reasoning.executor.extract.lite;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.QuestionLite;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.sse.SseSendService4Lite;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class StreamSqlExplainExecutor implements Executor {

    @Override
    public Output doProcess(JSONObject context) {
        JSONObject sql_explain = context.getJSONObject("sql_explain");

        QuestionLite questionLite = context.getObject("question", QuestionLite.class);

        SseSendService4Lite sseSendService4Lite = SpringContextUtil.getBean(SseSendService4Lite.class);
        // Both a missing or empty "sql_explain" object and a blank "explain" string count as
        // failure.
        if (MapUtils.isEmpty(sql_explain)
                || StringUtils.isEmpty(sql_explain.getString("explain"))) {

            // The final false argument marks this notice as a failure; the success path below
            // passes true and sends the explain text instead of the fixed failure text.
            sseSendService4Lite.asyncSendIntentAnalysisDetail(
                    questionLite.getId(),
                    questionLite.getLocale(),
                    "意图解析失败",
                    context, questionLite.isIfStream(), false);
            // 终止流程
            return Output.finish("reply", "message.scrumbi.sql.explain.error")
                    .keep("success", false);
        }

        // sse发送解析结果
        sseSendService4Lite.asyncSendIntentAnalysisDetail(
                questionLite.getId(),
                questionLite.getLocale(),
                sql_explain.getString("explain"),
                context, questionLite.isIfStream(), true);

        // 流程继续
        return Output.through();
    }
}
