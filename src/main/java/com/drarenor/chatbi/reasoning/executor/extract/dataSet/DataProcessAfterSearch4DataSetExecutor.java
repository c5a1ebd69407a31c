/*
 * Turns the synonym words found by search into hint sentences and a standard lexicon for the
 * dataset flow. processEntityTypeWords merges tenant and application words, drops entries typed 目标
 * or 维度, and tags each remaining word with application codes. It then makes two passes: one over
 * all remaining words builds the schema-check hint sentences, and one over the words kept by the
 * shared schema filter builds the prompt hint sentences and lexicon entries. doProcess returns
 * that result and appends a success entry to the shared logCheckDtos list.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.executor.extract.DataProcessAfterSearch4MetricExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProcessAfterSearch4DataSetExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(DataProcessAfterSearch4DataSetExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        // Runs only when the scelect_dataSet key is in the context.
        return context.containsKey("scelect_dataSet");
    }

    @Override
    public Output doProcess(JSONObject context) {
        Output output = this.processEntityTypeWords(context);
        // Reuses the list already in the context so entries from earlier executors are kept. A new
        // thread-safe list is created only when none exists.
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
        LogCheckDto logCheckDto = new LogCheckDto();
        List<JSONObject> input = (List<JSONObject>) context.getOrDefault("originalStandardWords", new ArrayList<>());
        // The step name recorded is the metric-flow name, and the logged input is
        // originalStandardWords, not the words processed here.
        logCheckDto.buildParams("DataProcessAfterSearch4Metric", LogUtils.SUCCESS, JSONObject.toJSONString(input), "", "");
        logCheckDtos.add(logCheckDto);
        return output.keep("logCheckDtos",logCheckDtos);
    }


    /**
     * Returns Output.through() with no keys when no word survives the type filter. Otherwise it
     * returns the four hint sets and standard_lexicon. The word objects are changed in place, so
     * applicationCodes also appears on the objects held in the context lists.
     */
    private Output processEntityTypeWords(JSONObject context) {
        List<JSONObject> tenantSynonymWords = (List<JSONObject>) context.getOrDefault("tenant_synonym_words",new ArrayList<>());
        List<JSONObject> appSynonymwords = (List<JSONObject>) context.getOrDefault("app_synonym_words",new ArrayList<>());
        List<JSONObject> standardWords = new ArrayList<>();
        standardWords.addAll(tenantSynonymWords);
        standardWords.addAll(appSynonymwords);
        standardWords = standardWords.stream().filter(standardWord -> (!standardWord.getString("entity_type").equals("目标") && !standardWord.getString("entity_type").equals("维度"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(standardWords)) {
            return Output.through();
        }

        for (JSONObject standardWord : standardWords) {
            // A word without tenant_id gets a one-element list holding its own assistant_id. A
            // word with a tenant_id gets the request's applicationCodes from the context.
            if (StringUtils.isEmpty(standardWord.getString("tenant_id"))) {
                standardWord.put("applicationCodes", Arrays.asList(standardWord.getString("assistant_id")));
            } else {
                standardWord.put("applicationCodes", context.get("applicationCodes"));
            }
        }
        // Only this filtered subset feeds the prompt hints and the lexicon; the full list still
        // feeds the schema-check hints below.
        List<JSONObject> standardWordsFiltered = DataProcessAfterSearch4MetricExecutor.filterSchemaStandardWords(standardWords, context);


        // Sets make words that produce identical sentences appear once; HashSet keeps no order.
        Set<String> appendFilterWords = new HashSet<>();
        Set<String> appendSpecailFilterWords = new HashSet<>();

        List<Map<String, Object>> standardLexiconList = new ArrayList<>();
        List<String> standardWordList = new ArrayList<>();

        Set<String> appendFilterWords4SchemasCheck = new HashSet<>();
        Set<String> appendSpecailFilterWords4SchemasCheck = new HashSet<>();


        // The synonym list is the GPT-selected synonyms when present, else just standard_name. A
        // sentence is made when standard_name is non-blank, longer than one character and not all
        // digits, or when GPT synonyms exist; standard_name is appended if missing. Example:
        // standard_name 华东, GPT synonyms [华东区], entity_type 区域 gives "[华东区, 华东]是区域" and "「[华东区,
        // 华东]」是区域". A name such as "A" or "12" with no GPT synonyms gives nothing.
        standardWords.forEach(standardWord -> {
            List<String> synonyms = new ArrayList<>();
            if (CollectionUtils.isEmpty(standardWord.getJSONArray("synonyms_select_by_gpt"))) {
                synonyms.add(standardWord.getString("standard_name"));
            } else {
                synonyms.addAll(standardWord.getJSONArray("synonyms_select_by_gpt").stream().map(Object::toString).collect(Collectors.toList()));
            }

            if ((org.apache.commons.lang.StringUtils.isNotBlank(standardWord.getString("standard_name")) && org.apache.commons.lang.StringUtils.length(standardWord.getString("standard_name")) > 1 && !org.apache.commons.lang.StringUtils.isNumeric(standardWord.getString("standard_name"))) || CollectionUtils.isNotEmpty(standardWord.getJSONArray("synonyms_select_by_gpt"))) {
                if (!synonyms.contains(standardWord.getString("standard_name"))) synonyms.add(standardWord.getString("standard_name"));
                appendFilterWords4SchemasCheck.add(String.format("%s是%s", synonyms, standardWord.getString("entity_type")));
                appendSpecailFilterWords4SchemasCheck.add(String.format("「%s」是%s", synonyms, standardWord.getString("entity_type")));
            }
        });

        // Applies the same sentence rule to the filtered words. Each filtered word also adds its
        // non-empty standard_name to standardWordList and adds one lexicon entry.
        standardWordsFiltered.forEach(standardWord -> {
            List<String> synonyms = new ArrayList<>();
            if (CollectionUtils.isEmpty(standardWord.getJSONArray("synonyms_select_by_gpt"))) {
                synonyms.add(standardWord.getString("standard_name"));
            } else {
                synonyms.addAll(standardWord.getJSONArray("synonyms_select_by_gpt").stream().map(Object::toString).collect(Collectors.toList()));
            }

            if (org.apache.commons.lang.StringUtils.isNotEmpty(standardWord.getString("standard_name")))
                standardWordList.add(standardWord.getString("standard_name"));


            if ((org.apache.commons.lang.StringUtils.isNotBlank(standardWord.getString("standard_name")) && org.apache.commons.lang.StringUtils.length(standardWord.getString("standard_name")) > 1 && !org.apache.commons.lang.StringUtils.isNumeric(standardWord.getString("standard_name"))) || CollectionUtils.isNotEmpty(standardWord.getJSONArray("synonyms_select_by_gpt"))) {
                if (!synonyms.contains(standardWord.getString("standard_name"))) synonyms.add(standardWord.getString("standard_name"));
                appendFilterWords.add(String.format("%s是%s", synonyms, standardWord.getString("entity_type")));
                appendSpecailFilterWords.add(String.format("「%s」是%s", synonyms, standardWord.getString("entity_type")));
            }
            // In each lexicon entry, c_name takes entity_type and Synonyms_aliases holds the raw
            // synonyms string. synonyms holds that string parsed as a list, or an empty list when
            // the string is empty. match_words holds the GPT-selected synonyms and is null when
            // they are absent.
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("c_name", standardWord.getString("entity_type"));
            jsonObject1.put("standard_name", standardWord.getString("standard_name"));
            jsonObject1.put("Synonyms_aliases", standardWord.getString("synonyms"));
            jsonObject1.put("synonyms", StringUtils.isNotEmpty(standardWord.getString("synonyms")) ? standardWord.getObject("synonyms", List.class) : new ArrayList<>());
            jsonObject1.put("match_words", standardWord.getJSONArray("synonyms_select_by_gpt"));
            standardLexiconList.add(jsonObject1);
        });
        //将keys追加到context中
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appendFilterQ", appendFilterWords);
        jsonObject.put("appendSpecailFilterQ", appendSpecailFilterWords);
        jsonObject.put("appendFilterWords4SchemasCheck", appendFilterWords4SchemasCheck);
        jsonObject.put("appendSpecailFilterWords4SchemasCheck", appendSpecailFilterWords4SchemasCheck);
        jsonObject.put("standard_lexicon", standardLexiconList);
        // Output.through carries the hint sets and standard_lexicon under these keys.
        return Output.through(jsonObject);
    }
}
