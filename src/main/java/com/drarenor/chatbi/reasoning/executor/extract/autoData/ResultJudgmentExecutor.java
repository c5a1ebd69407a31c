/*
 * Gates the pipeline on the report output: when the context holds no Report_generate object, the
 * run finishes with success false and the generic error reply key; otherwise it passes through
 * with success true.
 */
package com.drarenor.chatbi.reasoning.executor.extract.autoData;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultJudgmentExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(ResultJudgmentExecutor.class);

    @Override
    public Output doProcess(JSONObject context){

        JSONObject report_generate = context.getJSONObject("Report_generate");
        if (Objects.isNull(report_generate)){
            return Output.finish("success", false)
                    .keep("reply", "message.scrumbi.rh.or.es.sys.error");
        }
        return Output.through("success", true);
    }
}
