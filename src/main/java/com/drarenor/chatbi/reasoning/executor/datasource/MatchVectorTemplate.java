/*
 * Looks up query templates for the user's question in the template vector index and returns them,
 * parsed as JSON objects, under the "templates" key of an Output. The search request is built as
 * in datasource matching: the message with "explain:" removed, the question's scene top-k and a
 * fixed score threshold.
 */
package com.drarenor.chatbi.reasoning.executor.datasource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.beans.pojos.vector.SearchDocsQo;
import com.drarenor.chatbi.beans.pojos.vector.SearchDocsResult;
import com.drarenor.chatbi.common.exception.KnowledgeBaseOperationAssert;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.service.KnowledgeBaseService;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 向量库查询模版
 *
 */
public class MatchVectorTemplate implements Executor {

    private final Double scoreThreshold = 1.0;

    @Override
    public Output doProcess(JSONObject context) {
        // The question is read from the "question" context key, and the index name comes from
        // Retrieve.TEMPLATE.
        return Output.through(getModelDataSource(Retrieve.TEMPLATE.getIndexName(), context.getObject("question", Question.class)));
    }

    private JSONObject getModelDataSource(String databaseName, Question question) {
        SearchDocsQo searchDocsQo = getSearchDocsQo(databaseName, question);
        StopWatch stopWatch = StopWatch.createStarted();
        List<SearchDocsResult> searchDocsResults = KnowledgeBaseOperationAssert.DATA_SOURCE_QUERY_RESPONSE_REQUEST_FAILED_ASSERT.tryCatch(
                () -> SpringContextUtil.getBean(KnowledgeBaseService.class).searchDocs(searchDocsQo), new Object[0]);
        stopWatch.stop();
        JSONObject jsonObject = new JSONObject();
        // Each page content goes through JSON.parseObject with no catch, so every template page
        // must hold a JSON object text; the list keeps the order the search returned.
        jsonObject.put("templates",
                searchDocsResults.stream().map(SearchDocsResult::getPage_content)
                        .map(JSON::parseObject).collect(Collectors.toList()));
        return jsonObject;
    }

    private SearchDocsQo getSearchDocsQo(String knowledgeBaseName, Question question) {
        SearchDocsQo searchDocsQo = new SearchDocsQo();
        // 设置查询语句
        searchDocsQo.setQuery(question.getMessage().replace("explain:", ""));
        // 设置查询知识库
        searchDocsQo.setKnowledge_base_name(knowledgeBaseName);
        // 设置知识库各个场景topK
        searchDocsQo.setTop_k(question.getSceneTopK());
        // 设置最小相似度阈值
        searchDocsQo.setScore_threshold(scoreThreshold);
        return searchDocsQo;
    }
}
