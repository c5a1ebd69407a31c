/*
 * Works out which metric records a chat question refers to by querying the metric retrieval
 * indexes, and turns the outcome into a pipeline Output. doProcess first calls
 * matchestMetricsSearch. Before each Retrieve call, that method writes app-code conditions,
 * simplified and traditional Chinese forms and a unified standard name into the shared context. If
 * it throws, the error is logged and treated as no result. With no match, a full metric search
 * runs, and buildMetricParams formats its hits, grouped by application, into prompt text.
 * Otherwise the hits are permission-filtered, then several applications are offered for choice or
 * one application's metrics pass on.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.enums.MetricSearchResultEnum;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.service.TranslateService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Holds no mutable fields, so every request's data travels only through the context object and the
 * returned Output.
 */
@Component
public class SearchMetricRollBackExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(SearchMetricRollBackExecutor.class);

    /**
     * Several strings are joined with this marker so that one translation call handles them all,
     * and the results are split back by position. A value that itself contains the marker would
     * split into extra pieces.
     */
    public static final String SPLITE = "&&&&";

    @Override
    public Output doProcess(JSONObject context) {
        // Stays null when the search throws; the isEmpty check below treats null the same as an
        // empty list.
        List<JSONObject> metrics = null;
        try {
            metrics = matchestMetricsSearch(context);
        }catch (Exception e){
            log.error("指标搜索失败", e);
        }
        //当前指标是空时，走兜底逻辑（指标全搜）
        if (CollectionUtils.isEmpty(metrics)) {
            log.info("搜指标没搜到");
            // Drops the not_query_all flag that matchestMetricsSearch puts into the context before
            // its name-based searches, so this retrieval runs without it.
            context.remove("not_query_all");
            // Each search hit's _source object becomes one metric record; a null response gives an
            // empty list rather than null.
            metrics = Optional.ofNullable(Retrieve.METRIC.retrieve(context))
                    .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream()
                            .map(jo -> ((JSONObject) jo).getJSONObject("_source"))
                            .collect(Collectors.toList()))
                    .orElse(Lists.newArrayList());
            if (CollectionUtils.isEmpty(metrics)) {
                // Not even the full search found a metric, so a finishing Output carries the
                // no-metric reply key with a false success value.
                return Output.finish("success", false)
                        .keep("reply", "message.scrumbi.no.metric.error");
            }
            //没有匹配到指标时，在提示里返回各应用的指标
            Map<String, List<JSONObject>> groupedMetrics = metrics.stream()
                    .collect(Collectors.groupingBy(metric -> metric.getString("applicationCode")));
            List<List<String>> gptParam = new ArrayList<>();
            List<String> apps = new ArrayList<>();
            // apps is filled in the same entry order that buildMetricParams later walks over the
            // unchanged map, so the n-th code in no_metric_apps matches the block labelled 应用n.
            groupedMetrics.entrySet().forEach(g -> {
                List<String> metricNames = new ArrayList<>();
                List<JSONObject> value = g.getValue();
                value.forEach(v -> metricNames.add(v.getString("metricName")));
                gptParam.add(metricNames);
                apps.add(g.getKey());
            });

            // Passes on the NO_METRIC marker together with the grouped metrics, the prompt text
            // listing each application's metric names and the application codes.
            return Output.through(MetricSearchResultEnum.NO_METRIC.getKey(), MetricSearchResultEnum.NO_METRIC.getValue())
                    .keep("all_metric_list", groupedMetrics)
                    .keep("no_metric_gpt_param", buildMetricParams(groupedMetrics))
                    .keep("no_metric_apps", apps);
        }

        //处理过滤指标权限
        if (Objects.nonNull(metrics)) {
            // Runs only after a non-empty search. If filtering leaves nothing, the reply is the
            // permission message plus flag 1 rather than the no-metric message, so callers can
            // tell the two cases apart.
            metrics = ConvertorJsonCommonMethod.filterMetricPermission(context, metrics);
            if (CollectionUtils.isEmpty(metrics)) {
                return Output.finish("success", false)
                        .keep("reply", "message.scrumbi.no.metric.permission")
                        .keep("no_metric_permission_flag", 1);
            }
        }
        //按应用分组
        Map<String, List<JSONObject>> groupedMetrics = Objects.isNull(metrics) ? Maps.newHashMap()
                : metrics.stream()
                .collect(Collectors.groupingBy(metric -> metric.getString("applicationCode")));
        //多应用和对应的指标info
        if (groupedMetrics.size() > 1) {
            // Two or more application codes mean the user must choose. Each application gets one
            // entry whose code and name come from its first metric, since every metric in a group
            // shares that code.
            List<JSONObject> metricsAppInfos = new ArrayList<>();
            groupedMetrics.entrySet().forEach(g -> {
                JSONObject groupedMetric = g.getValue().get(0);
                JSONObject metricsAppInfo = new JSONObject();
                metricsAppInfo.put("applicationCode", groupedMetric.getString("applicationCode"));
                metricsAppInfo.put("applicationName", groupedMetric.getString("applicationName"));
                metricsAppInfos.add(metricsAppInfo);
            });
            log.info("搜指标真走到多应用了：{}", JSONObject.toJSONString(metrics));
            // metric_size counts the metrics of all applications together, not of one.
            return Output.finish("reply", "message.scrumbi.more.app")
                    .keep(MetricSearchResultEnum.MORE_APP_MORE_METRIC.getKey(), MetricSearchResultEnum.MORE_APP_MORE_METRIC.getValue())
                    .keep("more_app_list", metricsAppInfos)
                    .keep("metric_size", Objects.nonNull(metrics) ? metrics.size() : 0);
        }
        // Exactly one application remains, and all its metrics pass on. metrics is non-null and
        // non-empty here because both early returns above cover the other cases, so get(0) is
        // safe; billingGoodsId comes from the first metric only.
        return Output.through("final_metric", metrics)
                .keep(MetricSearchResultEnum.ONE_METRIC.getKey(), MetricSearchResultEnum.ONE_METRIC.getValue())
                .keep("metric_size", Objects.nonNull(metrics) ? metrics.size() : 0)
                .keep("billingGoodsId", Objects.nonNull(metrics) ? metrics.get(0).getString("billingGoodsId") : "");
    }

    /**
     * PROD排序：应对同一个应用下有多个同名指标，并且存在不同PROD的情况。
     * 比如有4个指标，毛利额、利润、毛利额、利润，prod_1,prod_1,common,common，
     * 将会取prod_1下的毛利额、利润，而不会取common下的指标；只有common时取第一个。
     */
    private List<JSONObject> productPriority(List<JSONObject> metrics) {
        Map<String, List<JSONObject>> tempGroupedMetrics = metrics.stream()
                .collect(Collectors.groupingBy(metric -> metric.getString("applicationCode")));
        List<JSONObject> res = new ArrayList<>();
        tempGroupedMetrics.values().forEach(tempGroupedMetric -> {
            Map<String, List<JSONObject>> groupedByMetricName = tempGroupedMetric.stream()
                    .collect(Collectors.groupingBy(metric -> metric.getString("metricName")));
            List<JSONObject> result = groupedByMetricName.values().stream()
                    .map(group -> {
                        // A metric whose prod is null also counts as non-common. If several
                        // non-common entries share a name, findAny does not fix which one is kept.
                        JSONObject nonCommon = group.stream()
                                .filter(metric -> !"common".equals(metric.getString("prod")))
                                .findAny()
                                .orElse(null);

                        return nonCommon != null ? nonCommon : group.get(0);
                    })
                    .collect(Collectors.toList());
            res.addAll(result);
        });

        return res;
    }

    /**
     * Has two paths. With explicit metric ids, the ids alone drive the retrieval. Otherwise the
     * question, standard name and synonyms are translated, and a first retrieval supplies
     * candidate metric names. These become standard-word entries, longest-match selection gives
     * one unified name, and a search by that name follows, with a retrieval on the original
     * question as fallback. The result is null when no standard name can be formed.
     */
    private List<JSONObject> matchestMetricsSearch(JSONObject context) {
        String applicationCode = context.getObject("question", Question.class).getAppCode();
        List<String> metricIds = context.getObject("question", Question.class).getMetricIdList();
        List<JSONObject> metrics = null;
        // The question's own app code wins; otherwise the context's applicationCodes list is used,
        // or an empty list if that is absent.
        if (StringUtils.isNotEmpty(applicationCode)) {
            context.put("appCodesCondition", Arrays.asList(applicationCode));
        } else {
            List<String> applicationCodes = Objects.isNull(context.getObject("applicationCodes", List.class)) ?
                    new ArrayList<>() : (List<String>) context.getObject("applicationCodes", List.class);
            context.put("appCodesCondition", applicationCodes);
        }
        // An id search skips all name matching and returns before not_query_all is set.
        if (CollectionUtils.isNotEmpty(metricIds)) {
            context.put("metricIds", metricIds);
            metrics = Optional.ofNullable(Retrieve.METRIC.retrieve(context))
                    .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream()
                            .map(jo -> ((JSONObject) jo).getJSONObject("_source"))
                            .collect(Collectors.toList()))
                    .orElse(Lists.newArrayList());
            return metrics;
        }
        // doProcess removes this flag again before its full-search fallback.
        context.put("not_query_all", "1");
        String metric_standard_name = context.getString("metric_standard_name");
        Map<String, JSONObject> metricsAndSynonyms = (Map<String, JSONObject>) context.getOrDefault("metricsAndSynonyms", new HashMap<>());
        // The explain: prefix is stripped so that it takes no part in translation or matching.
        String question = context.getObject("question", Question.class).getMessage().replace("explain:", "");
        String queryQuestion = question;
        String matchVal = null;

        // For example, question q, standard name n and synonyms s1 and s2 build the key
        // q&&&&n&&&&s1&&&&s2, so translate can map each piece back by position.
        StringBuilder key = new StringBuilder(queryQuestion);
        if (StringUtils.isNotEmpty(metric_standard_name)) {
            key.append(SPLITE).append(metric_standard_name);
        }
        if (!Objects.isNull(metricsAndSynonyms)) {
            metricsAndSynonyms.entrySet().forEach(t -> {
                JSONObject value = t.getValue();
                JSONArray synonyms1 = CollectionUtils.isEmpty(value.getJSONArray("synonyms")) ? new JSONArray() : value.getJSONArray("synonyms");
                synonyms1.forEach(s -> key.append(SPLITE).append(s));
            });
        }
        //原句、标准名及同义词统一做简繁转换
        Map<String, JSONObject> cnAndTwMap = translate(key.toString());
        if (StringUtils.isEmpty(matchVal)) {
            // 当前question不存在标准名称inquestion，用synonyms和原句在数据库筛出相关metricName，和question匹配
            List<JSONObject> metricsSearchedKey = null;
            List<JSONObject> accurateStandardWords = new ArrayList<>();
            // The question was the first piece of the key, so its simplified and traditional forms
            // are available for the candidate search.
            context.put("simplified_use_question", cnAndTwMap.get(queryQuestion).getString("cn"));
            context.put("traditional_use_question", cnAndTwMap.get(queryQuestion).getString("tw"));
            if (StringUtils.isNotEmpty(metric_standard_name)) {
                context.put("simplified_metric_standard_name", cnAndTwMap.get(metric_standard_name).getString("cn"));
                context.put("traditional_metric_standard_name", cnAndTwMap.get(metric_standard_name).getString("tw"));
            }
            // The candidate search uses the question forms and, when present, the standard-name
            // forms just written.
            metricsSearchedKey = Optional.ofNullable(Retrieve.METRIC.retrieve(context))
                    .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream()
                            .map(jo -> ((JSONObject) jo).getJSONObject("_source"))
                            .collect(Collectors.toList()))
                    .orElse(Lists.newArrayList());
            log.info("metricsSearchedKey:{}", metricsSearchedKey);
            if (CollectionUtils.isNotEmpty(metricsSearchedKey)) {
                // The distinct candidate names are translated in a second call and merged into
                // cnAndTwMap, so names in either script resolve below.
                List<String> metricNames = metricsSearchedKey.stream().map(t -> t.getString("metricName")).distinct().collect(Collectors.toList());
                Map<String, JSONObject> map = translate(String.join(SPLITE, metricNames));
                map.entrySet().forEach(m -> cnAndTwMap.put(m.getKey(), m.getValue()));
                metricNames.forEach(t -> {
                    // Dictionary entries are looked up under both the simplified and the
                    // traditional form, and both are kept when both exist. A name found under
                    // neither becomes a bare entry whose standard_name is the name itself.
                    JSONObject simplifiedMetricsAndSynonyms = metricsAndSynonyms.get(cnAndTwMap.get(t).getString("cn"));
                    JSONObject traditionalmetricsAndSynonyms = metricsAndSynonyms.get(cnAndTwMap.get(t).getString("tw"));
                    if (!Objects.isNull(simplifiedMetricsAndSynonyms)) {
                        accurateStandardWords.add(simplifiedMetricsAndSynonyms);
                    }
                    if (!Objects.isNull(traditionalmetricsAndSynonyms)) {
                        accurateStandardWords.add(traditionalmetricsAndSynonyms);
                    }
                    if (Objects.isNull(simplifiedMetricsAndSynonyms) && Objects.isNull(traditionalmetricsAndSynonyms)) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("standard_name", t);
                        accurateStandardWords.add(jsonObject);
                    }
                });
            }
            log.info("accurateStandardWords:{}", accurateStandardWords);
            // Entries taken from metricsAndSynonyms are changed in place, so the context's map
            // also ends up holding simplified names and deduplicated synonyms.
            for (JSONObject d : accurateStandardWords) {
                d.put("standard_name", cnAndTwMap.get(d.getString("standard_name")).getString("cn"));
                JSONArray synonyms = CollectionUtils.isEmpty(d.getJSONArray("synonyms")) ? new JSONArray() : d.getJSONArray("synonyms");
                List<String> distinctSynonyms = new ArrayList<>();
                for (int i = 0; i < synonyms.size(); i++) {
                    String traditionalString = synonyms.getString(i);
                    String simplifiedString = cnAndTwMap.get(traditionalString).getString("cn");
                    // i always equals the list's current size, so this call appends.
                    distinctSynonyms.add(i, simplifiedString);
                }
                d.put("synonyms", new JSONArray(distinctSynonyms.stream().distinct().collect(Collectors.toList())));
            }
            // The simplified question is what the standard words are checked against; the returned
            // list alone decides the unified name below.
            List<JSONObject> standardWords = DataProcessAfterSearchExecutor.filterLongestStandardWords(accurateStandardWords, cnAndTwMap.get(queryQuestion).getString("cn"), "standard_name");
            //处理成统一的一个标准名
            metric_standard_name = standardWords.stream()
                    .map(source -> source.getString("standard_name"))
                    .collect(Collectors.joining(" "));
            // For example, words A and B join to "A B". The simplified and traditional strings
            // follow the same order, and an empty list gives "".
            String simplified_metric_standard_name = standardWords.stream()
                    .map(source -> cnAndTwMap.get(source.getString("standard_name")).getOrDefault("cn", "").toString())
                    .collect(Collectors.joining(" "));
            String traditional_metric_standard_name = standardWords.stream()
                    .map(source -> cnAndTwMap.get(source.getString("standard_name")).getOrDefault("tw", "").toString())
                    .collect(Collectors.joining(" "));
            //兜底取长度最大的标准名
            if (CollectionUtils.isEmpty(standardWords) && CollectionUtils.isNotEmpty(accurateStandardWords)) {
                // Stream.max yields a value here because accurateStandardWords is non-empty, so
                // get() is safe; the longest name is taken as the fallback.
                metric_standard_name = accurateStandardWords.stream().map(json -> json.getString("standard_name"))
                        .max((name1, name2) -> Integer.compare(name1.length(), name2.length())).get();
                // With no standard words the joined forms are "", so the simplified form takes the
                // already simplified name and the traditional form its traditional counterpart.
                if (StringUtils.isEmpty(simplified_metric_standard_name)) {
                    simplified_metric_standard_name = metric_standard_name;
                    traditional_metric_standard_name = cnAndTwMap.get(metric_standard_name).getOrDefault("tw", metric_standard_name).toString();
                }
            }
            // An empty name means no candidate was found, so metrics stays null and doProcess
            // treats that as an empty result.
            if (StringUtils.isNotEmpty(metric_standard_name)) {
                context.put("simplified_metric_standard_name", simplified_metric_standard_name);
                context.put("traditional_metric_standard_name", traditional_metric_standard_name);
                // Searches by the unified standard name, in both its simplified and traditional
                // forms.
                metrics = Optional.ofNullable(Retrieve.METRIC_NOQUESTION.retrieve(context))
                        .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream()
                                .map(jo -> ((JSONObject) jo).getJSONObject("_source"))
                                .collect(Collectors.toList()))
                        .orElse(Lists.newArrayList());
                // The unified name is written back into the context whether or not the search
                // found anything.
                context.put("metric_standard_name", metric_standard_name);
                //查询指标为空，走兜底逻辑，根据原句跟应用id查询指标
                if (CollectionUtils.isEmpty(metrics)) {
                    log.info("查询指标为空，走兜底逻辑组装原句查询");
                    // The fallback builds a new param object instead of reusing the context. The
                    // appCodesCondition and name fields set above are therefore not sent; only the
                    // raw applicationCodes, the version and the question text are. The original
                    // final question is used when present, else the stripped message.
                    String originFinallyQuestion = context.getObject("question", Question.class).getOriginFinallyQuestion();
                    JSONObject param = new JSONObject();
                    param.put("applicationCodes", context.get("applicationCodes"));
                    param.put("version", context.get("version"));
                    param.put("orginal_question", StringUtils.isEmpty(originFinallyQuestion) ? question : originFinallyQuestion);
                    param.put("not_query_all", "1");
                    metrics = Optional.ofNullable(Retrieve.METRIC.retrieve(param))
                            .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream()
                                    .map(jo -> ((JSONObject) jo).getJSONObject("_source"))
                                    .collect(Collectors.toList()))
                            .orElse(Lists.newArrayList());
                }
            }
        } else {
            metric_standard_name = matchVal;
            if (StringUtils.isNotEmpty(metric_standard_name)) {
                context.put("simplified_metric_standard_name", cnAndTwMap.get(metric_standard_name).getString("cn"));
                context.put("traditional_metric_standard_name", cnAndTwMap.get(metric_standard_name).getString("tw"));
                metrics = Optional.ofNullable(Retrieve.METRIC_NOQUESTION.retrieve(context))
                        .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream()
                                .map(jo -> ((JSONObject) jo).getJSONObject("_source"))
                                .collect(Collectors.toList()))
                        .orElse(Lists.newArrayList());
                context.put("metric_standard_name", metric_standard_name);
            }
        }
        // May be null, as described for the standard-name step above.
        return metrics;
    }

    /**
     * One service call converts the joined key. Its zh_CN and zh_TW results are split on SPLITE
     * and paired with the original pieces by position, so the three arrays must have matching
     * lengths. Each original, simplified and traditional string maps to the same cn/tw pair,
     * letting callers look up with any form. For example, piece x converting to x1 and x2 gives x,
     * x1 and x2 the pair {cn:x1, tw:x2}. A repeated string keeps the pair of its last occurrence.
     */
    private Map<String, JSONObject> translate(String key) {
        TranslateService bean = SpringContextUtil.getBean(TranslateService.class);
        JSONObject cnAndTw = bean.cnAndTw(key);
        String[] cn = cnAndTw.getString("zh_CN").split(SPLITE);
        String[] tw = cnAndTw.getString("zh_TW").split(SPLITE);
        String[] orginal = key.split(SPLITE);
        Map<String, JSONObject> cnAndTwMap = new HashMap<>();
        log.info("cn长度为：{},tw长度为：{},orginal长度为：{}", cn.length, tw.length, orginal.length);
        for (int i = 0; i < cn.length; i++) {
            String cnString = cn[i];
            String twString = tw[i];
            JSONObject orginalJsonObject = new JSONObject();
            orginalJsonObject.put("cn", cnString);
            orginalJsonObject.put("tw", twString);
            cnAndTwMap.put(orginal[i], orginalJsonObject);
            JSONObject cnStringJsonObject = new JSONObject();
            cnStringJsonObject.put("cn", cnString);
            cnStringJsonObject.put("tw", twString);
            cnAndTwMap.put(cnString, cnStringJsonObject);
            JSONObject twStringJsonObject = new JSONObject();
            twStringJsonObject.put("cn", cnString);
            twStringJsonObject.put("tw", twString);
            cnAndTwMap.put(twString, twStringJsonObject);
        }
        return cnAndTwMap;
    }

    /**
     * Blocks are labelled 应用1, 应用2 and so on, in the map's iteration order, which doProcess also
     * uses for no_metric_apps.
     */
    public String buildMetricParams(Map<String, List<JSONObject>> groupedMetrics) {
        StringBuilder result = new StringBuilder();
        int count = 1;
        for (Map.Entry<String, List<JSONObject>> entry : groupedMetrics.entrySet()) {
            String appName = "应用" + count;
            List<JSONObject> metrics = entry.getValue();
            String s = appendMetricNames(appName, metrics);
            result.append(s);
            count++;
        }
        return result.toString();
    }

    private String appendMetricNames(String appName, List<JSONObject> metrics) {
        StringBuilder result = new StringBuilder();
        if (StringUtils.isNotEmpty(appName)) {
            result.append(appName).append(":\n");
        }
        // For example, metric M with description D gives "  - M\n  - : D\n"; without a description
        // it gives "  - M\n\n". The text "null" is skipped like an empty description.
        for (JSONObject metric : metrics) {
            String metricName = metric.getString("metricName");
            String description = metric.getString("description");
            result.append("  - ").append(metricName).append("\n");
            if (StringUtils.isNotEmpty(description) && !"null".equals(description)) {
                result.append("  - ").append(": ").append(description);
            }
            result.append("\n");
        }
        // The extra newline leaves a blank line between application blocks.
        result.append("\n");
        return result.toString();
    }

}
