/*
 * Runs the data-attribution strategies. Fluctuation analysis and attribution each seed their
 * pipeline with the request under a named key and return the finalResult it leaves. The report
 * method runs its pipeline and removes the trace keys from that result.
 */
package com.drarenor.chatbi.reasoning.process;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.dataAttribution.DataAttributionReportRequest;
import com.drarenor.chatbi.beans.pojos.dataAttribution.DataAttributionRequest;
import com.drarenor.chatbi.beans.pojos.dataAttribution.FluctuateRequest;
import com.drarenor.chatbi.reasoning.constant.Strategy;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DataAttributionProcess {
    private static final Logger log = LoggerFactory.getLogger(DataAttributionProcess.class);

    public JSONObject fluctuate(FluctuateRequest fluctuateRequest){
        final Output output = Strategy.FLUCTUATE.getPipeline().accept("fluctuateRequest", fluctuateRequest);
        // The result is null when the pipeline sets no finalResult.
        return output.getOutputContext().getJSONObject("finalResult");
    }

    public JSONObject dataAttribution(DataAttributionRequest dataAttributionRequest){
        final Output output = Strategy.DATA_ATTRIBUTION.getPipeline().accept("dataAttributionRequest", dataAttributionRequest);
        // Returned as-is, without the timing or output traces that the other process classes add.
        JSONObject res = output.getOutputContext().getJSONObject("finalResult");

        return res;
    }

    public void doDataAttributionReport4Stream(DataAttributionReportRequest req) {
        // Seeds the report pipeline under dataAttributionReportRequest and waits for it to return.
        final Output output = Strategy.DATA_ATTRIBUTION_REPORT
                .getPipeline()
                .accept("dataAttributionReportRequest", req);
        JSONObject res = output.getOutputContext().getJSONObject("finalResult");
        // This throws NullPointerException if the pipeline leaves no finalResult; the removals
        // change only that result object.
        res.remove("timeTrace");
        res.remove("outputTrace");
    }

}
