/*
 * Retrieves few-shot examples similar to the question through Retrieve.METRIC_FEW_SHOT and formats
 * them into prompt text blocks, one StringBuilder per example kind. Search hits are nested: each
 * top hit's inner_hits "fewshot_collection" holds the example documents, whose _source is
 * formatted and whose _id is logged. An example feeds a block only when its matching field is
 * non-blank, so one example can feed several blocks. A failed search is logged as a warning, and
 * the step then goes on with no examples. The returned output carries all seven blocks, the shared
 * log list and a region string chosen from the locale.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.util.JSONUtils;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchMetricFewShotExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(SearchMetricFewShotExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        // Uses the same condition as the dimension step: the step runs only when "scelect_metric"
        // is present in the context.
        return context.containsKey("scelect_metric");
    }

    @Override
    public Output doProcess(JSONObject context) {

        // An existing log list is reused so entries from earlier steps are kept; a copy-on-write
        // list is created otherwise.
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
        String locale = context.getObject("question", Question.class).getLocale();

        StringBuilder easySqlFewShot = null;
        StringBuilder generalSqlFewShot = null;
        StringBuilder new_easy_fewShot = null;
        StringBuilder new_general_fewShot = null;
        StringBuilder queryClassificationFewShot = null;
        StringBuilder cotExecutionStepsFewShot = null;

        StringBuilder nestSqlFewShot = null;

        List<JSONObject> allFewShots = null;
        // The cleaned question, with "explain:" removed, is both the search input and the input
        // written to the log entry.
        String question = context.getObject("question", Question.class).getMessage().replace("explain:", "");
        JSONObject input = new JSONObject();
        input.put("question", question);
        // search the few-shot examples for the question
        try {
            // The response is read as a search result with hits.hits. A null response yields an
            // empty list, while a response lacking those keys throws inside the map and is handled
            // by the catch below.
            allFewShots = Optional.ofNullable(Retrieve.METRIC_FEW_SHOT.retrieveQuestion(question, context)).map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit)).collect(Collectors.toList())).orElse(Lists.newArrayList());
        } catch (Exception e) {
            // On any failure the error is logged and a WARING entry carrying the exception message
            // is added. The step then continues with no examples, and the success entry further
            // down is still added.
            log.error("SearchMetricFewShotExecutor doProcess error", e);
            LogCheckDto logCheckDto = new LogCheckDto();
            logCheckDto.buildParams("SearchMetricFewShot", LogUtils.WARING, question, "\u67e5\u8be2ES\u5931\u8d25\uff0c\u53ef\u80fd\u662f\u56e0\u4e3a\u8c03\u7528\u7684ES\u670d\u52a1\u4e0d\u53ef\u7528\uff0c\u5931\u8d25\u539f\u56e0\uff1a\u3010errorMsg\u3011".replace("errorMsg", String.valueOf(e.getMessage())), "\u8bf7\u7b49\u5f8530\u79d2\u518d\u91cd\u8bd5\uff0c\u5982\u679c\u6ca1\u6709\u6062\u590d\uff0c\u8bf7\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\u68c0\u67e5ES\u670d\u52a1");
            logCheckDtos.add(logCheckDto);
        }

        List<JSONObject> fewShots = new ArrayList<>();
        List<String> idList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(allFewShots)) {
            for (JSONObject hit : allFewShots) {
                // Examples are flattened in hit order, and idList records each example's _id at
                // the same position as its _source in fewShots.
                JSONArray jsonArray = hit.getJSONObject("inner_hits").getJSONObject("fewshot_collection").getJSONObject("hits").getJSONArray("hits");
                if (CollectionUtils.isNotEmpty(jsonArray)) {
                    for (Object fewShot : jsonArray) {
                        JSONObject source = ((JSONObject) fewShot).getJSONObject("_source");
                        fewShots.add(source);
                        idList.add(((JSONObject) fewShot).getString("_id"));
                    }
                }
            }
        }

        // Every block starts empty rather than null, so a kind with no examples yields an empty
        // builder in the output.
        easySqlFewShot = new StringBuilder();
        generalSqlFewShot = new StringBuilder();
        queryClassificationFewShot = new StringBuilder();
        cotExecutionStepsFewShot = new StringBuilder();
        new_easy_fewShot = new StringBuilder();
        new_general_fewShot = new StringBuilder();
        nestSqlFewShot = new StringBuilder();
        if (CollectionUtils.isNotEmpty(fewShots)) {
            for (JSONObject fewShot : fewShots) {
                String q = fewShot.getString("question");

                if (StringUtils.isNotBlank(fewShot.getString("easySql"))) {
                    // The stored JSON is parsed with OrderedField so that re-serializing keeps its
                    // key order. Each entry is an input line and an output line, followed by a
                    // blank line from the trailing newline plus the platform line separator.
                    easySqlFewShot.append("\u8f93\u5165: " + q + "\n" + "\u8f93\u51fa: " + JSONObject.parseObject(fewShot.getString("easySql"), Feature.OrderedField).toString() + "\n" + System.lineSeparator());
                }

                if (StringUtils.isNotBlank(fewShot.getString("generalSql"))) {
                    generalSqlFewShot.append("\u8f93\u5165: " + q + "\n" + "\u8f93\u51fa: " + JSONObject.parseObject(fewShot.getString("generalSql"), Feature.OrderedField).toString() + "\n" + System.lineSeparator());
                }

                if (StringUtils.isNotBlank(fewShot.getString("newEasySql"))) {
                    // The new easy, new general and nested SQL blocks share one layout: the
                    // question, the languageType, the sqlExplain entries one per line as the plan,
                    // then the pretty-printed SQL. A missing or empty sqlExplain leaves the plan
                    // empty.
                    JSONArray jsonArray = fewShot.getJSONArray("sqlExplain");
                    StringBuilder sqlExplain = new StringBuilder();
                    if (CollectionUtils.isNotEmpty(jsonArray)) {
                        for (Object object : jsonArray) {
                            sqlExplain.append(object).append("\n");
                        }
                    }
                    new_easy_fewShot.append("\u8f93\u5165\uff1a\n"
                            + "- \u7528\u6237\u95ee\u53e5\uff1a" + q + "\n"
                            + "- \u7528\u6237\u8bed\u8a00\u522b\uff1a" + fewShot.getString("languageType") + "\n"
                            + "- \u6267\u884c\u8ba1\u5212\uff1a\n" + sqlExplain + "\n"
                            + "\u8f93\u51fa: " + JSONUtils.buildFormattedString(JSONObject.parseObject(fewShot.getString("newEasySql"), Feature.OrderedField)) + "\n"
                            + System.lineSeparator());
                }

                if (StringUtils.isNotBlank(fewShot.getString("newGeneralSql"))) {
                    JSONArray jsonArray = fewShot.getJSONArray("sqlExplain");
                    StringBuilder sqlExplain = new StringBuilder();
                    if (CollectionUtils.isNotEmpty(jsonArray)) {
                        for (Object object : jsonArray) {
                            sqlExplain.append(object).append("\n");
                        }
                    }
                    new_general_fewShot.append("\u8f93\u5165\uff1a\n"
                            + "- \u7528\u6237\u95ee\u53e5\uff1a" + q + "\n"
                            + "- \u7528\u6237\u8bed\u8a00\u522b\uff1a" + fewShot.getString("languageType") + "\n"
                            + "- \u6267\u884c\u8ba1\u5212\uff1a\n" + sqlExplain + "\n"
                            + "\u8f93\u51fa: " + JSONUtils.buildFormattedString(JSONObject.parseObject(fewShot.getString("newGeneralSql"), Feature.OrderedField)) + "\n"
                            + System.lineSeparator());
                }
                if (StringUtils.isNotBlank(fewShot.getString("queryClassification"))) {
                    // Classification and chain-of-thought examples use their own headings and
                    // pretty-printed JSON, without the language and plan lines.
                    queryClassificationFewShot.append("##\u793a\u4f8b##" + "\n-\u7528\u6237\u8bed\u53e5:\n" + q + "\n-\u8f93\u51fa:\n"
                            + JSONUtils.buildFormattedString(JSONObject.parseObject(fewShot.getString("queryClassification"), Feature.OrderedField)) + "\n"
                            + System.lineSeparator());
                }
                if (StringUtils.isNotBlank(fewShot.getString("cotExecutionSteps"))) {
                    cotExecutionStepsFewShot.append("\u8f93\u5165\uff1a" + q + "\n"
                            + "\u8f93\u51fa\uff1a\n" + JSONUtils.buildFormattedString(JSONObject.parseObject(fewShot.getString("cotExecutionSteps"), Feature.OrderedField)) + "\n"
                            + System.lineSeparator());
                }
                if (StringUtils.isNotBlank(fewShot.getString("nestSql"))) {
                    JSONArray jsonArray = fewShot.getJSONArray("sqlExplain");
                    StringBuilder sqlExplain = new StringBuilder();
                    if (CollectionUtils.isNotEmpty(jsonArray)) {
                        for (Object object : jsonArray) {
                            sqlExplain.append(object).append("\n");
                        }
                    }
                    nestSqlFewShot.append("\u8f93\u5165\uff1a\n"
                            + "- \u7528\u6237\u95ee\u53e5\uff1a" + q + "\n"
                            + "- \u7528\u6237\u8bed\u8a00\u522b\uff1a" + fewShot.getString("languageType") + "\n"
                            + "- \u6267\u884c\u8ba1\u5212\uff1a\n" + sqlExplain + "\n"
                            + "\u8f93\u51fa: " + JSONUtils.buildFormattedString(JSONObject.parseObject(fewShot.getString("nestSql"), Feature.OrderedField)) + "\n"
                            + System.lineSeparator());
                }
            }
        }
        // The success entry logs the cleaned question and the example ids, so the log shows which
        // examples shaped the prompt blocks.
        LogCheckDto logCheckDto = new LogCheckDto();
        JSONObject result = new JSONObject();
        result.put("fewShotIds", idList);
        logCheckDto.buildParams("SearchMetricFewShot", LogUtils.SUCCESS, input.toJSONString(), result.toJSONString(), "");
        logCheckDtos.add(logCheckDto);
        // The builders go out unconverted under fixed keys. questionRegion uses an exact,
        // case-sensitive comparison with "zh_TW", unlike the case-insensitive locale checks in the
        // dimension step; any other locale, including null, gets the second region string.
        return Output.through("easySql_fewShot", easySqlFewShot)
                .keep("generalSql_fewShot", generalSqlFewShot)
                .keep("Query_Classification_fewShot", queryClassificationFewShot)
                .keep("cot_fewShot", cotExecutionStepsFewShot)
                .keep("new_easy_fewShot", new_easy_fewShot)
                .keep("new_general_fewShot", new_general_fewShot).keep("nest_fewShot", nestSqlFewShot).keep("logCheckDtos", logCheckDtos).keep("questionRegion", "zh_TW".equals(locale) ? "\u81fa\u7063" : "\u5927\u9646");


    }
}
