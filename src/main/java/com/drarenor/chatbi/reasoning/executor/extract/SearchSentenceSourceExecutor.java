/*
 * Loads the metric sentence patterns for the current application codes and version, and groups
 * them by data source for the question's locale. It runs only for the metric app system. Retrieval
 * results are grouped by datasourceId, deduplicated in order, cut to nine per source, and
 * converted to simplified Chinese. A traditional-Chinese copy is also built from them. Either way
 * a log entry is appended to the shared logCheckDtos list. A retrieval error returns only that
 * list.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.AppSystemEnum;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 查询指标句式
 **/
public class SearchSentenceSourceExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(SearchSentenceSourceExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        // Other app systems skip this step entirely.
        return AppSystemEnum.METRIC.getValue().equals(context.getString("appSystem"));
    }

    @Override
    public Output doProcess(JSONObject context) {
        String locale = context.getObject("question", Question.class).getLocale();
        // 获取应用编码列表
        List<String> applicationCodes = Objects.isNull(context.getObject("applicationCodes", List.class)) ? new ArrayList<>() : context.getObject("applicationCodes", List.class);

        String version = context.getString("version");
        // input is used only as the log entry's request text.
        JSONObject input = new JSONObject();
        input.put("locale", locale);
        input.put("applicationCodes", applicationCodes);
        input.put("version", version);

        List<JSONObject> collect = null;
        try {
            // A null retrieval response leaves collect null, and grouping is then skipped, giving
            // an empty map.
            collect = Optional.ofNullable(Retrieve.TARGET_SEN.retrieveSentenceByApplicationCodes(applicationCodes, version, "datasourceId", "intentions")).map(
                            temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit).getJSONObject("_source")).collect(Collectors.toList()))
                    .orElse(null);
        }catch (Exception e){
            log.error("SearchSentenceSourceExecutor query ES fail", e);

            // The error entry carries its own code and retry advice. Returning only logCheckDtos
            // means no locale_sentences output is produced on failure.
            LogCheckDto logCheckDto = new LogCheckDto();
            logCheckDto.buildParams("SearchSentenceSource", "P.SCRUMBI.502.0204", input.toJSONString(), "查询ES失败，可能是因为调用的ES服务不可用，失败原因：【errorMsg】".replace("errorMsg", String.valueOf(e.getMessage())), "请等待30秒再重试，如果没有恢复，请联系系统管理员检查ES服务");
            List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
            logCheckDtos.add(logCheckDto);
            return Output.through("logCheckDtos", logCheckDtos);
        }


        // key:value=datasourceId:intentions(列表)
        Map<String, List<String>> simpleString2ListMap = new HashMap<>();
        // 将查询到的结果按照"datasourceId"进行分组，相同的"datasourceId"分配到一起
        if (CollectionUtils.isNotEmpty(collect)) {
            // Hits with the same datasourceId are appended into one list. A hit without intentions
            // still registers its datasourceId with an empty list.
            for (JSONObject item : collect) {
                List<String> intentions = CollectionUtils.isEmpty(simpleString2ListMap.get(item.getString("datasourceId"))) ? new ArrayList<>() : simpleString2ListMap.get(item.getString("datasourceId"));
                if (!Objects.isNull(item.get("intentions"))) {
                    intentions.addAll((List) item.get("intentions"));
                }
                simpleString2ListMap.put(item.getString("datasourceId"), intentions);
            }
        }

        // Each list keeps the first occurrence of every sentence in order, then the first nine.
        // For example, 12 sentences with 2 repeats leave 10 unique sentences, of which 9 are kept.
        for (Map.Entry<String, List<String>> entry : simpleString2ListMap.entrySet()) {
            String key = entry.getKey();
            List<String> value = entry.getValue();
            // 去掉value列表里面的重复数据
            value = new ArrayList<>(new LinkedHashSet<>(value));
            // 每个datasourceId下面取前9个句式
            if (value.size() > 9) {
                value = value.subList(0, 9);
            }
            // Putting under an existing key only replaces the value, so iterating the entrySet
            // stays valid.
            simpleString2ListMap.put(key, value);
        }

        // 繁体转简体
        simpleString2ListMap = simpleString2ListMap.entrySet().stream()
                .collect(Collectors.toMap(
                        item -> item.getKey(),
                        item -> ((List<String>) Optional.ofNullable(item.getValue()).orElse(null)).stream().map(str -> ZhConverterUtil.toSimple(str)).collect(Collectors.toList()),
                        (v1, v2) -> v1
                ));


        // 简体转繁体
        Map<String, List<String>> traditionString2ListMap = simpleString2ListMap.entrySet().stream()
                .collect(Collectors.toMap(
                        item -> item.getKey(),
                        item -> ((List<String>) Optional.ofNullable(item.getValue()).orElse(null)).stream().map(str -> ZhConverterUtil.toTraditional(str)).collect(Collectors.toList()),
                        (v1, v2) -> v1
                ));

        LogCheckDto logCheckDto = new LogCheckDto();
        JSONObject result = new JSONObject();
        // The log records only the datasourceIds found, not the sentences.
        result.put("locale_sentences_datasourceIds", simpleString2ListMap.keySet());
        logCheckDto.buildParams("SearchSentenceSource", LogUtils.SUCCESS, input.toJSONString(), result.toJSONString(), "");

        // The list is read from the context here because the error path above returns before this
        // point.
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
        logCheckDtos.add(logCheckDto);

        // Only locale "zh_CN" gets the simplified map. Any other locale, including null, gets the
        // traditional one, whose lists are converted from the simplified sentences.
        return Output.through("locale_sentences", "zh_CN".equals(locale) ? simpleString2ListMap : traditionString2ListMap).keep("logCheckDtos", logCheckDtos);
    }

}
