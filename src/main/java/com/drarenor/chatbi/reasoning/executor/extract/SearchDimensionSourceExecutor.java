/*
 * Picks the dimension candidates for a question from search results, keeping only those listed in
 * the standard dictionary for their application code and version. It reads the question, the
 * recognised dimension words and the log list from the shared context, then runs three retrievals:
 * the dictionary, dimensions matched to the question, and all dimensions for the configured
 * application codes and version. Both dimension sets are filtered against a dictionary map,
 * question hits sharing a name are merged, and the full set is used when the question matches
 * nothing. One log-check entry is appended, and the chosen dimensions, the deduplicated full set
 * and the log list are returned.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;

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

public class SearchDimensionSourceExecutor implements Executor {

    /**
     * Runs only when the context carries either scene-selection key; their values are not read
     * here.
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
        // replace removes every occurrence of the prefix, not just a leading one, so the searches
        // and the log see the question without it.
        String originalQuestion = question.getMessage().replace("explain:", "");
        // May be null; the synonym lookup below is skipped when this list is null or empty.
        List<JSONObject> originalDimensionWords = (List<JSONObject>) context.get("originalDimensionWords");
        JSONObject input = new JSONObject();
        input.put("question", originalQuestion);
        input.put("originalDimensionWords", originalDimensionWords);
        //检索到的维度根据标准词典来过滤
        List<JSONObject> jsonObjects = new ArrayList<>();
        // Each search response is unwrapped as hits.hits[]._source; a null response yields an
        // empty list instead of failing.
        List<JSONObject> standardDictionarys = Optional.ofNullable(Retrieve.DICTIONARY.retrieve(context)).map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> {
            JSONObject h = (JSONObject) hit;
            return h.getJSONObject("_source");
        }).collect(Collectors.toList())).orElse(new ArrayList<>());
        Map<String,List<String>> standardDictionarysMap = new HashMap<>();
        standardDictionarys.forEach( o -> {
            // The key is applicationCode and version concatenated without a separator, e.g. "app1"
            // and "v2" give "app1v2", and a missing field becomes the text null. Both filters
            // below build the same key, so they must stay in step.
            String key = o.getString("applicationCode") + o.getString("version");
            String name = o.getString("name");
            // Names are grouped per key in arrival order; a name returned twice is stored twice,
            // which does not change the contains check.
            if(standardDictionarysMap.containsKey(key)){
                standardDictionarysMap.get(key).add(name);
            }else{
                List<String> names = new ArrayList<>();
                names.add(name);
                standardDictionarysMap.put(key,names);
            }
        });
        //根据问句检索
        jsonObjects = Optional.ofNullable(Retrieve.DIMENSION.retrieveQuestion(originalQuestion,context)).map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> {
            JSONObject h = (JSONObject) hit;
            JSONObject jsonObject = new JSONObject();
            // getOrDefault only covers an absent field; title is kept as a string because it is
            // compared with standard_name below.
            String title = h.getJSONObject("_source").getOrDefault("title","").toString();
            jsonObject.put("title",title);
            String name = h.getJSONObject("_source").getOrDefault("name","").toString();
            jsonObject.put("name",name);
            jsonObject.put("applicationCode",h.getJSONObject("_source").getOrDefault("applicationCode",""));
            jsonObject.put("version",h.getJSONObject("_source").getOrDefault("version",""));

            // 从原始维度词中取出与标题匹配的同义词
            if (CollectionUtils.isNotEmpty(originalDimensionWords)) {
                // Takes the synonyms of the first recognised word whose standard_name equals this
                // hit's title; with no match the empty object yields a null array, so
                // Synonyms_aliases is stored as null.
                JSONArray synonymJsonArray = originalDimensionWords.stream()
                        .filter(odw -> title.equals(odw.getString("standard_name")))
                        .findFirst()
                        .orElse(new JSONObject())
                        .getJSONArray("synonyms");
                //使用识别到的同义词
                jsonObject.put("Synonyms_aliases",synonymJsonArray);
            }

            // A hit survives only if its name is in the dictionary list under its own
            // applicationCode+version key; hits whose key has no dictionary entry are dropped.
            return jsonObject;}).filter( a -> {
            List<String> standardNames = standardDictionarysMap.get(a.getString("applicationCode") + a.getString("version"));
            if(CollectionUtils.isNotEmpty(standardNames) && standardNames.contains(a.getString("name"))){
                return true;
            }
            return false;
        }).map(a -> {
            // The scope fields are removed only after filtering because the filter needs them.
            a.remove("applicationCode");
            a.remove("version");
            return a;
        }).collect(Collectors.toList())).orElse(new ArrayList<>());

        //处理jsonObjects中JSONObject相同的name，合并处理
        jsonObjects = jsonObjects.stream()
                .collect(Collectors.toMap(
                        json -> json.getString("name"),
                        json -> json,
                        (existing, replacement) -> {
                            // Merge for hits sharing a name: the first object is kept and its
                            // aliases are extended with the later one's, e.g. [area] and [area,
                            // zone] become [area, zone]. The result is keyed by name in a HashMap,
                            // so hit order is not kept.
                            JSONArray jsonArray = CollectionUtils.isEmpty(existing.getJSONArray("Synonyms_aliases")) ? new JSONArray() : existing.getJSONArray("Synonyms_aliases");
                            if(CollectionUtils.isNotEmpty(replacement.getJSONArray("Synonyms_aliases"))){
                             jsonArray.addAll(replacement.getJSONArray("Synonyms_aliases"));
                            }
                            // Stores a distinct list in place of the array, so when both sides
                            // have no aliases the merged object ends with an empty list.
                            existing.put("Synonyms_aliases",jsonArray.stream().distinct().collect(Collectors.toList()));
                            return existing;
                        }
                ))
                .entrySet()
                .stream()
                .map(e -> e.getValue())
                .collect(Collectors.toList());

        //全部维度名称
        List<String> applicationCodes = Objects.isNull(context.getObject("applicationCodes", List.class)) ? new ArrayList<>() : context.getObject("applicationCodes", List.class);
        String version = context.getString("version");
        // Full dimension list for the context's application codes (empty when absent) and version,
        // fetching only the four fields used. It is filtered by the same dictionary rule but keeps
        // applicationCode and version for now.
        List<JSONObject> allDimension = Optional.ofNullable(Retrieve.DIMENSION_ALL.retrieveSentenceByApplicationCodes(applicationCodes, version, "title","name","applicationCode","version")).
                map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> {
                    JSONObject h = (JSONObject) hit;
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("title", h.getJSONObject("_source").getOrDefault("title", ""));
                    jsonObject.put("name", h.getJSONObject("_source").getOrDefault("name",""));
                    jsonObject.put("applicationCode",h.getJSONObject("_source").getOrDefault("applicationCode",""));
                    jsonObject.put("version",h.getJSONObject("_source").getOrDefault("version",""));
                    return jsonObject;
                }).filter(a -> {
                    List<String> standardNames = standardDictionarysMap.get(a.getString("applicationCode") + a.getString("version"));
                    if(CollectionUtils.isNotEmpty(standardNames) && standardNames.contains(a.getString("name"))){
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList())).orElse(new ArrayList<>());
        //当根据问句检索不到维度时，返回所有的维度地方
        if(CollectionUtils.isEmpty(jsonObjects)){
            // Fallback when no question hit passed the filter: the allDimension objects are
            // stripped in place, so the allDimensions output also loses the scope fields in this
            // case.
            allDimension.forEach(dimension -> {
                dimension.remove("applicationCode");
                dimension.remove("version");
            });
            // jsonObjects is empty here, so it now holds exactly allDimension. Those entries never
            // carry Synonyms_aliases, so the merge below always returns the replacement and the
            // last object with a given name wins.
            jsonObjects.addAll(allDimension);
            // 使用Map去重，以name为Key，优先保留Synonyms_aliases不为空的对象
            jsonObjects = jsonObjects.stream()
                    .collect(Collectors.collectingAndThen(
                            Collectors.toMap(
                                    jsonObj -> jsonObj.getString("name"),
                                    jsonObj -> jsonObj,
                                    // 合并函数：保留Synonyms_aliases不为空的对象
                                    (existing, replacement) -> {
                                        // 检查现有对象的Synonyms_aliases是否为空
                                        JSONArray existingAliases = existing.getJSONArray("Synonyms_aliases");
                                        // 如果现有对象的Synonyms_aliases不为空，则保留现有对象
                                        // 否则，保留新对象
                                        return CollectionUtils.isNotEmpty(existingAliases) ? existing : replacement;
                                    }
                            ),
                            // 将Map转换回List
                            map -> new ArrayList<>(map.values())
                    ));
            }

        //log 维度表没有配置维度
        LogCheckDto logCheckDto = new LogCheckDto();
        // With dimensions found, the log records both sets; otherwise a warning with setup steps
        // is logged and the empty list is still returned.
        if(CollectionUtils.isNotEmpty(jsonObjects)){
            //返回命中的维度
            JSONObject result = new JSONObject();
            // Serializes the list to JSON text and parses it back, giving separate JSONObject
            // copies for the logged result.
            List<JSONObject> jsonObjects1 = JSON.parseArray(jsonObjects.toString(), JSONObject.class);
            result.put("dimensions",jsonObjects1);
            // The HashSet drops entries with equal content and loses order; the returned output
            // recomputes the same set at the end.
            result.put("allDimensions",new ArrayList<>(new HashSet<>(allDimension)));
            logCheckDto.buildParams("SearchDimensionSource", LogUtils.SUCCESS,input.toJSONString(),
                    result.toJSONString(), "");
        } else{
            logCheckDto.buildParams("SearchDimensionSource", LogUtils.WARING,
                    input.toJSONString(), "根据问句查不到任何维度或维度同义词"
                    , "1.进入场景配置界面，查看是否已配置问句中的维度。\n2.若未配置，添加维度信息。\n3.配置维度的同义词。\n4.进行发版切版操作，若有问题，联系平台技术支持人员。");
        }
        // The entry goes into the list taken from the context, or into the new list when none was
        // present, and that list is passed on.
        logCheckDtos.add(logCheckDto);

        return Output.through("dimensions", jsonObjects).keep("allDimensions",new ArrayList<>(new HashSet<>(allDimension))).keep("logCheckDtos", logCheckDtos);
    }

}
