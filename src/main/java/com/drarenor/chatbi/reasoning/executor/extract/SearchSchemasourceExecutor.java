/*
 * Finds the question templates that match the question text and turns them into pipeline outputs,
 * logging the outcome. Hits from the template retrieval are merged by templateCode, their
 * intentions are combined without duplicates, and the result is renamed to intents. Templates
 * whose code appears in templateMap each get their own output key holding the intents text. Any
 * other template is formatted as text into newTemplates. A log entry is appended to the shared
 * logCheckDtos list, which is returned as well.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 查询意图
 **/
public class SearchSchemasourceExecutor implements Executor {

    /**
     * Maps a templateCode to the output key that receives that template's intents. Codes not
     * listed here go to newTemplates instead.
     */
    private static final Map<String, String> templateMap = new HashMap<>();

    static {
        templateMap.put("compare", "compare_intents");
        templateMap.put("ranking", "ranking_intents");
        templateMap.put("ranking_diff", "ranking_diff_intents");
        templateMap.put("unitPrice", "unitPrice_intents");
        templateMap.put("fluctuate", "fluctuate_intents");
        templateMap.put("flu_rank", "flu_rank_intents");
        templateMap.put("compare_trend", "compare_trend_intents");
        templateMap.put("trend", "trend_intents");
        templateMap.put("summary", "summary_intents");
        templateMap.put("customer_info", "customer_info_intents");
        templateMap.put("detail", "detail_intents");
    }

    @Override
    public Output doProcess(JSONObject context) {
        // The list already in the context is reused, so entries from earlier steps accumulate.
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
        Output output = Output.through();

        // replace removes every occurrence of "explain:", not only a leading one.
        String question = context.getObject("question", Question.class).getSimpleMessage().replace("explain:", "");


        JSONObject input = new JSONObject();
        input.put("question", question);
        // A null search response gives an empty list. Otherwise each hit's _source document
        // becomes one template.
        List<JSONObject> templates = Optional.ofNullable(Retrieve.TEMPLATE.retrieveQuestion(question, context)).map(
                        temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                                .collect(Collectors.toList()))
                .orElse(Lists.newArrayList());

        // 按templateCode合并模板，意图去重合并

        templates = templates.stream().collect(Collectors.collectingAndThen(
                Collectors.toMap(jsonObj -> jsonObj.getString("templateCode"), jsonObj -> jsonObj,(existing, replacement) -> {
                    //避免空指针
                    JSONArray jsonArray = CollectionUtils.isEmpty(existing.getJSONArray("intentions")) ? new JSONArray() : existing.getJSONArray("intentions");
                    // When two hits share a templateCode, the first object is kept and the
                    // second's intentions are appended to it.
                    if (CollectionUtils.isNotEmpty(replacement.getJSONArray("intentions"))) {
                        jsonArray.addAll(replacement.getJSONArray("intentions"));
                    }
                    // The merged intentions are deduplicated by equals, keeping first-seen order.
                    // For example, [a,b] and [b,c] become [a,b,c].
                    existing.put("intentions", new JSONArray(jsonArray.stream().distinct().collect(Collectors.toList())));
                    return existing;
                }),
                map -> new ArrayList<>(new HashSet<>(map.values()))
        ));

        // After merging, the templates are copied through a HashSet, so list order does not follow
        // search order. Each template then drops version, and intentions moves to intents.
        templates.forEach(jsonObj -> {
            jsonObj.remove("version");
            jsonObj.put("intents", jsonObj.getJSONArray("intentions"));
            jsonObj.remove("intentions");
        });


        List<String> newTemplates = new ArrayList<>();
        Output output1 = output.keep("templates", templates);
        templates.forEach(jsonObj -> {
            // A mapped code stores intents as JSON text with the outer brackets cut off, so
            // ["x","y"] becomes "x","y" and [] becomes an empty string. Null intents store null.
            if (!Objects.isNull(templateMap.get(jsonObj.getString("templateCode")))) {
                output1.keep(templateMap.get(jsonObj.getString("templateCode")),
                        StringUtils.isNotEmpty(jsonObj.getString("intents"))?jsonObj.getString("intents").substring(1, jsonObj.getString("intents").length() - 1) :null);
            } else {
                // Other templates become JSON text with a line break before each key name. replace
                // acts on every occurrence of these words, including inside values.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("description", jsonObj.getString("description"));
                jsonObject.put("templateCode", jsonObj.getString("templateCode"));
                jsonObject.put("intents", jsonObj.getString("intents"));
                newTemplates.add(jsonObject.toString().replace("description", "\n description")
                        .replace("templateCode", "\n templateCode").replace("intents", "\n intents"));
            }
        });
        LogCheckDto logCheckDto = new LogCheckDto();
        JSONObject result = new JSONObject();
        result.put("templates", templates);
        // An empty template list is logged as a warning with configuration steps in place of a
        // result.
        if (CollectionUtils.isNotEmpty(templates)) {
            logCheckDto.buildParams("SearchSchemasource", LogUtils.SUCCESS, input.toJSONString(), result.toJSONString(), "");
        } else {
            logCheckDto.buildParams("SearchSchemasource", LogUtils.WARING, input.toJSONString(), "根据问句查不到任何模板", "1.打开场景配置界面，查找问句中的模板是否已配置。\n" +
                    "2.若未配置，创建新模板，填写所需信息。\n" +
                    "3.进行发版切版操作，若不解决，联系平台技术支持人员。");
        }

        // The appended list is put back into the output so later steps see the new entry.
        logCheckDtos.add(logCheckDto);
        output1.keep("newTemplates", newTemplates)
                .keep("logCheckDtos", logCheckDtos);

        return output1;
    }

    @Override
    public boolean onCondition(JSONObject context) {
        // Runs only when either scene-selection key exists in the context, whatever its value.
        return context.containsKey("scelect_scene") || context.containsKey("scelect_scene_metric_mix");
    }

}
