/*
 * Searches each vector knowledge base listed in the context using the user's question and gathers
 * the matched page contents into one Output, one JSONObject per base keyed "<base>_datasource".
 * Along the way, pages whose text contains the datasource-id key are parsed and cached in the
 * static knowledgeBaseNameMap under that id, and the two static lookups read from it. onCondition
 * runs the step only when the knowledge-datasource key is present with a non-null value.
 */
package com.drarenor.chatbi.reasoning.executor.datasource;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.beans.pojos.vector.SearchDocsQo;
import com.drarenor.chatbi.beans.pojos.vector.SearchDocsResult;
import com.drarenor.chatbi.common.enums.KnowledgeDatabase;
import com.drarenor.chatbi.common.exception.KnowledgeBaseOperationAssert;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.PipelineFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.KnowledgeBaseService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从向量库匹配数据源
 *
 */
public class KnowledgeDatasourceMatchExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(KnowledgeDatasourceMatchExecutor.class);

    /**
     * Process-wide cache that only getModelDataSource fills; ConcurrentHashMap because doProcess
     * writes from a parallel stream, and a repeated id replaces the earlier content.
     */
    public static final Map<String, JSONObject> knowledgeBaseNameMap = new ConcurrentHashMap<>();

    public static JSONObject getKnowledgeBaseNameMap(String knowledgeBaseName) {
        return knowledgeBaseNameMap.get(knowledgeBaseName);
    }

    public static boolean inKnowledgeBaseNameMap(String knowledgeBaseName) {
        return knowledgeBaseNameMap.containsKey(knowledgeBaseName);
    }

    /**
     * Sent as score_threshold on every search request built here.
     */
    private final Double scoreThreshold = 1.0;

    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey(PipelineFactory.PipelineKey.KNOWLEDGE_DATASOURCE.getKey()) && Objects.nonNull(context.get(PipelineFactory.PipelineKey.KNOWLEDGE_DATASOURCE.getKey()));
    }


    @Override
    public Output doProcess(JSONObject context) {
        Output output = Output.through();
        // Elements are cast to KnowledgeDatabase, so the context array must hold those enum values
        // rather than their names. Bases are queried in parallel, and each result is kept on the
        // shared output in no fixed order.
        context.getJSONArray(PipelineFactory.PipelineKey.KNOWLEDGE_DATASOURCE.getKey()).parallelStream().forEach(
                knowledgeBaseName -> output.keep(getModelDataSource((KnowledgeDatabase) knowledgeBaseName,
                        context.getObject(PipelineFactory.PipelineKey.QUESTION.getKey(), Question.class)))
        );
        return output;
    }

    /**
     * The query is the question message with every "explain:" marker removed, and top_k comes from
     * the question's scene setting.
     */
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

    private JSONObject getModelDataSource(KnowledgeDatabase knowledgeBase, Question question) {
        SearchDocsQo searchDocsQo = getSearchDocsQo(knowledgeBase.getDatabaseName(), question);
        StopWatch stopWatch = StopWatch.createStarted();
        List<SearchDocsResult> searchDocsResults = KnowledgeBaseOperationAssert.DATA_SOURCE_QUERY_RESPONSE_REQUEST_FAILED_ASSERT.tryCatch(
                () -> SpringContextUtil.getBean(KnowledgeBaseService.class).searchDocs(searchDocsQo), new Object[0]);
        stopWatch.stop();
        log.info("向量库" + knowledgeBase.getDatabaseName() + "查询耗时:" + stopWatch.getTime() + "ms");
        JSONObject jsonObject = new JSONObject();
        // The key uses the enum's string form, so each base gets its own entry; the list holds the
        // raw page strings whether or not they parse as JSON.
        jsonObject.put(knowledgeBase + "_datasource",
                searchDocsResults.stream().map(SearchDocsResult::getPage_content)
                        .peek(pageContent -> {
                            try {
                                JSONObject content = JSONObject.parseObject(pageContent);
                                // This is a substring test on the raw text. Parse errors and any
                                // failure in put are swallowed, so a page that is not JSON still
                                // reaches the list but is not cached.
                                if (pageContent.contains(PipelineFactory.PipelineKey.DATASOURCE_ID.getKey())) {
                                    knowledgeBaseNameMap.put(content.getString(PipelineFactory.PipelineKey.DATASOURCE_ID.getKey()), content);
                                }
                            } catch (Exception ignored) {

                            }

                        })
                        .collect(Collectors.toList()));
        return jsonObject;
    }
}
