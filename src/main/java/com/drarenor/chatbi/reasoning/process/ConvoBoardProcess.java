/*
 * Entry points for the convo-board strategies. Chart planning and layout design each seed their
 * pipeline with the request under a specific key and under baseReq, then read finalResult and add
 * Pipeline's timing and output traces. The streaming chart-plan variant initialises only the
 * result state for the id, sends the result without traces, and completes the emitter and clears
 * the board state in a finally block.
 */
package com.drarenor.chatbi.reasoning.process;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.convoBoard.ChartPlanReq;
import com.drarenor.chatbi.beans.pojos.convoBoard.LayoutDesignReq;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.reasoning.constant.Strategy;
import com.drarenor.chatbi.reasoning.context.SseContext;
import com.drarenor.chatbi.reasoning.pipeline.Pipeline;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.sse.SseSendService4ConvoBoard;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConvoBoardProcess {

    private static final Logger log = LoggerFactory.getLogger(ConvoBoardProcess.class);

    @Autowired
    private SseSendService4ConvoBoard sseSendService;

    public JSONObject doChartPlan(ChartPlanReq req) {
        JSONObject param = new JSONObject();
        param.put("chartPlanReq", req);
        // The same request is stored under two keys, so steps can read it either as the chart-plan
        // request or as the shared baseReq.
        param.put("baseReq", req);
        final Output output = Strategy.CHART_PLAN.getPipeline().accept(param);
        JSONObject res = output.getOutputContext().getJSONObject("finalResult");

        List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
        List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
        // This throws NullPointerException if the pipeline leaves no finalResult in the context.
        res.put("timeTrace",timeTrace);
        res.put("outputTrace",outputTrace);
        log.info("doChartPlan#res: {}", JSONObject.toJSONString(res));
        return res;
    }

    public void doChartPlan4Stream(ChartPlanReq req) {
        // Only the result stage is initialised for this id before the pipeline runs.
        SseContext.initResult4ConvoBoard(req.getId());
        try {
            JSONObject res = doChartPlan(req);
            res.remove("timeTrace");
            res.remove("outputTrace");
            // The last argument is true only when the result's code equals the GRAPH code; a
            // missing code reads as 0.
            sseSendService.sendResult(req.getId(), JSONObject.toJSONString(res), ChatResult4MetricCode.GRAPH.getCode() == res.getIntValue("code"));
        } finally {
            if (Objects.nonNull(SseContext.getSseEmitter(req.getId()))) {
                SseContext.getSseEmitter(req.getId()).complete();
            }
            // cleanUpBoard runs after complete whether doChartPlan succeeded or threw.
            SseContext.cleanUpBoard(req.getId());
        }
    }

    public JSONObject doLayoutDesign(LayoutDesignReq req) {
        JSONObject param = new JSONObject();
        param.put("layoutDesignReq", req);
        // The request is stored under both keys, as in doChartPlan; the layout pipeline reads from
        // this same context.
        param.put("baseReq", req);

        final Output output = Strategy.LAYOUT_DESIGN.getPipeline().accept(param);
        JSONObject res = output.getOutputContext().getJSONObject("finalResult");

        // The traces are read from Pipeline statics after the run, the same way as in doChartPlan.
        List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
        List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
        res.put("timeTrace",timeTrace);
        res.put("outputTrace",outputTrace);
        log.info("doLayoutDesign#res: {}", JSONObject.toJSONString(res));
        return res;
    }

}
