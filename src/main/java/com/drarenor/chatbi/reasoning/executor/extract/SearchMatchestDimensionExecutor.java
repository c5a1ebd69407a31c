/*
 * Finds the dimensions (non-numeric metric fields) that a question refers to, for a request with a
 * selected metric. The non-numeric fields of the "final_metric" entries become standard words,
 * each named by its locale title. Configured dimension synonyms that belong to the first metric's
 * application, or that carry a tenant, are added to them. The pooled words and the question text
 * go to DataProcessAfterSearchExecutor.filterLongestStandardWordsV3. Unless a data set was
 * selected, a surviving word must equal some metric field title; one word is then kept per title
 * and compare-field pair. Every exit after the switch check adds one LogCheckDto to the shared
 * "logCheckDtos" list and returns that list in the output.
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

public class SearchMatchestDimensionExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(SearchMatchestDimensionExecutor.class);
    public static final String SPLITE = "&&&&";

    @Override
    public boolean onCondition(JSONObject context) {
        // The step runs only when the context holds the "scelect_metric" key; the value itself is
        // never read here.
        return context.containsKey("scelect_metric");
    }

    @Override
    public Output doProcess(JSONObject context) {

        Environment environment = SpringContextUtil.getBean(Environment.class);
        // The switch is read from the Spring Environment on every call, and a missing property
        // counts as on, so this step does work only when "synonym.old.switch" is explicitly false.
        Boolean synonymOldSwitch = environment.getProperty("synonym.old.switch", Boolean.class);
        log.info("\u641c\u7d22\u7ef4\u5ea6\u662f\u5426\u8d70\u8001es\u5f00\u5173:{}", synonymOldSwitch);
        // the old ES based search handles dimensions when the switch is on
        if (Objects.isNull(synonymOldSwitch) || synonymOldSwitch) {
            return Output.through();
        }

        // Missing context keys fall back to empty lists, so later code never sees null here; the
        // casts are unchecked and assume earlier steps stored lists of JSONObject.
        List<JSONObject> dimensionStandardSynonymsWords = (List<JSONObject>) context.getOrDefault("dimension_standard_synonyms_words", new ArrayList<>());
        List<JSONObject> metrics = (List<JSONObject>) context.getOrDefault("final_metric", new ArrayList<>());
        // An existing log list from earlier steps is reused so entries accumulate across the
        // pipeline; a new copy-on-write list is created only when none exists.
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
        LogCheckDto logCheckDto = new LogCheckDto();
        // One log entry is built up front with SUCCESS and the raw synonym list as its input; each
        // later exit sets its result (and sometimes code and suggestion) before adding it.
        logCheckDto.buildParams("SearchMatchestDimension", LogUtils.SUCCESS, dimensionStandardSynonymsWords.toString(), "", "");
        if (CollectionUtils.isEmpty(metrics)) {
            log.error("\u68c0\u7d22\u7ef4\u5ea6\u65f6\u53d1\u73b0\u6307\u6807\u4e3a\u7a7a");
            return Output.through();
        }
        // The question's locale decides which localized title names each field word below.
        String locale = context.getObject("question", Question.class).getLocale();

        // non-numeric fields of the metrics become standard words under their localized title
        List<JSONObject> accurateStandardWords = new ArrayList<>();
        metrics.stream().forEach(metric -> {
            // A metric without a fieldSchema array contributes no field words.
            if (CollectionUtils.isEmpty(metric.getJSONArray("fieldSchema"))) {
                return;
            }
            metric.getJSONArray("fieldSchema").stream().forEach(o -> {
                JSONObject fieldSchema = (JSONObject) o;
                // A field qualifies only with a non-empty dataType that is not NUMERIC (compared
                // case-insensitively) and a non-empty title; e.g. dataType "string" titled
                // "Region" qualifies, while dataType "numeric" never does.
                if (!(StringUtils.isEmpty(fieldSchema.getString("dataType")) || DataTypeCode.NUMERIC.getCode().equalsIgnoreCase(fieldSchema.getString("dataType")) ||
                        StringUtils.isEmpty(fieldSchema.getString("title")))) {

                    JSONObject jsonObject = new JSONObject();
                    String standard_name = fieldSchema.getString("title");

                    // For locale zh_TW or zh_CN (any case), a non-empty lang.title entry for that
                    // locale replaces the plain title; any other locale, or a missing translation,
                    // keeps the plain title.
                    if (locale.equalsIgnoreCase("zh_TW") && Objects.nonNull(fieldSchema.getJSONObject("lang")) &&
                            Objects.nonNull(fieldSchema.getJSONObject("lang").getJSONObject("title")) &&
                            StringUtils.isNotEmpty(fieldSchema.getJSONObject("lang").getJSONObject("title").getString("zh_TW")
                            )
                    ) {
                        standard_name = fieldSchema.getJSONObject("lang").getJSONObject("title").getString("zh_TW");
                    } else if (locale.equalsIgnoreCase("zh_CN") && Objects.nonNull(fieldSchema.getJSONObject("lang")) &&
                            Objects.nonNull(fieldSchema.getJSONObject("lang").getJSONObject("title")) &&
                            StringUtils.isNotEmpty(fieldSchema.getJSONObject("lang").getJSONObject("title").getString("zh_CN"))) {
                        standard_name = fieldSchema.getJSONObject("lang").getJSONObject("title").getString("zh_CN");
                    }

                    // Field words carry their own metric's application code and version, and match
                    // only on their own standard name.
                    jsonObject.put("applicationCodes", Arrays.asList(metric.get("applicationCode")));
                    jsonObject.put("version", metric.getString("version"));
                    jsonObject.put("standard_name", standard_name);
                    jsonObject.put("match_words", Arrays.asList(standard_name));
                    jsonObject.put("entity_type", "\u7ef4\u5ea6");
                    accurateStandardWords.add(jsonObject);

                }

            });

        });
        // An empty synonym list ends the step here only when field titles above produced no words
        // either.
        if ((CollectionUtils.isEmpty(dimensionStandardSynonymsWords) && CollectionUtils.isEmpty(accurateStandardWords)) || CollectionUtils.isEmpty(metrics)) {
            // On this exit the log entry keeps code SUCCESS; only its result text is set.
            log.info("\u6307\u6807\u6216\u7ef4\u5ea6\u4e3a\u7a7a");
            logCheckDto.setResult("\u672a\u68c0\u7d22\u5230\u7ef4\u5ea6\u540c\u4e49\u8bcd");
            logCheckDtos.add(logCheckDto);
            return Output.through().keep("logCheckDtos", logCheckDtos);
        }

        // Only the first metric's applicationCode drives the filter: a synonym passes when its
        // assistant_id equals it, or when it has any non-empty tenant_id regardless of assistant.
        String applicationCode = metrics.get(0).getString("applicationCode");
        // keep synonyms of the first metric's application and tenant-level synonyms
        dimensionStandardSynonymsWords = dimensionStandardSynonymsWords.stream().filter(dimension -> {
            if (applicationCode.equals(dimension.getString("assistant_id")) || StringUtils.isNotEmpty(dimension.getString("tenant_id"))) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        // This exit is reached only when no synonym survived the filter and no field word exists;
        // unlike the earlier exit, it downgrades the entry to WARING and adds a suggestion.
        if (CollectionUtils.isEmpty(dimensionStandardSynonymsWords) && CollectionUtils.isEmpty(accurateStandardWords)) {
            log.info("\u7ef4\u5ea6\u6309\u6307\u6807\u5e94\u7528\u8fc7\u6ee4\u540e\u4e3a\u7a7a");
            logCheckDto.setResult("\u6307\u6807\u6240\u5c5e\u7684\u5e94\u7528\u4e0b\u672a\u627e\u5230\u7ef4\u5ea6\u7684\u540c\u4e49\u8bcd");
            logCheckDto.setCode(LogUtils.WARING);
            logCheckDto.setSuggestion("1.\u6253\u5f00\u540c\u4e49\u8bcd\u914d\u7f6e\u9875\u9762\u3002\n" +
                    "2.\u4e3a\u7ef4\u5ea6\u6dfb\u52a0\u6216\u4fee\u6539\u540c\u4e49\u8bcd\uff0c\u786e\u4fdd\u5176\u51c6\u786e\u53cd\u6620\u7ef4\u5ea6\u542b\u4e49\u3002\n" +
                    "3.\u4fdd\u5b58\u914d\u7f6e\uff0c\u68c0\u67e5\u7cfb\u7edf\u662f\u5426\u6b63\u5e38\u8fd0\u884c\uff0c\u5426\u5219\u8054\u7cfb\u5e73\u53f0\u6280\u672f\u652f\u6301\u4eba\u5458\u3002");
            logCheckDtos.add(logCheckDto);
            return Output.through().keep("logCheckDtos", logCheckDtos);
        }
        if (CollectionUtils.isNotEmpty(dimensionStandardSynonymsWords)) {
            // Synonym entries are appended after the field words in the same pool, so both kinds
            // compete in the longest-word matching.
            for (JSONObject standardSynonymsWord : dimensionStandardSynonymsWords) {
                JSONObject jsonObject = new JSONObject();
                // tenant-level synonyms apply to all application codes of the request
                if (StringUtils.isEmpty(standardSynonymsWord.getString("tenant_id"))) {
                    // Application-level synonyms are scoped to their own assistant_id, as a
                    // one-element list.
                    jsonObject.put("applicationCodes", Arrays.asList(standardSynonymsWord.getString("assistant_id")));
                } else {
                    jsonObject.put("applicationCodes", context.get("applicationCodes"));
                }
                // Unlike field words, synonym entries take the version from the request context
                // and also copy the synonym's match_words, entity_type and synonyms.
                jsonObject.put("version", context.getString("version"));
                jsonObject.put("standard_name", standardSynonymsWord.get("standard_name"));
                jsonObject.put("match_words", standardSynonymsWord.get("match_words"));
                jsonObject.put("entity_type", standardSynonymsWord.get("entity_type"));
                jsonObject.put("synonyms", standardSynonymsWord.get("synonyms"));
                accurateStandardWords.add(jsonObject);
            }
        }
        // Every "explain:" marker is removed from the message, so the marker never takes part in
        // word matching.
        String questionMsg = context.getObject("question", Question.class).getMessage().replace("explain:", "");

        List<JSONObject> dimensionStandardWords = DataProcessAfterSearchExecutor.filterLongestStandardWordsV3(accurateStandardWords, questionMsg);
        // No pooled word matched the question text; this exit records a WARING entry.
        if (CollectionUtils.isEmpty(dimensionStandardWords)) {
            log.info("\u7ef4\u5ea6\u6309\u6700\u957f\u8bcd\u5339\u914d\u540e\u4e3a\u7a7a");
            logCheckDto.setResult("\u7ef4\u5ea6\u6309\u6700\u957f\u8bcd\u5339\u914d\u540e\u4e3a\u7a7a");
            logCheckDto.setCode(LogUtils.WARING);
            logCheckDto.setSuggestion("\u8bf7\u8054\u7cfb\u5f00\u53d1\u4eba\u5458");
            logCheckDtos.add(logCheckDto);
            return Output.through().keep("logCheckDtos", logCheckDtos);
        }
        Set<JSONObject> filterDimensionStandardWords = null;
        if (context.containsKey("scelect_dataSet")) {
            // With a data set selected, every matched word is kept; the set only drops entries
            // that are equal as whole JSON objects.
            filterDimensionStandardWords = new HashSet<>(dimensionStandardWords);
        } else {
            // keep only words that match a field title of the metrics
            filterDimensionStandardWords = new HashSet<>();
            for (JSONObject dimensionStandardWord : dimensionStandardWords) {
                String standardName = dimensionStandardWord.getString("standard_name");
                for (JSONObject metric : metrics) {
                    JSONArray fieldSchemas = (JSONArray) metric.getOrDefault("fieldSchema", new JSONArray());
                    for (Object obj : fieldSchemas) {
                        JSONObject fieldSchema = (JSONObject) obj;
                        String title = fieldSchema.getString("title");

                        JSONObject lang = (JSONObject) fieldSchema.getOrDefault("lang", new JSONObject());
                        JSONObject langTitle = (JSONObject) lang.getOrDefault("title", new JSONObject());
                        String langTitleZH_TW = langTitle.getString("zh_TW");
                        String langTitleZH_CN = langTitle.getString("zh_CN");

                        // A word matches a field when its standard name equals the plain title or
                        // either localized title. The plain title is then written onto the word
                        // under "title", so a word named by its zh_TW title maps back to the base
                        // title.
                        if (standardName.equals(title)
                                || standardName.equals(langTitleZH_TW)
                                || standardName.equals(langTitleZH_CN)) {
                            dimensionStandardWord.put("title", title);
                            filterDimensionStandardWords.add(dimensionStandardWord);
                        }
                    }
                }
            }
        }
        // drop duplicates by title and compare field
        List<JSONObject> jsonObjects = new ArrayList<>(filterDimensionStandardWords);
        Set<String> seen = new HashSet<>();
        // The key is title and compare_field concatenated, and the first word seen wins; the
        // HashSet iteration order decides which duplicate that is. A word with neither key gets
        // the key "nullnull", so only one such word survives.
        List<JSONObject> distinctDimensionStandardWords = jsonObjects.stream()
                .filter(json -> {
                    String title = json.getString("title");
                    String compareField = json.getString("compare_field");
                    return seen.add(title + compareField);
                })
                .collect(Collectors.toList());
        // The success result records the final list as JSON, and the same list is returned under
        // "distinctDimensionStandardWords".
        logCheckDto.setResult(JSONObject.toJSONString(distinctDimensionStandardWords));
        logCheckDtos.add(logCheckDto);
        return Output.through("distinctDimensionStandardWords", distinctDimensionStandardWords).keep("logCheckDtos", logCheckDtos);
    }
}
