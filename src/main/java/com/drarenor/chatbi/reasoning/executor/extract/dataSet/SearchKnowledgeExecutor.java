/*
 * Collects three kinds of knowledge for the question: habitual, industry term and personal.
 * Habitual and term entries are kept only if their effective scope covers one of the question's
 * datasets. Term entries come from two retrievers run in parallel, are merged, and are reshaped
 * with match and highlight words found in the question. Personal knowledge is retrieved after the
 * message, user id and application code are written into the shared context. Each entry then gets
 * a random kgCode, and the three lists are emitted together.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.EffectivescopeEnum;
import com.drarenor.chatbi.common.util.MatchFinder;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.service.StandardWordsService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
* 获取行业知识、习惯知识、个人知识
* */
public class SearchKnowledgeExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(SearchKnowledgeExecutor.class);

    @Override
    public Output doProcess(JSONObject context) {
        Question req = context.getObject("question", Question.class);
        // Removes every occurrence of "explain:" so that retrieval and word matching see only the
        // question text.
        String question=req.getMessage().replace("explain:","");
        List<String> datasetIdList = req.getDatasetIdList();

        // 检索习惯知识
        List<JSONObject> habitualknowledges = new ArrayList();
        try{
            // A null or empty result yields an empty list; any exception is logged and the list
            // stays empty.
            habitualknowledges = Optional.ofNullable(Retrieve.HABITUALKNOWLEDGE.retrieve(context))
                .filter(list -> !list.isEmpty())
                .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit).getJSONObject("_source")).collect(Collectors.toList()))
                .orElse(Lists.newArrayList());
        }catch (Exception e){
            log.error("检索习惯知识异常");
        }
        // 根据生效范围过滤过滤习惯知识
        if(CollectionUtils.isNotEmpty(datasetIdList) && CollectionUtils.isNotEmpty(habitualknowledges)){
            habitualknowledges = habitualknowledges.stream().filter(habitualknowledge -> {
                if (EffectivescopeEnum.ALL.getCode().equals(habitualknowledge.getString("effectiveScope"))) {
                    return true;
                } else if (EffectivescopeEnum.PART.getCode().equals(habitualknowledge.getString("effectiveScope"))) {
                    List<String> habitualknowledgeDataSetIds = habitualknowledge.getObject("datasetIds", List.class);
                    for (String dataSetId : habitualknowledgeDataSetIds) {
                        if (datasetIdList.contains(dataSetId)) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    return false;
                }
            }).collect(Collectors.toList());
        }

        // 检索行业知识
        // 添加强化后的行业知识
        JSONObject nounknowledgesMatchWResult = null;
        try{
            // Running the parallel stream inside this pool's task keeps its work in this
            // two-thread pool rather than the common pool.
            ForkJoinPool pool = new ForkJoinPool(2); // Set parallelism level to 2
            try {
            ForkJoinTask<JSONObject> nounknowledgesTask = pool.submit(() -> Arrays.asList(Retrieve.NOUNKNOWLEDGE,Retrieve.NOUNKNOWLEDGE_FOR_LONG).parallelStream()
                .map(retrieve -> retrieve.retrieveQuestion(question,context))
                .reduce((resp1, resp) -> StandardWordsService.mergeJsonObjects(resp1, resp)).get());
            nounknowledgesMatchWResult = nounknowledgesTask.join();
            } finally {
                // The pool is created per call, so it is shut down each time to release its
                // threads.
                pool.shutdown(); // Ensure the pool is properly shut down when it's no longer needed
            }
        }catch (Exception e){
            log.error("检索行业知识异常");
        }
        List<JSONObject> nounknowledges = new ArrayList<>();
        // Proceeds only when the merged result has a non-empty hits.hits array; otherwise the term
        // list stays empty.
        if(Objects.nonNull(nounknowledgesMatchWResult) && !Objects.isNull(nounknowledgesMatchWResult.getJSONObject("hits")) && CollectionUtils.isNotEmpty(nounknowledgesMatchWResult.getJSONObject("hits").getJSONArray("hits"))){
            JSONArray hits = nounknowledgesMatchWResult.getJSONObject("hits").getJSONArray("hits");
            for(Object hitObj : hits){
                JSONObject source = ((JSONObject) hitObj).getJSONObject("_source");
                JSONObject res = new JSONObject();
                res.put("entity_type", "knowledge");
                //兼容历史
                res.put("assistant_id", source.get("applicationCode"));
                res.put("applicationCodes", Arrays.asList(source.getString("assistant_id")));
                res.put("version", source.get("version"));
                res.put("synonyms", source.get("synonyms"));
                res.put("standard_name", source.get("businessDefine"));
                // Index 0 of the result holds the words stored as match_words and index 1 those
                // stored as highlight_words, both found by comparing the question with
                // businessDefine and its synonyms.
                List<String>[] matchesWithOverlap = MatchFinder.findMatchesWithOverlap(question, source.getString("businessDefine"), (List<String>) source.getOrDefault("synonyms", new ArrayList<>()));
                res.put("match_words", matchesWithOverlap[0]);
                res.put("highlight_words", matchesWithOverlap[1]);
                res.put("effectiveScope", source.get("effectiveScope"));
                res.put("datasetIds", source.get("datasetIds"));
                res.put("explanation", source.get("explanation"));
                nounknowledges.add(res);
            }
        }
        // 根据生效范围过滤过滤行业知识
        if(CollectionUtils.isNotEmpty(datasetIdList) && CollectionUtils.isNotEmpty(nounknowledges)){
            nounknowledges = nounknowledges.stream().filter(nounknowledge -> {
                if (EffectivescopeEnum.ALL.getCode().equals(nounknowledge.getString("effectiveScope"))) {
                    return true;
                } else if (EffectivescopeEnum.PART.getCode().equals(nounknowledge.getString("effectiveScope"))) {
                    List<String> nounknowledgeDataSetIds = nounknowledge.getObject("datasetIds", List.class);
                    for (String dataSetId : nounknowledgeDataSetIds) {
                        if (datasetIdList.contains(dataSetId)) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    return false;
                }
            }).collect(Collectors.toList());
        }

        // 检索个性化知识
        context.put("message", question);
        context.put("userId", context.getObject("question", Question.class).getUserId());
        // assistant_id替代为applicationCode
        context.put("applicationCode", context.getObject("question", Question.class).getAppCode());
        // This retrieval has no try/catch, so an exception here ends the step; a null result gives
        // an empty list.
        List<JSONObject> personalKnowledges = Optional.ofNullable(Retrieve.MATCH_PERSONAL_KNOWLEDGE.retrieve(context))
            .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit).getJSONObject("_source")).collect(Collectors.toList()))
            .orElse(Lists.newArrayList());

        completeKgCode(habitualknowledges);
        completeKgCode(nounknowledges);
        completeKgCode(personalKnowledges);
        return Output.through("allHabitualknowledges", habitualknowledges)
            .keep("allNounknowledges", nounknowledges)
            .keep("personalKnowledges", personalKnowledges);
    }

    /**
     * Each entry gets a fresh random UUID object, so the codes differ on every run and are not
     * stable ids.
     */
    private void completeKgCode(List<JSONObject> jsonObjects){
        if(CollectionUtils.isEmpty(jsonObjects)){
            return;
        }
        for(JSONObject jsonObject : jsonObjects){
            jsonObject.put("kgCode",UUID.randomUUID());
        }
    }
}
