/*
 * Builds the report-generation request from the internal data summaries and external insights in
 * the context, picks the report instruction that fits which of the two sources have content, and
 * sends both to the model in one call. Both lists first go through getSummaryRes, which drops
 * charts lacking a config and fills missing show titles from the chart's own title. The model
 * reply is output under the executor's name, and the chosen instruction and the assembled user
 * message are kept for later steps.
 */
package com.drarenor.chatbi.reasoning.executor.extract.autoData;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.autoData.ReportCreateReq;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class FusionAnalysisPromptExecutor extends PromptExecutor {
    public static FusionAnalysisPromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new FusionAnalysisPromptExecutor() {
            @Override
            public GPT_CLIENT getGptClient() {
                return gpt_client;
            }

            @Override
            public String getType() {
                return type;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }

    @Override
    public Output doProcess(JSONObject context) {
        ReportCreateReq req = context.getObject("reportCreateReq", ReportCreateReq.class);
        JSONObject userMsg = new JSONObject();
        // Missing keys default to empty lists, so the emptiness checks below need no null
        // handling; the casts assume lists of JSONObject.
        List<JSONObject> datas_summary_results = (List<JSONObject>) context.getOrDefault("internal_data", new ArrayList<>());
        List<JSONObject> internet_search_results = (List<JSONObject>) context.getOrDefault("external_insights", new ArrayList<>());
        //过滤结果中为空的数据
        internet_search_results = getSummaryRes(internet_search_results);
        datas_summary_results = getSummaryRes(datas_summary_results);
        userMsg.put("external_insights", internet_search_results);
        userMsg.put("internal_data", datas_summary_results);
        // Title and key_metrics come from the blueprint in the intent confirmation result, so
        // reportCreateReq, blueprint and scope must all be present.
        userMsg.put("title", req.getIntentConfirmResult().getJSONObject("blueprint").getString("title"));
        userMsg.put("key_metrics", req.getIntentConfirmResult().getJSONObject("blueprint").getJSONObject("scope").get("key_metrics"));
        String report_generate_instruction = "";
        // Picks one of four instruction keys by which sources have content, e.g. summaries present
        // and insights empty selects Report_generate_db_only.
        if (CollectionUtils.isEmpty(datas_summary_results) && CollectionUtils.isEmpty(internet_search_results)) {
            report_generate_instruction = context.getString("Report_generate_empty");
        } else if (CollectionUtils.isNotEmpty(datas_summary_results) && CollectionUtils.isEmpty(internet_search_results)) {
            report_generate_instruction = context.getString("Report_generate_db_only");
        } else if (CollectionUtils.isEmpty(datas_summary_results) && CollectionUtils.isNotEmpty(internet_search_results)) {
            report_generate_instruction = context.getString("Report_generate_search_only");
        } else {
            report_generate_instruction = context.getString("Report_generate_all");
        }
        // Failures come back as an "error:" prefixed string, which is still output as the result;
        // 4096 (1024 * 4) is passed as the limit argument.
        String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(
                () -> super.callGpt(null, super.systemMessage(context),
                        JSONObject.toJSONString(userMsg), null, 1024 * 4, context.getString("temperature"),req.getToken()),e -> "error:" + e.getMessage());
        return Output.through(getName(), gptResult).keep("report_generate_instruction", report_generate_instruction).keep("fusionAnalysisUserMsg", userMsg);
    }

    /**
     * Results without charts are left as they are; for the rest, the charts array is replaced by
     * the charts that have a config, e.g. chart title "Sales" with show entries titled "" and "Q1"
     * becomes "Sales" and "Q1".
     */
    private List<JSONObject> getSummaryRes(List<JSONObject> search_results) {
        search_results.stream().filter(search_result -> CollectionUtils.isNotEmpty(search_result.getJSONArray("charts")))
                .forEach(search_result -> {
                    List<JSONObject> charts = search_result.getJSONArray("charts").stream().map(JSONObject.class::cast)
                            .filter(chart -> Objects.nonNull(chart.getJSONObject("config")))
                            .map(chart -> {
                                JSONObject config = chart.getJSONObject("config");
                                JSONArray showArray = config.getJSONArray("show");
                                if (CollectionUtils.isNotEmpty(showArray)) {
                                    for (int i = 0; i < showArray.size(); i++) {
                                        // Each show element is read as an object, and only a null
                                        // or empty title is filled.
                                        JSONObject showObj = showArray.getJSONObject(i);
                                        if (StringUtils.isEmpty(showObj.getString("title"))) {
                                            showObj.put("title", chart.getString("title"));
                                        }
                                    }
                                }
                                return chart;
                            })
                            .collect(Collectors.toList());
                    // Writing the filtered list back removes charts that had no config.
                    search_result.put("charts", charts);
                });
        return search_results;
    }

    @Override
    public boolean onCondition(JSONObject context) {
        return true;
    }
}
