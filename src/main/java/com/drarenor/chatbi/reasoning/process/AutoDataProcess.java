/*
 * Entry points for the auto-data strategies. Intention confirmation returns the finalResult that
 * its pipeline leaves in the context. Report creation does the same and also attaches timing and
 * output traces read from Pipeline. The streaming variant first initialises the SSE state for the
 * request id, then runs report creation and sends the result without traces. Its finally block
 * completes the emitter and clears that state even when the run throws.
 */
package com.drarenor.chatbi.reasoning.process;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.autoData.IntentionConfirmReq;
import com.drarenor.chatbi.beans.pojos.autoData.ReportCreateReq;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.reasoning.constant.Strategy;
import com.drarenor.chatbi.reasoning.context.SseContext;
import com.drarenor.chatbi.reasoning.pipeline.Pipeline;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.sse.SseSendService4AutoData;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AutoDataProcess {

    private static final Logger log = LoggerFactory.getLogger(AutoDataProcess.class);

    @Autowired
    private SseSendService4AutoData sseSendService;

    public JSONObject intentionConfirm(IntentionConfirmReq intentionConfirmReq) {
        // The request is seeded under intentionConfirmReq; the result is null if the pipeline sets
        // no finalResult.
        final Output output = Strategy.INTENTION_CONFIRM.getPipeline().accept("intentionConfirmReq", intentionConfirmReq);
        return output.getOutputContext().getJSONObject("finalResult");
    }

    public JSONObject doReportCreate(ReportCreateReq req) {
        final Output output = Strategy.REPORT_CREATE.getPipeline().accept("reportCreateReq", req);
        // res must be non-null here: if the pipeline sets no finalResult, the put calls below
        // throw NullPointerException.
        JSONObject res = output.getOutputContext().getJSONObject("finalResult");

        // The traces come from Pipeline's static accessors and are read after accept returns.
        List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
        List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
        res.put("timeTrace",timeTrace);
        res.put("outputTrace",outputTrace);
        log.info("doReportCreate#res: {}", JSONObject.toJSONString(res));
        return res;
    }

    public void doReportCreate4Stream(ReportCreateReq req) {
        // All six stages for this id are initialised before doReportCreate runs, so their state
        // exists for the whole run.
        SseContext.initIntentionAnalysic4AutoData(req.getId());
        SseContext.initTaskPlan(req.getId());
        SseContext.initDataQuery(req.getId());
        SseContext.initDataFusionAnalysis(req.getId());
        SseContext.initReportGenerate(req.getId());
        SseContext.initResult4AutoData(req.getId());
        try {
            JSONObject res = doReportCreate(req);
            // The traces are stripped so that only the result payload is sent over SSE.
            res.remove("timeTrace");
            res.remove("outputTrace");
            // The last argument is true only when the result's code equals the GRAPH code;
            // getIntValue returns 0 when code is absent.
            sseSendService.sendResult(req.getId(), JSONObject.toJSONString(res) , ChatResult4MetricCode.GRAPH.getCode() == res.getIntValue("code"));
        } finally {
            // The emitter is looked up twice, so the null check and complete each read it
            // separately; cleanup follows even if sending threw.
            if (Objects.nonNull(SseContext.getSseEmitter(req.getId()))) {
                SseContext.getSseEmitter(req.getId()).complete();
            }
            SseContext.cleanUpAutoData(req.getId());
        }
    }

}
