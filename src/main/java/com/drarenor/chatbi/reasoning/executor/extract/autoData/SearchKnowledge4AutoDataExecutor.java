/*
 * Retrieves habitual knowledge for the context through Retrieve.HABITUALKNOWLEDGE and unwraps the
 * search-style response (hits.hits[*]._source) into a list of documents. The list is passed on as
 * "allHabitualknowledges", kept together with an empty "allNounknowledges" list.
 */
package com.drarenor.chatbi.reasoning.executor.extract.autoData;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 说明抽取执行器-查询知识库
 *
 */
public class SearchKnowledge4AutoDataExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(SearchKnowledge4AutoDataExecutor.class);

    @Override
    public Output doProcess(JSONObject context) {

        //习惯知识
        List<JSONObject> allHabitualknowledges = new ArrayList<>();
        try {
            // A null or empty response yields an empty list. Any exception, such as a missing hits
            // object, is logged and the empty list is kept, so the step still passes through.
            allHabitualknowledges = Optional.ofNullable(Retrieve.HABITUALKNOWLEDGE.retrieve(context)).filter(list -> !list.isEmpty()).map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream()
                    .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                    .collect(Collectors.toList()))
                    .orElse(Lists.newArrayList());
        } catch (Exception e) {
            log.error("检索习惯知识异常");
        }

        List<JSONObject> nounknowledges = new ArrayList<>();

        return Output.through("allHabitualknowledges",  allHabitualknowledges)
                .keep("allNounknowledges",  nounknowledges);
    }
}
