/*
 * Forwards the map from matched fields to data sets to later steps, but only when that map and the
 * ES table-id results are both non-empty. It runs only when "scelect_dataSet" is present.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildFieldsParam4GptExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(BuildFieldsParam4GptExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_dataSet");
    }

    @Override
    public Output doProcess(JSONObject context) {

        // The map is read under the key "matchestFieldsAndDataSetsMap". If the key is absent, an
        // empty map is used, which then triggers the early return.
        Map<String, Set<JSONObject>> matchedFieldsAndDataSetsMap =
                (HashMap<String, Set<JSONObject>>) context.getOrDefault("matchestFieldsAndDataSetsMap", new HashMap<>());
        JSONArray matched_table_ids_es = context.getJSONArray("matched_table_ids_es");
        // If either input is empty, the step passes through without adding anything to the
        // context.
        if (MapUtils.isEmpty(matchedFieldsAndDataSetsMap) || CollectionUtils.isEmpty(matched_table_ids_es)) {
            log.info("字段数据集映射为空或es查询结果为空");
            return Output.through();
        }

        // Collects the field names, which are the map keys, in HashMap iteration order, so the
        // order is not stable across runs.
        List<String> maybeSupplementedFileds = Optional.ofNullable(matchedFieldsAndDataSetsMap)
                .filter(MapUtils::isNotEmpty).map(m -> m.entrySet().stream()
                        .map(Map.Entry::getKey).collect(Collectors.toList())).orElse(null);
        // The whole map is passed on as mayBeSupplementedMap, and the key list is kept as
        // field_list_info.
        return Output.through("mayBeSupplementedMap", matchedFieldsAndDataSetsMap)
                .keep("field_list_info", maybeSupplementedFileds);

    }
}
