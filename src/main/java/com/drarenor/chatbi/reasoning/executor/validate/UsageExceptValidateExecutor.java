/*
 * Checks the query's fields against schema entries that carry a non-empty usageExcept list, read
 * from datasource.schemas. doProcess selects those entries once, hands them to three per-usage
 * checks and merges their hits into one list returned under "usageExcept". Only the sort check
 * reads the context; the measure and dimension checks return empty lists, so hits currently come
 * from sort fields alone.
 */
package com.drarenor.chatbi.reasoning.executor.validate;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

// 校验metric的字段不在使用与排除清单内
public class UsageExceptValidateExecutor implements Executor {

    @Override
    public Output doProcess(JSONObject context) {
        // A missing schemas key ends the check before any array is read.
        if (!context.getJSONObject("datasource").containsKey("schemas")) {
            return Output.through();
        }

        List<JSONObject> fieldsWithUsageExcept =
                context.getJSONObject("datasource").getJSONArray("schemas").stream().map(schema -> (JSONObject) schema)
                        .filter(schema -> schema.containsKey("usageExcept"))
                        .filter(schema -> CollectionUtils.isNotEmpty(schema.getJSONArray("usageExcept")))
                        .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(fieldsWithUsageExcept)) {
            return Output.through();
        }

        // 返回值
        Output output = Output.through();

        // 命中使用与排除清单的field集合
        List<String> usageExcept = new ArrayList<>();

        // 检查sortField
        usageExcept.addAll(checkSortField(fieldsWithUsageExcept, context));

        // 检查measureField
        usageExcept.addAll(Objects.requireNonNull(checkMeasureField(fieldsWithUsageExcept, context)));

        // 检查dimensionField
        usageExcept.addAll(Objects.requireNonNull(checkDimensionField(fieldsWithUsageExcept, context)));

        // Hits keep the order sort, measure, dimension, and duplicates are not removed.
        if (CollectionUtil.isNotEmpty(usageExcept)) {
            return Output.through("usageExcept", usageExcept);
        }

        // Reached only when nothing hit, giving the same plain through result as the early
        // returns.
        return output;
    }

    /**
     * Names of entries whose usageExcept contains "filter" are matched against the field of each
     * entry in KMDistinctAndSort.sortFields; for example usageExcept ["filter"] on name x with
     * sort fields [x, y] yields [x].
     */
    private List<String> checkSortField(List<JSONObject> fieldsWithUsageExcept, JSONObject context){
        // schema字段用途排除具有filter元素的字段名
        List<String> fieldsWithSortUsageExcept = fieldsWithUsageExcept.stream()
                .filter(schema -> schema.getJSONArray("usageExcept").contains("filter"))
                .map(schema -> schema.getString("name")).collect(Collectors.toList());

        // 返回命中使用与排除清单的sortField集合
        return context.getJSONObject("KMDistinctAndSort").getJSONArray("sortFields").stream()
                .map(sortField -> ((JSONObject) sortField).getString("field"))
                .filter(fieldsWithSortUsageExcept::contains)
                .collect(Collectors.toList());
    }

    /**
     * Returns an empty list whatever the input, which keeps the requireNonNull in doProcess
     * satisfied.
     */
    private List<String> checkMeasureField(List<JSONObject> fieldsWithUsageExcept, JSONObject context){
        return Collections.emptyList();
    }

    private List<String> checkDimensionField(List<JSONObject> fieldsWithUsageExcept, JSONObject context){
        return Collections.emptyList();
    }
}
