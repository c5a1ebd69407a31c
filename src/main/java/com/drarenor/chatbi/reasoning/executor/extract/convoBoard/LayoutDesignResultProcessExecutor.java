/*
 * Checks the layout that the previous step left under layout_design_new. A null layout ends the
 * pipeline with success false and a message key as reply. Otherwise the layout is forwarded under
 * the key chart_design, so later steps read it as the chart design.
 */
package com.drarenor.chatbi.reasoning.executor.extract.convoBoard;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.convoBoard.LayoutDesignReq;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.Objects;

public class LayoutDesignResultProcessExecutor implements Executor {
    @Override
    public Output doProcess(JSONObject context) {
        LayoutDesignReq req = context.getObject("layoutDesignReq", LayoutDesignReq.class);
        JSONObject layout_design = context.getJSONObject("layout_design_new");
        if(Objects.isNull(layout_design)){
           return Output.finish("success", Boolean.FALSE).keep("reply","message.scrumbi.rh.or.es.sys.error");
        }
        return Output.through("chart_design",layout_design);
    }
}
