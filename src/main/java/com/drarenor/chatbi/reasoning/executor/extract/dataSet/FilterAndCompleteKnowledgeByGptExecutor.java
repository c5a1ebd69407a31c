/*
 * Narrows the knowledge candidates in the context to the ones the GPT step kept under
 * KnowledgeFilter, and returns them through one Output. Codes in
 * business_knowledge_result.selected_knowledge filter four lists: noun knowledge, personal
 * knowledge, tenant synonym words and app synonym words. Each kept entry gets compare_field, and
 * synonym words also get synonyms_select_by_gpt, taken from its matching selected entry. Codes in
 * habit_knowledge_result filter allHabitualknowledges in a separate try block, so a failure in one
 * section does not undo the other. Every keep is chained on the same Output.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 知识筛选结果补全返回值
 */
public class FilterAndCompleteKnowledgeByGptExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(FilterAndCompleteKnowledgeByGptExecutor.class);

    @Override
    public Output doProcess(JSONObject context) {
        JSONObject res = context.getJSONObject("KnowledgeFilter");
        Output throughResult = Output.through();
        // With no filter result at all, each listed knowledge key is kept as an empty list and the
        // method stops.
        if (MapUtils.isEmpty(res)) {
            return throughResult.keep("allHabitualknowledges", new ArrayList<>())
                    .keep("allNounknowledges", new ArrayList<>())
                    .keep("personalKnowledges", new ArrayList<>())
                    .keep("standardSynonymsWords", new ArrayList<>())
                    .keep("dimension_standard_synonyms_words", new ArrayList<>());
        }
        // When no business knowledge is selected, the method returns here, so
        // habit_knowledge_result is not read and allHabitualknowledges is not kept in this case.
        if (MapUtils.isEmpty(res.getJSONObject("business_knowledge_result")) || CollectionUtils
                .isEmpty(res.getJSONObject("business_knowledge_result").getJSONArray("selected_knowledge"))) {
            return throughResult.keep("allNounknowledges", new ArrayList<>())
                    .keep("personalKnowledges", new ArrayList<>())
                    .keep("standardSynonymsWords", new ArrayList<>())
                    .keep("dimension_standard_synonyms_words", new ArrayList<>());
        }
        try {
            JSONArray selectedKnowledges = res.getJSONObject("business_knowledge_result").getJSONArray("selected_knowledge");
            // A selected entry without kgCode adds null here. The kgCode comparisons below
            // tolerate null.
            List<String> kgCodes = selectedKnowledges.stream().map(JSONObject.class::cast).map(k -> k.getString("kgCode")).collect(Collectors.toList());
            //专有业务知识
            List<JSONObject> nounknowledges = (List<JSONObject>) context.getOrDefault("allNounknowledges", new ArrayList<>());
            // Keeps candidates whose kgCode is among the selected codes, in the candidate list's
            // order. The kept JSONObjects are the same instances held in the context, so the puts
            // below change them there too.
            nounknowledges = nounknowledges.stream().filter(nounknowledge -> kgCodes.contains(nounknowledge.getString("kgCode"))).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(nounknowledges)) {
                for (JSONObject nounknowledge : nounknowledges) {
                    // get() cannot fail here: the filter above guaranteed a selected entry with an
                    // equal kgCode, and Objects.equals also matches null codes. If the selected
                    // entries repeat a code, the first one wins.
                    JSONObject selectedKnowledge = selectedKnowledges.stream().map(JSONObject.class::cast).filter(k -> Objects.equals(k.getString("kgCode"), nounknowledge.getString("kgCode"))).findFirst().get();
                    // compare_field gets the text form of the selected synonyms. For example, a
                    // JSONArray of "revenue" and "sales" becomes the string ["revenue","sales"],
                    // and missing synonyms give an empty string.
                    nounknowledge.put("compare_field", selectedKnowledge.getOrDefault("synonyms","").toString());
                }
            }

            List<JSONObject> personalKnowledges = (List<JSONObject>) context.getOrDefault("personalKnowledges", new ArrayList<>());
            personalKnowledges = personalKnowledges.stream().filter(personalKnowledge -> kgCodes.contains(personalKnowledge.getString("kgCode"))).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(personalKnowledges)) {
                for (JSONObject personalKnowledge : personalKnowledges) {
                    JSONObject selectedKnowledge = selectedKnowledges.stream().map(JSONObject.class::cast).filter(k -> Objects.equals(k.getString("kgCode"), personalKnowledge.getString("kgCode"))).findFirst().get();
                    // Personal entries get standard_name copied from kgTitle, then compare_field
                    // is set the same way as for noun knowledge.
                    personalKnowledge.put("standard_name", personalKnowledge.getString("kgTitle"));
                    personalKnowledge.put("compare_field", selectedKnowledge.getOrDefault("synonyms","").toString());
                }
            }

            List<JSONObject> tenantSynonymWords = (List<JSONObject>) context.getOrDefault("tenant_synonym_words", new ArrayList<>());
            // Elements are cast to JSONObject. Any other element type throws, and the catch below
            // turns that into empty results.
            tenantSynonymWords = tenantSynonymWords.stream().map(JSONObject.class::cast).filter(tenantSynonymWord -> kgCodes.contains(tenantSynonymWord.getString("kgCode"))).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(tenantSynonymWords)) {
                for (JSONObject tenantSynonymWord : tenantSynonymWords) {
                    JSONObject selectedKnowledge = selectedKnowledges.stream().map(JSONObject.class::cast).filter(k -> Objects.equals(k.getString("kgCode"), tenantSynonymWord.getString("kgCode"))).findFirst().get();
                    tenantSynonymWord.put("compare_field", selectedKnowledge.getOrDefault("synonyms",tenantSynonymWord.getString("standard_name")).toString());
                    // The stored compare_field is the entry's own standard_name when synonyms is
                    // missing or an empty list, and otherwise the synonyms' text form. A synonyms
                    // value that is not a List throws ClassCastException here.
                    if (CollectionUtils.isEmpty((List) selectedKnowledge.getOrDefault("synonyms",new ArrayList<>()))){
                        tenantSynonymWord.put("compare_field", tenantSynonymWord.getString("standard_name"));
                    }else{
                        tenantSynonymWord.put("compare_field", selectedKnowledge.get("synonyms").toString());
                    }
                    // The raw synonyms value is stored as well, or null when the selected entry
                    // has none.
                    tenantSynonymWord.put("synonyms_select_by_gpt", selectedKnowledge.get("synonyms"));
                }
            }

            List<JSONObject> appSynonymwords = (List<JSONObject>) context.getOrDefault("app_synonym_words", new ArrayList<>());
            appSynonymwords = appSynonymwords.stream().map(JSONObject.class::cast).filter(appSynonymword -> kgCodes.contains(appSynonymword.getString("kgCode"))).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(appSynonymwords)) {
                for (JSONObject appSynonymword : appSynonymwords) {
                    JSONObject selectedKnowledge = selectedKnowledges.stream().map(JSONObject.class::cast).filter(k -> Objects.equals(k.getString("kgCode"), appSynonymword.getString("kgCode"))).findFirst().get();
                    // Same rule as for tenant words: missing or empty synonyms fall back to
                    // standard_name.
                    if (CollectionUtils.isEmpty((List) selectedKnowledge.getOrDefault("synonyms",new ArrayList<>()))){
                        appSynonymword.put("compare_field", appSynonymword.getString("standard_name"));
                    }else{
                        appSynonymword.put("compare_field", selectedKnowledge.get("synonyms").toString());
                    }
                    appSynonymword.put("synonyms_select_by_gpt", selectedKnowledge.get("synonyms"));
                }
            }

            // Only the filtered lists reach the Output; candidates the GPT step did not select are
            // left out.
            throughResult.keep("allNounknowledges", nounknowledges)
                    .keep("personalKnowledges", personalKnowledges)
                    .keep("tenant_synonym_words", tenantSynonymWords)
                    .keep("app_synonym_words", appSynonymwords);
        }catch (Exception e){
            // Any exception in the block lands here, such as a non-List synonyms value or a
            // non-JSONObject element. Noun knowledge, personal knowledge and the two standard
            // synonym keys are kept as empty lists, while tenant_synonym_words and
            // app_synonym_words are not kept.
            log.error("业务知识或同义词解析异常:{}",e);
            throughResult.keep("allNounknowledges", new ArrayList<>())
                    .keep("personalKnowledges", new ArrayList<>())
                    .keep("standardSynonymsWords", new ArrayList<>())
                    .keep("dimension_standard_synonyms_words", new ArrayList<>());
        }

        // A missing or empty habit list empties allHabitualknowledges and returns with the
        // business results already kept.
        if (CollectionUtils.isEmpty(res.getJSONArray("habit_knowledge_result"))) {
            return throughResult.keep("allHabitualknowledges", new ArrayList<>());
        }

        try {
            List<JSONObject> habitualKnowledges = (List<JSONObject>) context.getOrDefault("allHabitualknowledges", new ArrayList<>());
            // Matching uses JSONArray.contains, which is equals on its elements, so the codes must
            // be stored there as strings: a numeric 12 would not match the kgCode "12".
            habitualKnowledges = habitualKnowledges.stream().filter(habitualKnowledge -> res.getJSONArray("habit_knowledge_result").contains(habitualKnowledge.getString("kgCode"))).collect(Collectors.toList());
            throughResult.keep("allHabitualknowledges", habitualKnowledges);
        }catch (Exception e){
            log.error("习惯知识解析异常:{}",e);
            throughResult.keep("allHabitualknowledges", new ArrayList<>());
        }



        return throughResult;
    }

}
