/*
 * Retrieves few-shot examples for the question from a search index and formats them into prompt
 * text blocks. The question, minus "explain:", goes to a Retrieve chosen by product version. Each
 * hit's inner fewshot_collection hits are flattened into sources and ids, and each source feeds
 * every block whose field it fills. A retrieval failure is recorded as a warning and leaves the
 * blocks empty; the found ids are logged to the shared log list.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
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

/**
 * 说明: 召回数据集类型Fewshot示例
 */
public class SearchDataSetFewShotExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(SearchDataSetFewShotExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_dataSet");
    }

    @Override
    public Output doProcess(JSONObject context) {
        // Reuses the log list left by earlier steps so entries build up across the pipeline.
        // Otherwise a new copy-on-write list is used, and either list is returned under the same
        // key.
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
        String productVersion = context.getObject("question", Question.class).getProductVersion();
        // Defaults to the V1 index; only the flagship product version code switches to V2.
        Retrieve retrieve = Retrieve.DATASET_V1_FEW_SHOT;
        if (ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)) {
            retrieve = Retrieve.DATASET_V2_FEW_SHOT;
        }
        String locale = context.getObject("question", Question.class).getLocale();
        StringBuilder easySqlFewShot = null;
        StringBuilder generalSqlFewShot = null;
        StringBuilder newEasySqlFewShot = null;
        StringBuilder newGeneralSqlFewShot = null;
        StringBuilder queryClassificationFewShot = null;
        StringBuilder cotExecutionStepsFewShot = null;
        StringBuilder nestSqlFewShot = null;
        List<JSONObject> allFewShots = null;
        // Every "explain:" marker is removed before use as both the query and the log input. For
        // example, "explain: sales by month" becomes " sales by month".
        String question = context.getObject("question", Question.class).getMessage().replace("explain:", "");
        JSONObject input = new JSONObject();
        input.put("question", question);
        try {
            // A null response yields an empty list; otherwise each entry of hits.hits is cast to
            // JSONObject. A response without a "hits" object throws and lands in the catch below.
            allFewShots = Optional.ofNullable(retrieve
                            .retrieveQuestion(question, context)).map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> (JSONObject) hit).collect(Collectors.toList()))
                    .orElse(Lists.newArrayList());
        } catch (Exception e) {
            // On failure allFewShots stays null, so the loops below are skipped and every block
            // stays empty.
            log.error("SearchDataSetFewShotExecutor doProcess error", e);
            LogCheckDto logCheckDto = new LogCheckDto();
            logCheckDto.buildParams("SearchDataSetFewShotExecutor", LogUtils.WARING, question, "查询ES失败，可能是因为调用的ES服务不可用，失败原因：【errorMsg】".replace("errorMsg", StringUtils.defaultString(e.getMessage())),
                    "请等待30秒再重试，如果没有恢复，请联系系统管理员检查ES服务");
            logCheckDtos.add(logCheckDto);
        }
        List<JSONObject> fewShots = new ArrayList<>();
        List<String> idList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(allFewShots)) {
            for (JSONObject fewShot : allFewShots) {
                // Each top-level hit must carry inner_hits.fewshot_collection.hits. A missing
                // level raises an exception here, outside the try block.
                JSONArray jsonArray = fewShot.getJSONObject("inner_hits").getJSONObject("fewshot_collection").getJSONObject("hits").getJSONArray("hits");
                if (CollectionUtils.isNotEmpty(jsonArray)) {
                    for (Object object : jsonArray) {
                        JSONObject source = ((JSONObject) object).getJSONObject("_source");
                        fewShots.add(source);
                        idList.add(((JSONObject) object).getString("_id"));
                    }
                }
            }
        }
        // The builders are created only here, so every output key receives a non-null builder even
        // when nothing was found.
        easySqlFewShot = new StringBuilder();
        generalSqlFewShot = new StringBuilder();
        queryClassificationFewShot = new StringBuilder();
        cotExecutionStepsFewShot = new StringBuilder();
        newEasySqlFewShot = new StringBuilder();
        newGeneralSqlFewShot = new StringBuilder();
        nestSqlFewShot = new StringBuilder();
        if (CollectionUtils.isNotEmpty(fewShots)) {
            for (JSONObject fewShot : fewShots) {
                String fewShotQuestion = fewShot.getString("question");
                // Each field is checked on its own, so one example can land in several blocks, and
                // blank fields are skipped. Stored values are JSON strings reparsed with
                // OrderedField so their keys print in stored order.
                if (StringUtils.isNotBlank(fewShot.getString("easySql"))) {
                    easySqlFewShot.append("输入: " + fewShotQuestion + "\n输出: " +
                            JSONObject.parseObject(fewShot.getString("easySql"), Feature.OrderedField).toString() + "\n" + System.lineSeparator());
                }
                if (StringUtils.isNotBlank(fewShot.getString("generalSql"))) {
                    generalSqlFewShot.append("输入: " + fewShotQuestion + "\n输出: " +
                            JSONObject.parseObject(fewShot.getString("generalSql"), Feature.OrderedField).toString() + "\n" + System.lineSeparator());
                }
                // The two SQL blocks above print compact JSON. This block and the ones after it
                // print through JSONUtils.buildFormattedString under different headers.
                if (StringUtils.isNotBlank(fewShot.getString("queryClassification"))) {
                    queryClassificationFewShot.append("##示例##\n" + "-用户语句:\n" + fewShotQuestion +
                            "\n-输出:\n" + JSONUtils.buildFormattedString(JSONObject.parseObject(fewShot.getString("queryClassification"), Feature.OrderedField)) + "\n" + System.lineSeparator());
                }
                if (StringUtils.isNotBlank(fewShot.getString("cotExecutionSteps"))) {
                    cotExecutionStepsFewShot.append("输入：" + fewShotQuestion + "\n" + "输出：\n"
                            + JSONUtils.buildFormattedString(JSONObject.parseObject(fewShot.getString("cotExecutionSteps"), Feature.OrderedField)) + "\n" + System.lineSeparator());
                }
                // Any sqlExplain entries are written one per line as the execution plan. The
                // language type is concatenated as stored, so an absent field prints "null".
                if (StringUtils.isNotBlank(fewShot.getString("nestSql"))) {
                    JSONArray jsonArray = fewShot.getJSONArray("sqlExplain");
                    StringBuilder sqlExplain = new StringBuilder();
                    if (CollectionUtils.isNotEmpty(jsonArray)) {
                        for (Object object : jsonArray) {
                            sqlExplain.append(object).append("\n");
                        }

                    }
                    nestSqlFewShot.append("输入：\n" + "- 用户问句：" + fewShotQuestion + "\n- 用户语言别："
                            + fewShot.getString("languageType") + "\n- 执行计划：\n" + sqlExplain + "\n" + "输出: "
                            + JSONUtils.buildFormattedString(JSONObject.parseObject(fewShot.getString("nestSql"), Feature.OrderedField)) + "\n" + System.lineSeparator());
                }
            }

        }
        // Records a success entry even after a failed retrieval. It holds the question and the id
        // list, which is then empty.
        LogCheckDto logCheckDto = new LogCheckDto();
        JSONObject result = new JSONObject();
        result.put("fewShotIds", idList);
        logCheckDto.buildParams("SearchMetricFewShot", LogUtils.SUCCESS, input.toJSONString(), result.toJSONString(), "");
        logCheckDtos.add(logCheckDto);
        // Returns the builders themselves rather than strings. The region is 臺灣 only for the zh_TW
        // locale and 大陆 for any other, including null.
        return Output.through("easySql_fewShot", easySqlFewShot)
                .keep("generalSql_fewShot", generalSqlFewShot)
                .keep("Query_Classification_fewShot", queryClassificationFewShot)
                .keep("cot_fewShot", cotExecutionStepsFewShot)
                .keep("new_easy_fewShot", newEasySqlFewShot)
                .keep("new_general_fewShot", newGeneralSqlFewShot)
                .keep("nest_fewShot", nestSqlFewShot)
                .keep("logCheckDtos", logCheckDtos)
                .keep("questionRegion", "zh_TW".equals(locale) ? "臺灣" : "大陆");
    }

}
