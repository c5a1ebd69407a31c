/*
 * Turns the match lists of all knowledge datasources into full datasource definitions. For each
 * name in the KNOWLEDGE_DATASOURCE array, the context key name plus "_datasource" holds a match
 * list. Every matched entry is fetched again by datasourceId from the database named by
 * KnowledgeDatabase. The fetched _source objects lose datasourceName, and each of their schemas
 * loses hasDefault and required. The result passes through as "schemas", and only when the
 * datasource array is present and non-empty.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.enums.KnowledgeDatabase;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.PipelineFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.search.EsQueryExecutor;

import groovy.lang.Tuple2;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * 匹配结果解析成具体对象
 * 对每个上游数据源的全部匹配结果按datasourceId查询完整定义，并去除datasourceName、hasDefault、required
 */
public class ParseMutualitySchemaExecutor implements Executor {

    @Override
    public boolean onCondition(JSONObject context) {
        // Both checks must hold, since an empty array would leave nothing to parse.
        boolean kmDatasourceExists = context.containsKey(PipelineFactory.PipelineKey.KNOWLEDGE_DATASOURCE.getKey());
        if(!kmDatasourceExists)
            return false;

        JSONArray datasource = context.getJSONArray(PipelineFactory.PipelineKey.KNOWLEDGE_DATASOURCE.getKey());
        if( CollectionUtils.isEmpty(datasource) )
            return false;

        return true;
    }

    @Override
    public Output doProcess(JSONObject context) {
        // Names without a matching "_datasource" key in the context are skipped silently.
        List<Tuple2<String, JSONArray>> eachDatasourceMatchResult =
                context.getJSONArray(PipelineFactory.PipelineKey.KNOWLEDGE_DATASOURCE.getKey())
                        .stream().map(datasource -> datasource.toString() + "_datasource")
                        .filter(context::containsKey)
                        .map(datasourceName -> new Tuple2<>(datasourceName, context.getJSONArray(datasourceName)))
                        .collect(Collectors.toList());


        // One query is issued per match entry, so three matches on one source mean three lookups.
        List<JSONObject> schemas = eachDatasourceMatchResult.stream().map(datasource -> {
            // The suffix is stripped to find the KnowledgeDatabase constant, and valueOf throws if
            // no constant has that name.
            String indexName = datasource.getV1();
            return datasource.getV2().stream()
                    .map(schema -> JSONObject.parseObject(schema.toString()))
                    .map(schema -> SpringContextUtil.getBean(EsQueryExecutor.class)
                            .queryById(KnowledgeDatabase.valueOf(indexName.replace("_datasource","")).getDatabaseName(), schema.getString("datasourceId")))
                    .collect(Collectors.toList());
        }).flatMap(Collection::stream)
                .map(datasource -> datasource.getJSONObject("_source"))
                .peek(datasource -> datasource.remove("datasourceName"))
                .peek(datasource ->
                        datasource.put("schemas", datasource.getJSONArray("schemas").stream()
                        .map(schema -> ((JSONObject) schema))
                        .peek(schema -> {
                            // These removals change the fetched objects in place; peek runs here
                            // because the stream is collected.
                            schema.remove("hasDefault");
                            schema.remove("required");
                        })
                        .collect(Collectors.toList()))
                )
                .collect(Collectors.toList());
        // Passes through, so the pipeline continues with the cleaned definitions.
        return Output.through("schemas", schemas);
    }
}
