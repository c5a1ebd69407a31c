/*
 * Looks up datasource records that match the user's question in each knowledge database listed in
 * the context. Each database name is queried with the "MATCHDATASOURCE" DSL template, passing the
 * question without "explain:" as "use_question". Hits from all databases are joined in order,
 * stripped of datasourceName and of hasDefault and required in each schema, and output as
 * "schemas".
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.KnowledgeDatabase;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.PipelineFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.search.EsQueryExecutor;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SearchDatasourceExecutor implements Executor {

    private static final String MATCH_DATASOURCE_DSL = "MATCHDATASOURCE";

    @Override
    public Output doProcess(JSONObject context) {
        // Each element of the context array is cast to KnowledgeDatabase, so the array must hold
        // those values themselves.
        List<JSONObject> schemas = context.getJSONArray(PipelineFactory.PipelineKey.KNOWLEDGE_DATASOURCE.getKey())
                .stream()
                .map(datasource -> ((KnowledgeDatabase) datasource).getDatabaseName())
                .map(datasourceName -> {
                    // The question text is read again for each database, and it is the same every
                    // time.
                    String question = context.getObject("question", Question.class).getMessage().replace("explain:", "");
                    Map<String, Object> map = new HashMap<>();
                    map.put("use_question", question);
                    // Each database's hit _source objects form one list, and flatMap then joins
                    // the lists in database order.
                    return SpringContextUtil.getBean(EsQueryExecutor.class).queryByDslTemplate(datasourceName, MATCH_DATASOURCE_DSL, map)
                            .getJSONObject("hits").getJSONArray("hits")
                            .stream()
                            .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                            .collect(Collectors.toList());
                })
                .flatMap(Collection::stream)
                .peek(datasource -> datasource.remove("datasourceName")) // 删除datasourceName字段
                .peek(datasource -> datasource.put("schemas", datasource.getJSONArray("schemas")
                        .stream()
                        .map(schema -> (JSONObject) schema)
                        .peek(schema -> {
                            // Each schema entry is changed in place, and the trimmed list replaces
                            // the datasource's original schemas array.
                            schema.remove("hasDefault");
                            schema.remove("required");
                        })
                        .collect(Collectors.toList()))) // 精简schemas
                .collect(Collectors.toList());
        return Output.through("schemas", schemas);
    }

}
