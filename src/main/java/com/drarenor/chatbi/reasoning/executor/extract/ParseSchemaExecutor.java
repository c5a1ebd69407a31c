/*
 * Picks one datasource definition out of the knowledge match results. It follows
 * KNOWLEDGE_DATASOURCE order and takes the first "<name>_datasource" string that mentions
 * datasourceId. That string is parsed as an array, and element 0 is used. The definition and its
 * datasourceId pass through; if none qualifies, the output passes through empty.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.PipelineFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * 匹配结果解析成具体对象
 * 取第一个含datasourceId的上游数据源匹配结果，再取其中第一个数据源
 */
public class ParseSchemaExecutor implements Executor {

    @Override
    public boolean onCondition(JSONObject context) {
        boolean kmDatasourceExists = context.containsKey(PipelineFactory.PipelineKey.KNOWLEDGE_DATASOURCE.getKey());
        if(!kmDatasourceExists)
            return false;

        JSONArray datasources = context.getJSONArray(PipelineFactory.PipelineKey.KNOWLEDGE_DATASOURCE.getKey());
        if( CollectionUtils.isEmpty(datasources) )
            return false;

        return true;
    }

    @Override
    public Output doProcess(JSONObject context) {
        // Created ahead of the stream so the ifPresent lambda can add keys to it.
        Output output = Output.through();
        // The datasourceId test is a plain substring check on the raw text, and findFirst means
        // later sources are never parsed.
        context.getJSONArray(PipelineFactory.PipelineKey.KNOWLEDGE_DATASOURCE.getKey())
                .stream().map(datasource -> datasource.toString() + "_datasource")
                .filter(context::containsKey)
                .map(context::getString)
                .filter(datasource -> datasource.contains("datasourceId"))
                .map(datasource -> JSONArray.parseArray(datasource).get(0))
                .map(datasource -> (JSONObject) datasource)
                .findFirst()
                .ifPresent(datasource -> {
                    // Each schemas element is cast to JSONObject and rebuilt as a list.
                    datasource.put("schemas",datasource.getJSONArray("schemas").stream()
                            .map(schema -> ((JSONObject) schema))
                            .collect(Collectors.toList()));
                    output.keep("datasourceSchema", datasource);
                    output.keep("datasourceId", datasource.get("datasourceId"));
                });

        return output;
    }
}
