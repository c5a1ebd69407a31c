/*
 * Retrieves personal knowledge entries for a collect request read from
 * "personalKnowledgeCollectReq" rather than from a Question. Its message, user id and app code are
 * copied into the context first, and each hit's "_source" is emitted as "personalKnowledges".
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.chart.PersonalKnowledgeCollectReqDto;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * 检索个人知识库
 */
public class SearchPersonalKnowledgeExecutor implements Executor {
    @Override
    public Output doProcess(JSONObject context) {
        PersonalKnowledgeCollectReqDto req = context.getObject("personalKnowledgeCollectReq", PersonalKnowledgeCollectReqDto.class);
        context.put("message", req.getMessage());
        context.put("userId",req.getUserId());
        context.put("applicationCode",req.getAppCode());
        // A null retrieval result becomes an empty list, so "personalKnowledges" is emitted even
        // when nothing matched.
        List<JSONObject> personalKnowledges = Optional.ofNullable(Retrieve.MATCH_PERSONAL_KNOWLEDGE.retrieve(context))
                .map(temps -> temps.getJSONObject("hits")
                        .getJSONArray("hits")
                        .stream()
                        .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                        .collect(Collectors.toList()))
                .orElse(Lists.newArrayList());

        return Output.through("personalKnowledges",personalKnowledges);
    }
}
