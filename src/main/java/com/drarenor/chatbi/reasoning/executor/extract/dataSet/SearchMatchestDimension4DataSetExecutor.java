/*
 * Builds the dimension words matched in a data-set question and records a diagnostic entry for the
 * run. doProcess stops early when the synonym.old.switch property is true or when final_metric is
 * empty. Otherwise it turns the non-numeric fieldSchema titles of each metric into candidates,
 * using the user's zh_TW or zh_CN title when one exists. It then keeps the dimension synonyms that
 * belong to the first metric's application or to a tenant, and appends them. The longest-word
 * filter runs on the question, and the matches are de-duplicated by title plus compare field.
 * Every exit after the metric check appends a LogCheckDto to the shared logCheckDtos list and
 * returns that list.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.DataTypeCode;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.executor.extract.DataProcessAfterSearchExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

public class SearchMatchestDimension4DataSetExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(SearchMatchestDimension4DataSetExecutor.class);

    public static final String SPLITE = "&&&&";

    @Override
    public boolean onCondition(JSONObject context) {
        // Same key gate as the data-set metric executor.
        return context.containsKey("scelect_dataSet");
    }

    /**
     * 需要基于【检索指标】的工作流节点在数据处理之后进行
     */
    @Override
    public Output doProcess(JSONObject context) {
        Environment environment = SpringContextUtil.getBean(Environment.class);
        // The property reads as null when unset; only an explicit true skips the step, so an
        // absent property lets the step run.
        Boolean synonymOldSwitch = environment.getProperty("synonym.old.switch", Boolean.class);
        log.info("搜索维度是否走老es开关:{}", synonymOldSwitch);
        if(!Objects.isNull(synonymOldSwitch) && synonymOldSwitch){
            return Output.through();
        }
        List<JSONObject> dimensionStandardSynonymsWords = (List<JSONObject>) context.getOrDefault("dimension_standard_synonyms_words", new ArrayList<JSONObject>());
        List<JSONObject> metrics = (List<JSONObject>) context.getOrDefault("final_metric", new ArrayList<JSONObject>());
        // An existing list from earlier steps is reused so their entries are kept; otherwise a new
        // CopyOnWriteArrayList is started and returned through keep on the later exits.
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos"))?new CopyOnWriteArrayList<>():(List<LogCheckDto>)context.get("logCheckDtos");
        LogCheckDto logCheckDto = new LogCheckDto();
        // The entry starts as SUCCESS with the raw synonym list as its parameter; each exit below
        // sets the result, and the warning exits also overwrite the code and suggestion before
        // adding it.
        logCheckDto.buildParams("SearchMatchestDimension", LogUtils.SUCCESS, dimensionStandardSynonymsWords.toString(),"","");
        // This exit adds no log entry.
        if(CollectionUtils.isEmpty(metrics)) {
            log.error("检索维度时发现指标为空");
            return Output.through();
        }
        // 把检索【数据集】提取的维度变成同义词的形式
        List<JSONObject> accurateStandardWords = new ArrayList<>();
        // 获取当前用户语言
        String locale = context.getObject("question", Question.class).getLocale();
        for(JSONObject metric : metrics){
            if(CollectionUtils.isEmpty(metric.getJSONArray("fieldSchema"))) {
                continue;
            }
            for(Object o : metric.getJSONArray("fieldSchema")) {
                JSONObject fieldSchema = (JSONObject) o;
                // A field qualifies only if it has a non-empty dataType that is not NUMERIC and a
                // non-empty title; fields with no dataType are skipped.
                if(!StringUtils.isEmpty(fieldSchema.getString("dataType")) && !DataTypeCode.NUMERIC.getCode().equalsIgnoreCase(fieldSchema.getString("dataType")) && !StringUtils.isEmpty(fieldSchema.getString("title")) ) {
                    JSONObject jsonObject = new JSONObject();
                    String standard_name = fieldSchema.getString("title");
                    // 判断用户语言 - 双语字段取指定语言标题
                    if (locale.equalsIgnoreCase("zh_TW") && Objects.nonNull(fieldSchema.getJSONObject("lang")) && Objects.nonNull(fieldSchema.getJSONObject("lang").getJSONObject("title")) && StringUtils.isNotEmpty(fieldSchema.getJSONObject("lang").getJSONObject("title").getString("zh_TW"))) {
                        standard_name = fieldSchema.getJSONObject("lang").getJSONObject("title").getString("zh_TW");
                    } else if (locale.equalsIgnoreCase("zh_CN") && Objects.nonNull(fieldSchema.getJSONObject("lang")) && Objects.nonNull(fieldSchema.getJSONObject("lang").getJSONObject("title")) && StringUtils.isNotEmpty(fieldSchema.getJSONObject("lang").getJSONObject("title").getString("zh_CN"))) {
                        standard_name = fieldSchema.getJSONObject("lang").getJSONObject("title").getString("zh_CN");
                    }
                    // The metric's raw applicationCode value becomes a one-element list, and
                    // version comes from the same metric.
                    jsonObject.put("applicationCodes", Arrays.asList(metric.get("applicationCode")));
                    jsonObject.put("version", metric.getString("version"));
                    jsonObject.put("standard_name", standard_name);
                    jsonObject.put("match_words", Arrays.asList(standard_name));
                    jsonObject.put("entity_type", "维度");
                    accurateStandardWords.add(jsonObject);
                }
            }
        }
        // Without any dimension synonyms and without field-derived dimensions the step ends here.
        if((CollectionUtils.isEmpty(dimensionStandardSynonymsWords)&&CollectionUtils.isEmpty(accurateStandardWords))||CollectionUtils.isEmpty(metrics)){
            log.info("指标或维度为空");
            logCheckDto.setResult("未检索到维度同义词");
            logCheckDtos.add(logCheckDto);
            return Output.through().keep("logCheckDtos",logCheckDtos);
        }
        // 指标元素 - 获取指标所属应用
        String applicationCode = metrics.get(0).getString("applicationCode");
        // 同义词元素 - 过滤指标所属应用下的维度
        dimensionStandardSynonymsWords = dimensionStandardSynonymsWords.stream().filter(dimension -> {
            // A synonym is kept when its assistant_id equals that code or when it has any
            // non-empty tenant_id.
            if(applicationCode.equals(dimension.getString("assistant_id")) || StringUtils.isNotEmpty(dimension.getString("tenant_id"))) return true;
            else return false;
        }).collect(Collectors.toList());
        // Field-derived candidates alone are enough to continue; this warning exit fires only when
        // filtering removed every synonym and no field gave a dimension.
        if(CollectionUtils.isEmpty(dimensionStandardSynonymsWords)&&CollectionUtils.isEmpty(accurateStandardWords)){
            log.info("维度按指标应用过滤后为空");
            logCheckDto.setResult("指标所属的应用下未找到维度的同义词");
            logCheckDto.setCode(LogUtils.WARING);
            String suggestion="1.打开同义词配置页面。\n" +
                    "2.为维度添加或修改同义词，确保其准确反映维度含义。\n" +
                    "3.保存配置，检查系统是否正常运行，否则联系平台技术支持人员。";
            logCheckDto.setSuggestion(suggestion);
            logCheckDtos.add(logCheckDto);
            return Output.through().keep("logCheckDtos",logCheckDtos);
        }
        if(CollectionUtils.isNotEmpty(dimensionStandardSynonymsWords)) { // 指标所属应用下存在维度同义词
            for(JSONObject standardSynonymsWord : dimensionStandardSynonymsWords) {
                JSONObject jsonObject = new JSONObject();
                // Application-scoped synonyms take their own assistant_id as the single code,
                // while tenant-scoped ones take the context's applicationCodes value as it stands.
                if(StringUtils.isEmpty(standardSynonymsWord.getString("tenant_id"))) { // 应用下的维度同义词
                    jsonObject.put("applicationCodes", Arrays.asList(standardSynonymsWord.getString("assistant_id")));
                } else { // 租户下的维度同义词
                    jsonObject.put("applicationCodes", context.get("applicationCodes"));
                }
                // Unlike field-derived entries, version here comes from the context, not from a
                // metric.
                jsonObject.put("version", context.getString("version"));
                jsonObject.put("standard_name", standardSynonymsWord.get("standard_name"));
                jsonObject.put("match_words", standardSynonymsWord.get("match_words"));
                jsonObject.put("entity_type", standardSynonymsWord.get("entity_type"));
                jsonObject.put("synonyms", standardSynonymsWord.get("synonyms"));
                accurateStandardWords.add(jsonObject);
            }
        }

        // Matching uses only the message with explain: removed; unlike the metric step, there is
        // no translation fallback.
        String questionMsg = context.getObject("question", Question.class).getMessage().replace("explain:", "");
        List<JSONObject> dimensionStandardWords = DataProcessAfterSearchExecutor.filterLongestStandardWordsV3(accurateStandardWords, questionMsg);
        if(CollectionUtils.isEmpty(dimensionStandardWords)) {
            log.info("维度按最长词匹配后为空");
            logCheckDto.setResult("维度按最长词匹配后为空");
            logCheckDto.setCode(LogUtils.WARING);
            logCheckDto.setSuggestion("请联系开发人员");
            logCheckDtos.add(logCheckDto);
            return Output.through().keep("logCheckDtos",logCheckDtos);
        }
        Set<JSONObject> filterDimensionStandardWords;
        // With scelect_dataSet every match is kept. Without it, a match is kept only when its
        // standard_name equals a field's title or its zh_TW or zh_CN lang title, and the field's
        // plain title is written onto the word.
        if(context.containsKey("scelect_dataSet")) {
            // A HashSet of JSONObject drops entries with equal map content, and its iteration
            // order does not follow the match order.
            filterDimensionStandardWords = new HashSet<>(dimensionStandardWords);
        } else {
            filterDimensionStandardWords = new HashSet<>();
            for (JSONObject dimensionStandardWord : dimensionStandardWords) {
                String standardName = dimensionStandardWord.getString("standard_name");
                for (JSONObject metric : metrics) {
                    JSONArray fieldSchemas = (JSONArray) metric.getOrDefault("fieldSchema", new JSONArray());
                    for(Object obj : fieldSchemas) {
                        JSONObject fieldSchema = (JSONObject) obj;
                        String title = fieldSchema.getString("title");
                        JSONObject lang = (JSONObject) fieldSchema.getOrDefault("lang", new JSONObject());
                        JSONObject langTitle = (JSONObject) lang.getOrDefault("title", new JSONObject());
                        String langTitleZH_TW = langTitle.getString("zh_TW");
                        String langTitleZH_CN = langTitle.getString("zh_CN");
                        if(standardName.equals(title) || standardName.equals(langTitleZH_TW) || standardName.equals(langTitleZH_CN)) {
                            dimensionStandardWord.put("title", title);
                            filterDimensionStandardWords.add(dimensionStandardWord);
                        }
                    }
                }
            }
        }
        List<JSONObject> jsonObjects = new ArrayList<>(filterDimensionStandardWords);

        // Use a HashSet to keep track of seen names
        Set<String> seen = new HashSet<>();
        // Filter the list using the seen set
        List<JSONObject> distinctDimensionStandardWords = jsonObjects.stream()
                .filter(json -> {
                    String title = json.getString("title");
                    String compareField = json.getString("compare_field");
                    // A word with no title gives a key starting with the text null, so all
                    // untitled words with the same compare_field collapse into one.
                    return seen.add(title+compareField);
                })
                .collect(Collectors.toList());

        // On this path the entry keeps SUCCESS and stores the de-duplicated words as a JSON
        // string.
        logCheckDto.setResult(JSONObject.toJSONString(distinctDimensionStandardWords));
        logCheckDtos.add(logCheckDto);
        return Output.through("distinctDimensionStandardWords", distinctDimensionStandardWords).keep("logCheckDtos",logCheckDtos);
    }


}
