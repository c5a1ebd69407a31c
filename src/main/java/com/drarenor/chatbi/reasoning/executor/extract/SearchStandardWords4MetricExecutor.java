/*
 * Looks up standard-word synonym hits for the user's question and turns them into context entries
 * for later reasoning steps. doProcess first reads the synonym.old.switch property and, when it is
 * true, hands the whole call to SearchStandardWords4MetricRollBackExecutor. Otherwise it queries
 * tenant-level and app-level synonyms through StandardWordsService, merges the two arrays, groups
 * the hits by entity_type and lets the WordType constant for each group decide which keys go to
 * the Output. Each non-delegated path ends by appending a warning or success LogCheckDto to the
 * shared logCheckDtos list and keeping that list in the Output.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.StandardWordsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

public class SearchStandardWords4MetricExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(SearchStandardWords4MetricExecutor.class);
    /**
     * Two-argument format patterns that join a subject and a value with 是; the special form wraps
     * the first argument in 「」 brackets.
     */
    public static final String FILTER_APPEND_EX = "%s是%s";
    public static final String FILTER_APPEND_EX_SPECIAL = "「%s」是%s";

    @Override
    public Output doProcess(JSONObject context) {
        //当配置开启：抽取维度仍然老的按es检索维度的模式
        Environment environment = SpringContextUtil.getBean(Environment.class);
        // getProperty yields null when the property is absent, so the null check below treats a
        // missing setting the same as false.
        Boolean synonymOldSwitch = environment.getProperty("synonym.old.switch", Boolean.class);
        log.info("同义词是否走老es开关:{}", synonymOldSwitch);
        if (!Objects.isNull(synonymOldSwitch) && synonymOldSwitch) {
            // The rollback executor's Output is returned as it is, so no LogCheckDto is added on
            // this path.
            SearchStandardWords4MetricRollBackExecutor searchStandardWords4MetricRollBackExecutor = SpringContextUtil.getBean(SearchStandardWords4MetricRollBackExecutor.class);
            return searchStandardWords4MetricRollBackExecutor.doProcess(context);
        }
        // Reuses the list left in the context by earlier steps so their entries are kept; a new
        // CopyOnWriteArrayList is used only when none is present.
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
        // input is only a snapshot of the request, written into each LogCheckDto.
        JSONObject input = new JSONObject();
        input.put("tenantId", context.getString("tenantId"));
        input.put("applicationCodes", context.getJSONArray("applicationCodes"));
        input.put("version", context.getString("version"));
        Output output = Output.through();
        // Every occurrence of the "explain:" marker is removed from the message before it is used
        // as the search text.
        final String question = context.getObject("question", Question.class).getMessage().replace("explain:", "");
        StandardWordsService standardWordsService = SpringContextUtil.getBean(StandardWordsService.class);
        JSONArray matchWResult = null;
        JSONArray appMatchWResult = null;
        // Both searches share one try block, so a failure in the app search also discards a tenant
        // result already fetched.
        try {
            matchWResult = standardWordsService.synonymSearch4Tenant(question, context.getString("tenantId"));
            log.info("matchWResult:{}", matchWResult);
            appMatchWResult = standardWordsService.synonymSearch4App(question, context.getJSONArray("applicationCodes"), context.getString("version"));
            log.info("appMatchWResult:{}", appMatchWResult);
        } catch (Exception e) {
            LogCheckDto logCheckDto = new LogCheckDto();
            StringBuilder result = new StringBuilder();
            result.append("查询同义词失败，失败原因:").append("【").append(e.getMessage()).append("】");
            logCheckDto.buildParams("SearchStandardWords4Metric", LogUtils.WARING, input.toJSONString(), result.toString(), "1分钟重试无果后请联系系统管理员");
            logCheckDtos.add(logCheckDto);
            // Returning here keeps only logCheckDtos, so no word groups reach the output.
            return output.keep("logCheckDtos", logCheckDtos);
        }
        // volidateKey is true only when both result arrays are null or empty; a hit in either one
        // is enough to continue.
        if (volidateKey(matchWResult, appMatchWResult)) {
            LogCheckDto logCheckDto = new LogCheckDto();
            logCheckDto.buildParams("SearchStandardWords4Metric", LogUtils.WARING, input.toJSONString(), "根据问句未查询到任何同义词，可能因为多语言、错别字或没有发版导致已配置的同义词没有生效", "1.打开同义词配置界面，查找相关同义词。\n" +
                    "2.检查同义词的配置是否完整、准确。\n" +
                    "3.若无误，执行发版操作并确认发版完成。\n" +
                    "4.发版后测试，若有问题，联系平台技术支持人员。");
            logCheckDtos.add(logCheckDto);
            return output.keep("logCheckDtos", logCheckDtos);
        }
        JSONArray allMatchResult = getAllMatchResult(matchWResult, appMatchWResult);
        // Hits without entity_type fall into the ENTITY group, and WordType.of also sends any
        // unrecognised value there.
        final Map<WordType, List<JSONObject>> groupBy = allMatchResult.stream()
                .map(JSONObject.class::cast)
                .collect(Collectors.groupingBy(hit -> WordType.of(hit.getOrDefault("entity_type","entity").toString())));
        groupBy.entrySet().stream().map(entry -> {
                    final List<JSONObject> tenantAndAppStandardWords = entry.getValue();

                    // A hit counts as tenant-level when tenant_id is non-empty and as app-level
                    // when assistant_id is non-empty; a hit with neither is dropped, and one with
                    // both lands in both lists.
                    final List<JSONObject> tenantStandardWords = tenantAndAppStandardWords.stream().filter(word -> StringUtils.isNotEmpty(word.getString("tenant_id"))).collect(Collectors.toList());
                    final List<JSONObject> appStandardWords = tenantAndAppStandardWords.stream().filter(word -> StringUtils.isNotEmpty(word.getString("assistant_id"))).collect(Collectors.toList());
                    List<JSONObject> appStandardWordsAfterFiltering = new ArrayList<>();
                    // Union of the highlight_words of every tenant hit in this group, used to drop
                    // app hits that only repeat tenant matches.
                    List<String> allTenantMatchWords = new ArrayList<>();
                    // 过滤出应用字段对应值在租户数据中没有的数据
                    if (CollectionUtils.isNotEmpty(tenantStandardWords)) {
                        for (JSONObject tenantStandardWord : tenantStandardWords) {
                            final List<String> matchWords = (List<String>) tenantStandardWord.getOrDefault("highlight_words", new ArrayList<>());
                            allTenantMatchWords.addAll(matchWords);
                        }
                    }
                    // Example: tenant highlight_words ["销售额"] and an app hit with match_words
                    // ["销售额","毛利"] leave that hit with match_words ["毛利"]; an app hit whose
                    // match_words are only ["销售额"], or empty, is dropped. Surviving app hits are
                    // changed in place.
                    if (CollectionUtils.isNotEmpty(appStandardWords) && CollectionUtils.isNotEmpty(allTenantMatchWords)) {
                        for (JSONObject appStandardWord : appStandardWords) {
                            final List<String> matchWords = (List<String>) appStandardWord.getOrDefault("match_words", new ArrayList<>());
                            if (CollectionUtils.isNotEmpty(matchWords)){
                                final List<String> matchestWords = matchWords.stream().filter(lw -> !allTenantMatchWords.contains(lw)).collect(Collectors.toList());
                                if (CollectionUtils.isNotEmpty(matchestWords)) {
                                    appStandardWord.put("match_words", matchWords.stream().filter(lw -> !allTenantMatchWords.contains(lw)).collect(Collectors.toList()));
                                    appStandardWordsAfterFiltering.add(appStandardWord);
                                }
                            }
                        }
                    } else if (CollectionUtils.isNotEmpty(appStandardWords) && CollectionUtils.isEmpty(allTenantMatchWords)) {
                        appStandardWordsAfterFiltering = appStandardWords;
                    }



                    // Tenant hits come first, followed by the surviving app hits.
                    List<JSONObject> mergeStandardWords = new ArrayList<>();

                    if (CollectionUtils.isNotEmpty(tenantStandardWords)) {
                        mergeStandardWords.addAll(tenantStandardWords);
                    }
                    if (CollectionUtils.isNotEmpty(appStandardWordsAfterFiltering)) {
                        mergeStandardWords.addAll(appStandardWordsAfterFiltering);
                    }

                    // Each group yields one JSONObject that is passed to output.keep; the three
                    // WordType constants write different keys, so groups do not overwrite each
                    // other.
                    return entry.getKey().pickKeepData(question, mergeStandardWords, context);})
                .forEach(output::keep);

        LogCheckDto logCheckDto = new LogCheckDto();
        // The success entry records whatever standardSynonymsWords the context already held, or an
        // empty object; it is read from context, not from the Output built above.
        Object result = context.getOrDefault("standardSynonymsWords", new Object());
        logCheckDto.buildParams("SearchStandardWords4Metric", LogUtils.SUCCESS, input.toJSONString(), JSONObject.toJSONString(result), "");
        logCheckDtos.add(logCheckDto);

        return output.keep("logCheckDtos", logCheckDtos);
    }

    /**
     * Returns every word whose length equals the greatest length, in input order;
     * ["ab","abc","xyz"] gives ["abc","xyz"], and null or empty input gives an empty list.
     */
    public static List<String> findLongestWords(List<String> words) {
        if (words == null || words.isEmpty()) {
            return new ArrayList<>();
        }
        int maxLength = words.stream()
                .mapToInt(String::length)
                .max()
                .orElse(0);
        return words.stream()
                .filter(word -> word.length() == maxLength)
                .collect(Collectors.toList());
    }

    //合并匹配结果
    private JSONArray getAllMatchResult(JSONArray matchWResult, JSONArray appMatchWResult) {
        // Tenant hits are placed before app hits; null or empty arrays are skipped.
        JSONArray allMatchWResult = new JSONArray();
        if (CollectionUtils.isNotEmpty(matchWResult)) {
            allMatchWResult.addAll(matchWResult);
        }
        if (CollectionUtils.isNotEmpty(appMatchWResult)) {
            allMatchWResult.addAll(appMatchWResult);
        }
        return allMatchWResult;
    }

    //校验是否能走下一步
    private boolean volidateKey(JSONArray matchWResult, JSONArray appMatchWResult) {
        if (CollectionUtils.isEmpty(matchWResult) && CollectionUtils.isEmpty(appMatchWResult)) {
            return true;
        }
        return false;
    }

    /**
     * Maps a hit's entity_type string to how its group is stored: "目标" selects METRIC, "维度"
     * selects DIMENSION, and anything else, including "entity", selects ENTITY.
     */
    enum WordType {

        ENTITY("entity") {
            @Override
            public JSONObject pickKeepData(String question, List<JSONObject> standardWords, JSONObject context) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("originalStandardWords", standardWords);
                return jsonObject;
            }
        },
        METRIC("目标") {
            @Override
            public JSONObject pickKeepData(String question, List<JSONObject> standardWords, JSONObject context) {
                final List<JSONObject> finalStandardWords = standardWords;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("standardSynonymsWords", finalStandardWords);
                return jsonObject;
            }
        },
        DIMENSION("维度") {
            @Override
            public JSONObject pickKeepData(String question, List<JSONObject> list, JSONObject context) {
                JSONObject jsonObject = new JSONObject();
                final String collect = list.stream().map(source -> source.getString("standard_name"))
                        .collect(Collectors.joining("\",\""));
                jsonObject.put("originalDimensionWords", list);
                // Standard names are quoted and comma-joined, so names A and B become "A","B"; an
                // empty list yields an empty string without quotes.
                jsonObject.put("dimension_words", StringUtils.isNotEmpty(collect) ? "\"" + collect + "\"" : collect);
                jsonObject.put("dimension_standard_synonyms_words", list);
                return jsonObject;
            }
        };
        private final String name;

        public static WordType of(String name) {
            for (WordType type : values()) {
                if (type.name.equals(name)) {
                    return type;
                }
            }
            return ENTITY;
        }

        /**
         * Fallback body; each constant above overrides it.
         */
        public JSONObject pickKeepData(String question, List<JSONObject> list, JSONObject context) {
            throw new UnsupportedOperationException();
        }

        WordType(final String name) {
            this.name = name;
        }
    }
}
