/*
 * Builds the "guess you want to ask" suggestions from the "need_sentences_param_4_mix" map, which
 * holds "target" and "metric" lists. For each distinct target datasource that is not an activated
 * metric, it takes the first localized sentence from "locale_sentences". It then appends suggested
 * queries for uncertain metrics. It finishes with the sentences and success false.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildSentencesExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(BuildSentencesExecutor.class);

    @Override
    public Output doProcess(JSONObject context) {
        Map<String, List<JSONObject>> map = context.getObject("need_sentences_param_4_mix", HashMap.class);

        // Without the parameter map the step finishes with no sentences.
        if (Objects.isNull(map)) {
            log.info("猜你想问参数为空");
            return Output.finish();
        }

        List<JSONObject> targets = map.get("target");
        // A "metric" list must be present, since it is streamed straight away.
        List<JSONObject> metrics = map.get("metric");

        // Duplicate names collapse, e.g. [A, A, B] gives [A, B].
        List<String> metricNames = metrics.stream().map(t -> t.getString("metricName"))
                .distinct()
                .collect(Collectors.toList());

        List<String> sentences = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(targets)) {
            // Keeps the first target per datasourceName; the result follows hash-map value order,
            // not the input order.
            targets = targets.stream().collect(Collectors.collectingAndThen(Collectors.toMap(jsonObject -> jsonObject.getString("datasourceName"), jsonObject -> jsonObject, (existing, replacement) -> existing),
                    map1 -> map1.values().stream().collect(Collectors.toList())));

            for (JSONObject target : targets) {
                // With no active metrics every target contributes. Otherwise only targets whose
                // name is not an active metric do: with metrics [Sales] and targets Sales and
                // Cost, only Cost adds a sentence.
                if (CollectionUtils.isEmpty(metricNames)) {
                    // 激活指标数为0的时候直接添加一个可用的猜你想问
                    List<String> targetSentences = ((Map<String, List<String>>) context.getOrDefault("locale_sentences", new HashMap<String, List<String>>())).get(target.getString("datasourceId"));
                    if (CollectionUtils.isEmpty(targetSentences)) {
                        continue;
                    }
                    sentences.add(targetSentences.get(0));
                } else {
                    if (CollectionUtils.isNotEmpty(metricNames) && !metricNames.contains(target.getString("datasourceName"))) {
                        // 激活多个指标，从targets中抽取一个没激活的指标即可
                        List<String> targetSentences = ((Map<String, List<String>>) context.getOrDefault("locale_sentences", new HashMap<String, List<String>>())).get(target.getString("datasourceId"));
                        if (CollectionUtils.isEmpty(targetSentences)) {
                            continue;
                        }
                        sentences.add(targetSentences.get(0));
                    }
                }
            }
        }

        // Uncertain-metric queries are appended after the target sentences, and only when there
        // are metrics. A failure while reading them is logged and the sentences gathered so far
        // are kept.
        if (CollectionUtils.isNotEmpty(metrics)) {
            try {
                if (!Objects.isNull(context.getJSONObject("uncertain_metric_suggested_queries"))) {
                    JSONArray questions = context.getJSONObject("uncertain_metric_suggested_queries").getJSONArray("questions");
                    for (Object o : questions) {
                        String question;
                        question = ((JSONObject) o).getString("question");
                        // Entries with an empty question are dropped.
                        if (StringUtils.isNotEmpty(question))
                            sentences.add(question);
                    }
                }
            } catch (Exception e) {
                log.error("指标场景混合获取猜你想问异常：", e);
            }
        }

        return Output.finish("sentences", sentences).keep("success", false);
    }
}
