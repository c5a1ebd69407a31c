/*
 * Retrieves personal knowledge entries for the question. It then stamps a fresh random kgCode on
 * those entries and on the tenant and app synonym word lists already in the context. The
 * question's message, user id and app code are copied into the context before retrieval, and all
 * three lists are emitted at the end.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * 检索个人知识库，顺便把标准词补个标识
 */
public class SearchPersonalKnowledgeAndCompleteStandardWordsExecutor implements Executor {
    @Override
    public Output doProcess(JSONObject context) {
        Question req = context.getObject("question", Question.class);
        context.put("message", req.getMessage());
        context.put("userId",req.getUserId());
        context.put("applicationCode",req.getAppCode());
        // Collects each hit's "_source" document; a null retrieval result yields an empty list.
        List<JSONObject> personalKnowledges = Optional.ofNullable(Retrieve.MATCH_PERSONAL_KNOWLEDGE.retrieve(context))
                .map(temps -> temps.getJSONObject("hits")
                        .getJSONArray("hits")
                        .stream()
                        .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                        .collect(Collectors.toList()))
                .orElse(Lists.newArrayList());
        // Missing synonym lists default to empty ones. Present ones are the context's own lists,
        // so the kgCode stamping below changes them in place.
        List<JSONObject> tenantSynonymWords = (List<JSONObject>)context.getOrDefault("tenant_synonym_words", new ArrayList<>());
        List<JSONObject> appSynonymwords = (List<JSONObject>)context.getOrDefault("app_synonym_words", new ArrayList<>());

        completeKgCode(personalKnowledges);
        completeKgCode(tenantSynonymWords);
        completeKgCode(appSynonymwords);

        return Output.through("personalKnowledges",personalKnowledges).keep("tenant_synonym_words", tenantSynonymWords).keep("app_synonym_words", appSynonymwords);
    }

    /**
     * Puts a new UUID object, not a string, under "kgCode" on every entry, overwriting any earlier
     * value, so each run yields different codes. Null or empty lists are skipped.
     */
    private void completeKgCode(List<JSONObject> jsonObjects) {
        if(CollectionUtils.isEmpty(jsonObjects)){
            return;
        }
        for (JSONObject jsonObject : jsonObjects) {
            jsonObject.put("kgCode", UUID.randomUUID());
        }
    }
}
