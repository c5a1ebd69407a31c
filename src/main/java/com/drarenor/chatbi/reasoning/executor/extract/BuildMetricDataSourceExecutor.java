/*
 * Runs when the context has "scelect_metric" and resolves the final list of metrics for a
 * question. It exits early when the context is flagged as having no metric. With no candidate
 * metrics in "mixModeMetrics", it records a diagnostic and finishes with success false. Otherwise
 * it streams the metric names to the client. When standard-synonym matches exist, it deduplicates
 * them, re-retrieves metrics through Retrieve.METRIC_V2, and keeps the synonyms that belong to a
 * retrieved metric. The metrics, their count, the first metric's billing id and sentence
 * parameters go into the output.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.MetricSearchResultEnum;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.common.util.StringUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.reasoning.sse.SseSendService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildMetricDataSourceExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(BuildMetricDataSourceExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_metric");
    }

    @Override
    public Output doProcess(JSONObject context) {
        // Passes through untouched when the NO_METRIC key holds the NO_METRIC value.
        if (MetricSearchResultEnum.NO_METRIC.getValue().equals(context.getString(MetricSearchResultEnum.NO_METRIC.getKey()))) {
            return Output.through();
        }
        // Reuses a diagnostics list already in the context so entries from earlier steps build up;
        // otherwise it starts a new one.
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>()
                : (List<LogCheckDto>) context.get("logCheckDtos");
        Output output = Output.through();

        Question question = context.getObject("question", Question.class);
        String questionMsg = question.getMessage();
        String filterMsg = questionMsg.replace("explain:", "");

        // 入参埋出来
        JSONObject input = new JSONObject();
        // This input JSON is used only as the recorded parameters of the diagnostic below; missing
        // applicationCodes become an empty list.
        input.put("applicationCodes", Objects.isNull(context.getObject("applicationCodes", List.class)) ? new ArrayList<>() : context.getObject("applicationCodes", List.class));
        input.put("version", context.getString("version"));
        input.put("question", filterMsg);

        // 指标结果获取
        List<JSONObject> metrics = (List<JSONObject>) context.getOrDefault("mixModeMetrics", new ArrayList<JSONObject>(16));
        // No candidates means nothing is available under the user's applications. It logs a
        // diagnostic whose message names the tenant and lists remediation steps, then finishes
        // with success false. The before/after synonym lists, the reply message key and the
        // diagnostics are carried forward.
        if (CollectionUtils.isEmpty(metrics)) {
            LogCheckDto logCheckDto = new LogCheckDto();
            logCheckDto.buildParams("BuildMetricDataSourceExecutor",
                    "U.SCRUMBI.901.0110",
                    input.toJSONString(),
                    "用户已订购应用下无任何指标，可能是租户【" + context.getString("tenantId") + "】和应用版本不相同或未配置应用权限",
                    "1.确认用户权限在权限管理界面是否正确。\n" +
                            "2.问题是在测试区，租户版本1.0需发版指标所在的应用，2.0需切版指标所在的应用。\n" +
                            "3.进入系统的发版或切版操作界面，执行操作。\n" +
                            "4.备份数据后发版或切版，完成后检查系统是否正常，否则联系平台技术支持人员。");
            logCheckDtos.add(logCheckDto);
            return Output.finish("success", false).keep("mix_standard_synonyms_before_filter", context.getOrDefault("mix_standard_synonyms_before_filter", new ArrayList<JSONObject>()))
                    .keep("mix_standard_synonyms_after_filter", context.getOrDefault("mix_standard_synonyms_after_filter", new ArrayList<JSONObject>()))
                    .keep("reply", "message.scrumbi.no.metric.error")
                    .keep("logCheckDtos", logCheckDtos);
        }

        // 拼接全部指标结果名称
        SseSendService sseSendService = SpringContextUtil.getBean(SseSendService.class);
        // Names are sent as a list's text form, e.g. "[Sales, Profit]".
        String names = metrics.stream().map(dataset -> dataset.getString("metricName"))
                .collect(Collectors.toList()).toString();
        names = metrics.stream().map(dataset -> dataset.getString("metricName"))
                .collect(Collectors.toList()).toString();
        sseSendService.asyncSendAQDetailAndSCTitle(question, names, question.isIfStream(), context);

        // 标准词过滤
        List<JSONObject> standardWords = (List<JSONObject>) context.getOrDefault("mix_standard_synonyms_after_filter", new ArrayList<JSONObject>());
        if (CollectionUtils.isNotEmpty(standardWords)) {
            // The full, undeduplicated list is copied under the metric-specific key before
            // filtering.
            context.put("metric_standard_synonyms_after_filter", standardWords);
            Set<String> seen = new HashSet<>();
            // The set keeps the first entry for each standard_name and compare_field pair, in
            // order. For example, (GMV,a), (GMV,a), (GMV,b) keeps the first and third.
            List<JSONObject> distinctMetricStandardWords = standardWords.stream().filter(json -> {
                String standardName = json.getString("standard_name");
                String compareField = json.getString("compare_field");
                return seen.add(standardName + compareField);
            }).collect(Collectors.toList());
            // Written to the context before the retrieval call, which receives the whole context.
            context.put("distinctMetricStandardWords", distinctMetricStandardWords);

            // 根据标准词获取全部指标
            metrics = Optional.ofNullable(Retrieve.METRIC_V2.retrieve(context)).map(
                            temps -> temps.getJSONObject("hits").getJSONArray("hits").stream()
                                    .map(eo -> ((JSONObject) eo).getJSONObject("_source"))
                                    .collect(Collectors.toList()))
                    .orElse(Lists.newArrayList());

            List<JSONObject> distinctMetricStandardWords4Gpt = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(metrics) && CollectionUtils.isNotEmpty(distinctMetricStandardWords)) {
                // 使用嵌套循环比较两个List中的JSONObject对象
                for (JSONObject json1 : metrics) {
                    for (JSONObject json2 : distinctMetricStandardWords) {
                        // 比较"metricName"和"standard_name"字段，以及"applicationCodes"和"applicationCode"字段
                        if (json1.getString("metricName").equals(json2.getString("standard_name")) &&
                                ((List<String>) json2.get("applicationCodes")).contains(json1.getString("applicationCode"))) {
                            distinctMetricStandardWords4Gpt.add(json2);
                        }
                    }
                }
            }
            // distinct compares JSONObjects by content, removing the repeats the nested loop can
            // add.
            context.put("distinctMetricStandardWords4Gpt", distinctMetricStandardWords4Gpt.stream().distinct().collect(Collectors.toList()));
        }

        // Sets the ONE_METRIC flag whatever the count. billingGoodsId comes from the first metric,
        // or is "" when the list is empty.
        return output.keep("final_metric", metrics).keep(MetricSearchResultEnum.ONE_METRIC.getKey(), MetricSearchResultEnum.ONE_METRIC.getValue())
                .keep("metric_size", Objects.nonNull(metrics) ? metrics.size() : 0)
                .keep("billingGoodsId", CollectionUtils.isNotEmpty(metrics) ? metrics.get(0).getString("billingGoodsId") : "")
                .keep("sentences_param_4_schemas_check",
                        StringUtil.buildSentencesParam4Metric(metrics, context.getObject("question", Question.class).getLocale()));
    }
}
