/*
 * Turns an LLM answer into the final metric list when metric search found no direct match.
 * doProcess acts only when the context's NO_METRIC key holds the NO_METRIC value.
 * getNoMetricOutput then reads the LLM's selected application index and matched metric names, and
 * resolves the index through parseAppIndex against the "no_metric_apps" list. It keeps only those
 * metrics in that application's group of "all_metric_list" whose metricName was matched. Each
 * failure adds a LogCheckDto to the shared "logCheckDtos" list and returns a reply key with
 * suggestion sentences built from similar metrics; success streams the metric names and stores
 * "final_metric".
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.enums.MetricSearchResultEnum;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.common.util.StringUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.reasoning.sse.SseSendService;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GPTMetricIntegrationExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(GPTMetricIntegrationExecutor.class);

    /**
     * The trigger is an exact key match, so the key's spelling must be kept as it stands.
     */
    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_metric");
    }

    @Override
    public Output doProcess(JSONObject context) {
        // Used as the result whenever the no-metric case does not apply; nothing is kept in it
        // here.
        Output output = Output.through();
        String noMetricGptName = "Metric_with_app";
        String oneMoreMetricGptName = "Metric_without_app";
        JSONObject noMetricGptResult = context.getJSONObject(noMetricGptName);
        context.getJSONObject(oneMoreMetricGptName);
        // The comparison is on strings, so the value must equal the enum's value exactly; a
        // missing key gives null and leaves the default output.
        if (MetricSearchResultEnum.NO_METRIC.getValue().equals(context.getString(MetricSearchResultEnum.NO_METRIC.getKey()))) {
                output = getNoMetricOutput(context, noMetricGptResult);
        }
        return output;
    }

    private Output getNoMetricOutput(JSONObject context, JSONObject noMetricGptResult) {
        // Reuses the log list already in the context so that earlier entries are kept; a new
        // thread-safe list is created only when none exists yet.
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
        LogCheckDto logCheckDto = new LogCheckDto();
        // Prefers the rewritten final question; a null or empty value falls back to the raw
        // message.
        String originFinallyQuestion = context.getObject("question", Question.class).getOriginFinallyQuestion();
        if (StringUtils.isEmpty(originFinallyQuestion)) {
            originFinallyQuestion = context.getObject("question", Question.class).getMessage();
        }
        // Stored before the retrieval below, which receives the same context.
        context.put("origin_finally_question", originFinallyQuestion);
        // Flattens a search-style response, hits.hits[*]._source, into plain metric objects; a
        // null retrieval gives an empty list. This list feeds only the suggestion sentences of the
        // failure replies and is not narrowed by the LLM answer.
        List<JSONObject> metricList = (List<JSONObject>) Optional.ofNullable(Retrieve.METRIC_ALIKE.retrieve(context)).map(temps -> (List) temps.getJSONObject("hits").getJSONArray("hits").stream().map(temp -> ((JSONObject) temp).getJSONObject("_source")).collect(Collectors.toList())).orElse(Lists.newArrayList());
        String locale = context.getObject("question", Question.class).getLocale();
        // With no LLM answer at all, the code asks for suggestion sentences, adds no log entry and
        // keeps no logCheckDtos.
        if (Objects.isNull(noMetricGptResult)) {
            return Output.through("success",false).keep("need_sentences_4_without_metric", true).keep("sentences_param_4_without_metric", StringUtil.buildSentencesParamNoneMetric(metricList, locale)).keep("reply", "message.scrumbi.no.metric.4.sentence");
        }
        else {
            List<String> apps = (List<String>) context.get("no_metric_apps");

            Map<String, List<JSONObject>> groupedMetrics = (HashMap<String, List<JSONObject>>) context.get("all_metric_list");
            // Needs both a valid selected application index and a non-empty matched list; otherwise
            // control falls through to the failure log at the end.
            if (!StringUtils.isEmpty(noMetricGptResult.getString("selected_application_index")) && !CollectionUtils.isEmpty(noMetricGptResult.getJSONArray("matched_metrics"))
                    && parseAppIndex(noMetricGptResult.getString("selected_application_index"), apps) >= 0) {
                String appIndex = noMetricGptResult.getString("selected_application_index");
                // Collects metric_name from each matched entry; an entry without that field adds
                // null, which matches no metric below.
                List<String> metricNames = (List<String>) noMetricGptResult.getJSONArray("matched_metrics").stream().map(j -> ((JSONObject) j).getString("metric_name")).collect(Collectors.toList());
                // The LLM index is 1-based, so "1" selects apps.get(0). A non-numeric or
                // out-of-range index was sent to the failure log by the check above.
                String appCode = apps.get(parseAppIndex(appIndex, apps));
                // Keeps the group's order and filters by exact metricName. For example, apps
                // ["A","B"], index "2" and names ["Sales"] select group "B" and keep only its
                // metric named Sales. Names that exist in no group match nothing, which can leave
                // this list empty.
                List<JSONObject> metrics = groupedMetrics.get(appCode).stream().filter(metric -> metricNames.contains(metric.getString("metricName"))).collect(Collectors.toList());
                // The LLM named metrics, but none of them are in the chosen application's group.
                // This is logged with the same code as the fall-through failure below, but its
                // input is the empty filtered list.
                if (CollectionUtils.isEmpty(metrics)) {
                    logCheckDto.setCode("U.SCRUMBI.901.0111");
                    logCheckDto.setStep("GPTMetricIntegration");
                    logCheckDto.setInput(JSONObject.toJSONString(metrics));
                    logCheckDto.setResult("LLM未匹配到合适的指标，可能是因为\n" +
                            "1.句子中提到的指标未配置，\n" +
                            "2.配置了指标但描述不明确，\n" +
                            "3.配置了指标但未发版（切版）\n" +
                            "4.同义词配错");
                    logCheckDto.setSuggestion("1.打开指标和同义词的配置页面。\n" +
                            "2.确认所需指标是否已配置，指标信息是否完整或繁简体是否一致\n" +
                            "3.检查指标的同义词是否已设置，确保其准确性。\n" +
                            "4.执行发版或切版操作，若不解决，联系平台技术支持人员。");
                    logCheckDtos.add(logCheckDto);
                    return Output.through("success",false).keep("reply", "message.scrumbi.no.metric.4.sentence").keep("need_sentences_4_without_metric", true).keep("sentences_param_4_without_metric", StringUtil.buildSentencesParamNoneMetric(metricList, locale)).keep("logCheckDtos",logCheckDtos);
                }
                // Permission filtering runs only when the switch read from the context is on;
                // otherwise every matched metric passes.
                if (ConvertorJsonCommonMethod.queryMetricSwitch(context)) {
                    // 权限过滤
                    metrics = ConvertorJsonCommonMethod.filterMetricPermission(context, metrics);
                    if (CollectionUtils.isEmpty(metrics)) {
                        // The message lists noPermissionMetrics from the context as a set; when
                        // that key is absent, the default empty set prints as [].
                        logCheckDto.buildParams("GPTMetricIntegration",
                                "U.SCRUMBI.901.0109",
                                JSONObject.toJSONString(metrics),
                                "识别到用户无此指标" + context.getOrDefault("noPermissionMetrics", new HashSet<>()).toString() + "权限",
                                "1.登录鼎捷云的权限管理部分，选择相应用户和应用。\n" +
                                        "2.查找相关指标，查看其权限设置。\n" +
                                        "3.确保用户或用户组有相应的指标访问权限。\n" +
                                        "4.若权限缺失，添加权限，重新测试指标访问，若问题存在，联系平台技术支持人员。");
                        logCheckDtos.add(logCheckDto);
                        // Unlike the other failures, this one returns finish rather than through,
                        // and sets no_metric_permission_flag to 1 beside the permission reply key.
                        return Output.finish("success",false).keep("reply", "message.scrumbi.no.metric.permission").keep("no_metric_permission_flag", 1).keep("logCheckDtos", logCheckDtos);
                    }
                }
                Question question = context.getObject("question", Question.class);
                SseSendService sseSendService = SpringContextUtil.getBean(SseSendService.class);
                // List.toString gives a bracketed, comma-separated string such as [Sales, Cost]
                // for the stream message.
                String names = metrics.stream().map(metric -> metric.getString("metricName")).collect(Collectors.toList()).toString();
                sseSendService.asyncSendAQDetailAndSCTitle(question, names, question.isIfStream(), context);
                // metrics is non-empty here because both empty cases returned earlier, so
                // metric_size equals its size and get(0) always exists for billingGoodsId.
                // no_metric_use_gpt_flag = 1 is read by IntentPromptWrapperExecutor, where it
                // switches the error code and text.
                return Output.through(MetricSearchResultEnum.NO_METRIC.getKey(),MetricSearchResultEnum.NO_METRIC.getValue()).keep("final_metric", metrics).keep("metric_size", CollectionUtils.isEmpty(metrics) ? 0 : metrics.size()).keep("billingGoodsId", metrics.get(0).getString("billingGoodsId")).keep("sentences_param_4_schemas_check", StringUtil.buildSentencesParam4Metric(metrics, locale)).keep("no_metric_use_gpt_flag", 1);
            }
        }
        // Reached when the answer lacks a valid app index or matched metrics. The whole answer is
        // logged as input.
        logCheckDto.setCode("U.SCRUMBI.901.0111");
        logCheckDto.setStep("GPTMetricIntegration");
        logCheckDto.setInput(JSONObject.toJSONString(noMetricGptResult));
        logCheckDto.setResult("LLM未匹配到合适的指标，可能是因为\n" +
                "1.句子中提到的指标未配置，\n" +
                "2.配置了指标但描述不明确，\n" +
                "3.配置了指标但未发版（切版）\n" +
                "4.同义词配错");
        logCheckDto.setSuggestion("1.打开指标和同义词的配置页面。\n" +
                "2.确认所需指标是否已配置，指标信息是否完整。\n" +
                "3.检查指标的同义词是否已设置，确保其准确性。\n" +
                "4.执行发版或切版操作，若不解决，联系平台技术支持人员。");
        logCheckDtos.add(logCheckDto);
        // Uses the same reply key and suggestion sentences as the empty-match branch, so both
        // failures look alike to the user.
        return Output.through("success",false).keep("reply", "message.scrumbi.no.metric.4.sentence").keep("need_sentences_4_without_metric", true).keep("sentences_param_4_without_metric", StringUtil.buildSentencesParamNoneMetric(metricList, locale)).keep("logCheckDtos",logCheckDtos);
    }

    /**
     * Converts the LLM's 1-based index into a list position and returns -1 for anything unusable.
     * With two apps, "1" gives 0 and "2" gives 1, while "0", "3" and "abc" all give -1. The caller
     * tests for a non-negative result before indexing.
     */
    private static int parseAppIndex(String appIndex, List<String> apps) {
        try {
            int index = Integer.parseInt(appIndex);
            return index >= 1 && index <= apps.size() ? index - 1 : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
