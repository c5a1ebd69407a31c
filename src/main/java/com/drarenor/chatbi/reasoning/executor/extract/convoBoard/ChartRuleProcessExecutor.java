/*
 * Checks the model's chart design before it is passed on. A missing design, or one with no
 * boardDesign entries, ends the pipeline with success false and a message key as reply. For intent
 * code 2 it adds a fixed heading as the title, then forwards chart_design.
 */
package com.drarenor.chatbi.reasoning.executor.extract.convoBoard;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.convoBoard.ChartPlanReq;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;

public class ChartRuleProcessExecutor implements Executor {
    public static  String tips = "## 当前数据看板生成一个看板最多支持8个图表结果，建议开启新会话或对现有结果删减后再新增";
    public static String title = "### **修改后的整体规划如下：**\n-----------------------------------------------------------------------------------------\n";
    @Override
    public Output doProcess(JSONObject context) {
        ChartPlanReq req = context.getObject("chartPlanReq", ChartPlanReq.class);
        JSONObject chart_design = context.getJSONObject("chart_design");
        JSONObject intent_analyze = context.getJSONObject("intent_analyze");
        if(Objects.isNull(chart_design) || CollectionUtils.isEmpty(chart_design.getJSONArray("boardDesign"))){
            return Output.finish("success", Boolean.FALSE).keep("reply","message.scrumbi.no.metric.error");
        }
        // getIntValue yields 0 for a missing key, so only an explicit code 2 sets the title.
        if(Integer.valueOf(2).equals(intent_analyze.getIntValue("intent_code"))){
            // The zh_TW check here is case-sensitive and tolerates a null request; only that
            // locale gets the heading converted to traditional script.
            chart_design.put("title",req != null && "zh_TW".equals(req.getLocale())?ZhConverterUtil.toTraditional(title):title);
        }

        return Output.through("chart_design",chart_design);
    }


}
