/*
 * Looks up stored example questions similar to the user's question and turns them into four blocks
 * of prompt examples, one each for dimension, filter, sort-and-limit and analysis-planning output.
 * A failed search is logged and treated as no hits, so the step still returns four builders, empty
 * in that case. Each hit's _source fields are appended to a block only when non-blank, and the hit
 * ids go into a success log entry that is added on every run.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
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

public class SearchFewShotExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(SearchFewShotExecutor.class);

    /**
     * Same trigger keys as the dimension step.
     */
    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_scene") ||
                context.containsKey("scelect_scene_metric_mix");
    }

    @Override
    public Output doProcess(JSONObject context) {
        //log check
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ?
                new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");

        Question question = context.getObject("question", Question.class);
        // All occurrences of the prefix are removed before searching.
        String originalQuestion = question.getMessage().replace("explain:", "");
        // 存放各类 few-shot 示例
        StringBuilder dimensionFewShot = null;
        StringBuilder filterFewShot = null;
        StringBuilder sortAndLimitFewShot = null;
        StringBuilder analysisPlanningFewShot = null;
        List<JSONObject> hits = null;
        JSONObject input = new JSONObject();
        input.put("question", originalQuestion);
        try {
            // A null response gives an empty list; any exception from the search is caught below
            // and leaves hits null.
            hits = Optional.ofNullable(Retrieve.FEW_SHOT.retrieveQuestion(originalQuestion, context))
                    .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit1 -> (JSONObject) hit1)
                            .collect(Collectors.toList())).orElse(Lists.newArrayList());

        }catch (Exception e){
            log.error("SearchFewShotExecutor doProcess error", e);
            // On failure a warning entry carrying the exception message is added and processing
            // continues; the success entry further down is still added, so a failed run logs two
            // entries.
            LogCheckDto logCheckDto = new LogCheckDto();

            input.put("question", originalQuestion);
            logCheckDto.buildParams("SearchFewShot", LogUtils.WARING,
                    input.toJSONString(), "查询ES失败，可能是因为调用的ES服务不可用，失败原因：【errorMsg】"
                            .replace("errorMsg", String.valueOf(e.getMessage())), "请等待30秒再重试，如果没有恢复，请联系系统管理员检查ES服务"
                           );
            logCheckDtos.add(logCheckDto);
        }
        List<JSONObject> fewShots = new ArrayList<>();
        List<String> idList = new ArrayList<>();
        // The source and id lists stay index-aligned, one entry per hit.
        if (CollectionUtils.isNotEmpty(hits)) {
            for (JSONObject hit : hits) {
                fewShots.add(hit.getJSONObject("_source"));
                idList.add(hit.getString("_id"));
            }
        }
        // Builders are created even with no hits, so each output key always holds a builder,
        // possibly empty.
        dimensionFewShot = new StringBuilder();
        filterFewShot = new StringBuilder();
        sortAndLimitFewShot = new StringBuilder();
        analysisPlanningFewShot = new StringBuilder();
        if (CollectionUtils.isNotEmpty(fewShots)) {
            for (JSONObject fewShot : fewShots) {
                String fewShotQuestion = fewShot.getString("question");
                // Each field holds JSON object text, which is parsed and written back compactly.
                if (StringUtils.isNotBlank(fewShot.getString("analysisPlanning"))) {
                    // Each example ends with a newline plus the platform line separator, leaving a
                    // blank line between examples; the analysisPlanning and dimension blocks share
                    // this header format.
                    analysisPlanningFewShot.append("##示例##" + "\n" + "-用户语句:\n    " + fewShotQuestion + "\n" + "-输出:\n" + JSONObject.parseObject(fewShot.getString("analysisPlanning")).toString() + "\n" + System.lineSeparator());
                }
                if (StringUtils.isNotBlank(fewShot.getString("dimension"))) {
                    dimensionFewShot.append("##示例##" + "\n" + "-用户语句:\n    " + fewShotQuestion + "\n" + "-输出:\n" + JSONObject.parseObject(fewShot.getString("dimension")).toString() + "\n" + System.lineSeparator());
                }
                if (StringUtils.isNotBlank(fewShot.getString("filter"))) {
                    // Filter examples put the question on one quoted line instead of using the
                    // header format.
                    filterFewShot.append("用户语句 : " + "\"" + fewShotQuestion + "\"" + "\n" + "输出 : " + JSONObject.parseObject(fewShot.getString("filter")).toString() + "\n" + System.lineSeparator());
                }
                if (StringUtils.isNotBlank(fewShot.getString("sortAndLimit"))) {
                    // Sort-and-limit examples wrap the question in triple quotes.
                    sortAndLimitFewShot.append("输入: \"\"\"" + fewShotQuestion + "\"\"\"" + "\n" + "输出: " + JSONObject.parseObject(fewShot.getString("sortAndLimit")).toString() + "\n" + System.lineSeparator());
                }
            }
        }
        LogCheckDto logCheckDto = new LogCheckDto();
        JSONObject result = new JSONObject();
        // Only the hit ids are logged; the list is empty after a failed search.
        result.put("fewShotIds", idList);
        logCheckDto.buildParams("SearchFewShot", LogUtils.SUCCESS,
                input.toJSONString(), result.toJSONString(), "");
        logCheckDtos.add(logCheckDto);
        // The builders themselves are returned, not converted to strings.
        return Output.through("dimension_fewShot", dimensionFewShot)
                .keep("filter_fewShot", filterFewShot)
                .keep("sortAndLimit_fewShot", sortAndLimitFewShot)
                .keep("analysisPlanning_fewShot", analysisPlanningFewShot).keep("logCheckDtos", logCheckDtos);
    }

}
