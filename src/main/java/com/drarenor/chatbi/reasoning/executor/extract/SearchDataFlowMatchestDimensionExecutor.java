/*
 * Picks out which dimensions the user's question refers to, as one step in a pipeline whose steps
 * share one JSON context. Unless a config switch skips it, the step loads dictionary entries from
 * search and keeps only the dimensions whose name is in that dictionary, storing them as
 * "allDimensions". It then merges title-based words from the schema with synonym words left by an
 * earlier step. Those candidates go through the longest-word filter against the question, are
 * matched back to schema titles in their plain, simplified and traditional Chinese forms, and are
 * deduplicated. Every exit returns Output.through, and each exit after the target check adds one
 * LogCheckDto to the shared log list.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.DataTypeCode;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.service.TranslateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * 检索维度
 */
public class SearchDataFlowMatchestDimensionExecutor implements Executor {
    private final static Logger log = LoggerFactory.getLogger(SearchDataFlowMatchestDimensionExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        // The step runs only when the context carries either scene key, spelled as it stands; the
        // values under those keys are not read.
        return (context.containsKey("scelect_scene") ||
                context.containsKey("scelect_scene_metric_mix"));
    }

    @Override
    public Output doProcess(JSONObject context) {

        // 开关为true时走老的es，直接跳过本节点
        Environment environment = SpringContextUtil.getBean(Environment.class);
        // getProperty returns null when the property is unset, so the null check below makes a
        // missing setting behave like false and the step runs.
        Boolean synonymOldSwitch = environment.getProperty("synonym.old.switch",Boolean.class);
        log.info("搜索维度是否走老es开关:{}",synonymOldSwitch);
        if (!Objects.isNull(synonymOldSwitch) && synonymOldSwitch){
            return Output.through();
        }

        //从ES获取所有维度的标准词
/*============================获取所有的标准词====================================*/
        List<JSONObject> standardDictionarys =
                (List<JSONObject>)Optional.ofNullable(
                        Retrieve.DICTIONARY.retrieve(context)
                        ).map(temps->(List<JSONObject>)temps.getJSONObject("hits")
                        .getJSONArray("hits")
                        .stream()
                        .map(hit->((JSONObject)hit).getJSONObject("_source"))
                        .collect(Collectors.toList())
                        ).orElse(new ArrayList<>());
        // A null dictionary result gives an empty list, so this map stays empty and the filter
        // below drops every dimension.
        Map<String,List<String>> standardDictionarysMap = new HashMap<>();
        standardDictionarys.forEach(standardDictionary->{
            // The key joins applicationCode and version with no separator: "app1" and "3" give
            // "app13", and a missing version gives "app1null" because string concatenation writes
            // null as text.
            String key = standardDictionary.getString("applicationCode") +standardDictionary.getString("version");
            String name = standardDictionary.getString("name");
            // Names are gathered per key and duplicates are kept; they do not affect the contains
            // check at the dimension filter.
            if (standardDictionarysMap.containsKey(key)){
                standardDictionarysMap.get(key).add(name);
            } else {
                List<String> names = new ArrayList<>();
                names.add(name);
                standardDictionarysMap.put(key,names);
            }
        });
/*============================获取已配置标准词的维度 Start===========================================*/

        List<String> applicationCodes = Objects.isNull(context.getObject("applicationCodes", List.class)) ? new ArrayList<>() : context.getObject("applicationCodes", List.class);
        // version may be null; it is passed to the dimension query as is and later copied into
        // each schema-based candidate word.
        String version = context.getString("version");
        List<JSONObject> allDimension = (List<JSONObject>) Optional.ofNullable(
                Retrieve.DIMENSION_ALL.retrieveSentenceByApplicationCodes(applicationCodes, version, "title", "name", "applicationCode", "version")).map(temps -> (List<JSONObject>) temps.getJSONObject("hits")
                .getJSONArray("hits")
                .stream()
                .map(hit -> {
                    // Each hit is reduced to four fields, and a field absent from _source becomes
                    // "".
                    JSONObject jsonObject1 = new JSONObject();
                    jsonObject1.put("title", ((JSONObject) hit).getJSONObject("_source").getOrDefault("title", ""));
                    jsonObject1.put("name", ((JSONObject) hit).getJSONObject("_source").getOrDefault("name", ""));
                    jsonObject1.put("applicationCode", ((JSONObject) hit).getJSONObject("_source").getOrDefault("applicationCode", ""));
                    jsonObject1.put("version", ((JSONObject) hit).getJSONObject("_source").getOrDefault("version", ""));
                    return jsonObject1;
                }).filter(dimensionInfo -> {
                    // A dimension survives only if its name is among the dictionary names filed
                    // under the same applicationCode+version key; a key with no dictionary entry
                    // drops it.
                    List<String> standardNames = standardDictionarysMap.get(dimensionInfo.getString("applicationCode") + dimensionInfo.getString("version"));
                    if (CollectionUtils.isNotEmpty(standardNames) && standardNames.contains(dimensionInfo.getString("name"))) {
                        return true;
                    }
                    return false;
                })
                .collect(Collectors.toList())
        ).orElse(new ArrayList<>());
        // Passing through a HashSet removes dimensions whose four fields are all equal, because
        // JSONObject compares by map contents; the stored order is not the retrieval order.
        context.put("allDimensions", new ArrayList<>(new HashSet<>(allDimension)));
/*============================获取已配置标准词的维度 End ===========================================*/

/*============================搜索意图识别维度 Start==============================================*/

        // 获取上一节点结果
        List<JSONObject> dimensionStandardSynonymsWords = (List<JSONObject>) context.getOrDefault("dimension_standard_synonyms_words", new ArrayList<>());
        List<JSONObject> targets = (List<JSONObject>) context.getOrDefault("targets", new ArrayList<>());
        // An existing log list in the context is appended to and returned, so entries from earlier
        // steps are kept.
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ?  new CopyOnWriteArrayList<LogCheckDto>():(List<LogCheckDto>)context.get("logCheckDtos");
        LogCheckDto logCheckDto = new LogCheckDto();
        // The entry starts with the success code and the incoming synonym words as its input. The
        // branches below overwrite its result and, for warnings, its code, and each path adds it
        // to the list once.
        logCheckDto.buildParams(SearchDataFlowMatchestDimensionExecutor.class.getSimpleName(), LogUtils.SUCCESS, dimensionStandardSynonymsWords.toString(), "", "");
        // With no target there is no applicationCode to filter by, so the step ends here without
        // writing a log entry.
        if (CollectionUtils.isEmpty(targets)) {
            log.error("检索纬度时发现目标为空");
            return Output.through();
        }

/*============================搜索意图识别维度 End================================================*/

        //从schema中获取标准词
        JSONArray schemaJsonArray = context.getJSONObject("schemas").getJSONArray("Schemas");
        List<JSONObject> accurateStandardWords = new ArrayList<>();
        // Only the first target's applicationCode is used, both for the schema words and for the
        // synonym filter below.
        String applicationCode = targets.get(0).getString("applicationCode");
        // 非数值类型且有title的字段，title作为维度标准词
        if (CollectionUtils.isNotEmpty(schemaJsonArray)) {
            for (Object schemaObject : schemaJsonArray) {
                JSONObject fieldSchema = (JSONObject) schemaObject;
                // Fields with no data type, the numeric data type (compared case-insensitively) or
                // no title are skipped. Each remaining field gives a candidate word whose only
                // match word is its own title.
                if (StringUtils.isEmpty(fieldSchema.getString("dataType")) || DataTypeCode.NUMERIC.getCode().equalsIgnoreCase(fieldSchema.getString("dataType")) || StringUtils.isEmpty(fieldSchema.getString("title"))){
                    continue;
                }
                JSONObject jsonObject = new JSONObject();
                String standard_name = fieldSchema.getString("title");
                jsonObject.put("applicationCodes",Arrays.asList(applicationCode));
                jsonObject.put("version", version);
                jsonObject.put("standard_name", standard_name);
                jsonObject.put("match_words", Arrays.asList(standard_name));
                jsonObject.put("entity_type", "维度");
                accurateStandardWords.add(jsonObject);
            }
        }

        if ((!CollectionUtils.isEmpty(dimensionStandardSynonymsWords) || !CollectionUtils.isEmpty(accurateStandardWords)) && !CollectionUtils.isEmpty(targets)) {
            // 维度标准词继承根据applicationCode字段过滤
            dimensionStandardSynonymsWords = dimensionStandardSynonymsWords.stream()
                    .filter(dimension -> {
                        // A synonym word is kept when its assistant_id equals the target's
                        // applicationCode, or when it has any tenant_id. For example, assistant_id
                        // "a2" against target "a1" survives only if tenant_id is non-empty.
                        if (applicationCode.equals(dimension.getString("assistant_id")) || StringUtils.isNotEmpty(dimension.getString("tenant_id")))

                        {
                            return true;
                        }
                        return false;
                    })
                    .collect(Collectors.toList());

            // Both lists can be empty here only when the filter removed every synonym word; this
            // is logged as a warning with steps for configuring synonyms.
            if (CollectionUtils.isEmpty(dimensionStandardSynonymsWords) && CollectionUtils.isEmpty(accurateStandardWords)) {
                log.info("维度按指标应用过滤后为空");
                logCheckDto.setResult("指标所属的应用下未找到维度的同义词");
                logCheckDto.setCode(LogUtils.WARING);
                logCheckDto.setSuggestion("1.打开同义词配置页面。\n" +
                        "2.为维度添加或修改同义词，确保其准确反映维度含义。\n" +
                        "3.保存配置，检查系统是否正常运行，否则联系平台技术支持人员。");
                logCheckDtos.add(logCheckDto);
                return Output.through().keep("logCheckDtos", logCheckDtos);
            }

            if (CollectionUtils.isNotEmpty(dimensionStandardSynonymsWords)) {
                for (JSONObject standardSynonymsWord : dimensionStandardSynonymsWords) {
                    JSONObject jsonObject = new JSONObject();
                    // Words without a tenant_id are scoped to their own assistant_id, which the
                    // filter has made equal to the target's applicationCode. Tenant words take the
                    // context's whole applicationCodes value.
                    if (StringUtils.isEmpty(standardSynonymsWord.getString("tenant_id"))) {
                        jsonObject.put("applicationCodes",Arrays.asList(standardSynonymsWord.getString("assistant_id")));  // 继承-始终使用维度自带的标准词应用
                    } else {
                        jsonObject.put("applicationCodes", context.get("applicationCodes"));
                    }
                    // Synonym-based words copy standard_name, match_words, entity_type and
                    // synonyms unchanged and take the context version, so they match the shape of
                    // the schema words plus a synonyms field.
                    jsonObject.put("version", context.getString("version"));
                    jsonObject.put("standard_name", standardSynonymsWord.get("standard_name"));
                    jsonObject.put("match_words", standardSynonymsWord.get("match_words"));
                    jsonObject.put("entity_type", standardSynonymsWord.get("entity_type"));
                    jsonObject.put("synonyms",standardSynonymsWord.get("synonyms"));
                    accurateStandardWords.add(jsonObject);
                }
            }
        }else  {
            // 如果维度搜索不出，直接返回
            log.info("目标或维度为空");
            // Reached when both sources were empty before filtering; the code stays the success
            // code set at creation, and only the result text changes.
            logCheckDto.setResult("未检索到维度同义词");
            logCheckDtos.add(logCheckDto);
            return Output.through().keep("logCheckDtos", logCheckDtos);
        }

        // The "explain:" marker is removed before matching; filterLongestStandardWordsV3 chooses
        // which candidates the question text selects.
        String questionMsg = context.getObject("question", Question.class).getMessage().replace("explain:", "");
        List<JSONObject> dimensionStandardWords = DataProcessAfterSearchExecutor.filterLongestStandardWordsV3(accurateStandardWords, questionMsg);
        // An empty match result is logged as a warning that points to the developers.
        if(CollectionUtils.isEmpty(dimensionStandardWords)) {
            log.info("维度按最长词匹配后为空");
            logCheckDto.setResult("维度按最长词匹配后为空");
            logCheckDto.setCode(LogUtils.WARING);
            logCheckDto.setSuggestion("请联系开发人员");
            logCheckDtos.add(logCheckDto);
            return Output.through().keep("logCheckDtos", logCheckDtos);
        }
        Set<JSONObject> filterDimensionStandardWords =new HashSet<>();
        for (JSONObject dimensionStandardWord : dimensionStandardWords) {
            String standardName = dimensionStandardWord.getString("standard_name");
            // Each selected word is compared with every schema field, including the numeric and
            // untitled ones skipped earlier. The field title is written onto the word when
            // standard_name equals the title or its simplified or traditional form.
            for (Object schemaObject : schemaJsonArray) {
                JSONObject fieldSchema = (JSONObject) schemaObject;
                String title = fieldSchema.getString("title");
                // translate is called once per word-field pair, so 3 words against 20 fields make
                // 60 translation calls.
                JSONObject cnAndTwTitle = translate(title);
                String simplified_title = cnAndTwTitle.getString("zh_CN"); // 简体
                String traditional__title = cnAndTwTitle.getString("zh_TW"); // 繁体
                if (standardName.equals(title) || standardName.equals(simplified_title) || standardName.equals(traditional__title)) {
                    dimensionStandardWord.put("title", title);
                    filterDimensionStandardWords.add(dimensionStandardWord);
                }
            }
        }

        List<JSONObject> jsonObjects = new ArrayList<>(filterDimensionStandardWords);
        Set<String> seen = new HashSet<>();
        // Words are further deduplicated on title plus compare_field, keeping the first in HashSet
        // iteration order. A missing compare_field becomes "null" in the key, so title "区域" with
        // none gives "区域null".
        List<JSONObject> distinctDimensionStandardWords = jsonObjects.stream()
                .filter(json -> {
                    String title = json.getString("title");
                    String compareField = json.getString("compare_field");
                    return seen.add(title + compareField);
                })
                .collect(Collectors.toList());
        // On success the log result holds the JSON of the final words; the words go out as
        // "distinctDimensionStandardWords" and the log list is kept.
        logCheckDto.setResult(JSONObject.toJSONString(distinctDimensionStandardWords));
        logCheckDtos.add(logCheckDto);
        log.info("distinctDimensionStandardWords====={}", distinctDimensionStandardWords);
        return Output.through("distinctDimensionStandardWords", distinctDimensionStandardWords).keep("logCheckDtos", logCheckDtos);
    }

    /**
     * Looks up TranslateService from the Spring context on every call; the caller reads the result
     * under "zh_CN" and "zh_TW".
     */
    private JSONObject translate(String key) {
        TranslateService bean = SpringContextUtil.getBean(TranslateService.class);
        return bean.cnAndTw(key);
    }
}
