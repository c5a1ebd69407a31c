/*
 * Turns the NL2SQL parameters stored in the context under promptTyp plus "NL2SQL" into the final
 * result object. doProcess builds a data array from up to five parts in fixed order: measure,
 * filter, having, sort and limit. Each part is made by a fixup method that reshapes that part of
 * the parameters, mostly in place. Measure, sort and limit go through addFieldToData, while filter
 * and having are added directly when not null. The result carries the data array or a reply text,
 * depending on the intent code.
 */
package com.drarenor.chatbi.reasoning.executor.output;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.km.Condition;
import com.drarenor.chatbi.beans.km.Measurement;
import com.drarenor.chatbi.beans.km.Statistics;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.IntentType;
import com.drarenor.chatbi.common.exception.Supplier;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.MessageUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <p>Description: 将NL2SQL参数转换为最终输出结果
 */
public class NL2SQLOutputDataExecutor implements Executor {

    public static final String OUTPUT_KEY = "finalResult";

    /**
     * This prefix is joined with PROMPT_NAME to form the context key of the parameters; prefix "x"
     * gives "xNL2SQL".
     */
    private final String promptTyp;

    private static final String PROMPT_NAME = "NL2SQL";


    public NL2SQLOutputDataExecutor(String promptTyp) {
        this.promptTyp = promptTyp;
    }

    @Override
    public Output doProcess(JSONObject context) {
        JSONObject apiParams = context.getJSONObject(promptTyp + PROMPT_NAME);
        JSONArray data = new JSONArray();
        // The measure is added only if Measurement::notEmpty returns true for it.
        addFieldToData(data, () -> fixupMeasure(apiParams), Measurement::notEmpty);
        // Filter and having bypass the try guard of addFieldToData, so an exception in their fixup
        // leaves doProcess.
        Optional.ofNullable(fixupFilter(apiParams)).ifPresent(data::add);
        Optional.ofNullable(fixupHaving(apiParams)).ifPresent(data::add);
        addFieldToData(data, () -> fixupSort(apiParams));
        addFieldToData(data, () -> fixupLimit(apiParams));
        // With datasourceId present the code is that of IntentType.GRAPH, otherwise that of OTHER;
        // the sign of the code picks the payload below.
        int code = apiParams.containsKey("datasourceId") ? IntentType.GRAPH.getCode() : IntentType.OTHER.getCode();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("datasourceId", apiParams.get("datasourceId"));
        jsonObject.put("reply", apiParams.get("reply"));
        jsonObject.put("strategy", context.getObject("question", Question.class).getStrategy());
        jsonObject.put("code", code);

        MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
        // The localised message is looked up in the question's locale on every call, even when the
        // data array is sent.
        String  reply = messageUtils.getMessageByLangName("message.scrumbi.no.target.alike",
                context.getObject("question", Question.class).getLocale());
        // A positive code sends the data array. Otherwise the reply from the parameters is sent,
        // or the localised message when that reply is null or empty.
        jsonObject.put("data", code > 0 ? data : StringUtils.isEmpty(apiParams.getString("reply")) ? reply : apiParams.get("reply"));

        return Output.through(OUTPUT_KEY, jsonObject);
    }

    /**
     * Every predicate must pass; with none given, any non-null field is added. An exception from
     * the supplier or a predicate is caught and that part is left out, so the later parts are
     * still built.
     */
    @SafeVarargs
    private final <T> void addFieldToData(JSONArray data, Supplier<T> fieldSupplier, Predicate<T>... addWhenCondition) {
        try {
            T field = fieldSupplier.get();
            if (Objects.nonNull(field) && Arrays.stream(addWhenCondition).allMatch(condition -> condition.test(field))) {
                data.add(field);
            }
        } catch (Exception e) {
            // Don't return, skip err
        }
    }

    /**
     * 修复measure
     */
    private Measurement fixupMeasure(JSONObject apiParams) {
        // Without measures an empty Measurement is returned and fixupDimension is not called.
        if (!apiParams.containsKey("measures")) {
            return new Measurement();
        }
        JSONArray measures = apiParams.getJSONArray("measures");
        List<Statistics> list = measures.stream()
                .map(measure -> (JSONObject) measure)
                .map((JSONObject measure) -> {
                    Statistics statistics = new Statistics();
                    statistics.setTitle(measure.getString("title"));
                    statistics.setStatisticalFields(Collections.singletonList(measure.getString("field")));
                    statistics.setStatisticalMethod(measure.getString("statisticalMethod"));
                    // The field list built above always has one element, so newField is
                    // field_method; field "sales" with method "sum" gives "sales_sum".
                    statistics.setNewField(CollectionUtils.isNotEmpty(statistics.getStatisticalFields()) ?
                            statistics.getStatisticalFields().get(0).concat("_").concat(statistics.getStatisticalMethod()) :
                            measure.getString("newField"));
                    return statistics;
                })
                .collect(Collectors.toList());
        Measurement measurement = new Measurement();
        Condition condition = new Condition();
        condition.setStatistics(list);
        measurement.setCondition(condition);
        fixupDimension(apiParams, measurement);
        return measurement;
    }

    /**
     * measure维度修复
     */
    private void fixupDimension(JSONObject apiParams, Measurement measurement) {
        // Without groupBy the dimension fields are an empty list.
        if (!apiParams.containsKey("groupBy")) {
            measurement.getCondition().setFields(Collections.emptyList());
            return;
        }
        measurement.getCondition().setFields(apiParams.getJSONArray("groupBy").toJavaList(String.class));
    }

    /**
     * filter修复
     */
    private JSONObject fixupFilter(JSONObject apiParams) {
        // A key that is present with a null value counts as absent.
        if (noConditionKey(apiParams, "where")) {
            return null;
        }
        JSONObject filter = apiParams.getJSONObject("where");
        // The where object itself is changed in place and becomes the condition of a step named
        // "filter" using the filter technique.
        fixupFilterLogicType(filter);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", "filter");
        jsonObject.put("technique", "filter");
        jsonObject.put("condition", filter);
        return jsonObject;
    }

    /**
     * having修复
     */
    private JSONObject fixupHaving(JSONObject apiParams) {
        if (noConditionKey(apiParams, "having")) {
            return null;
        }
        JSONObject having = apiParams.getJSONObject("having");
        // Having is shaped like the filter but named "having"; its object is also changed in
        // place.
        fixupFilterLogicType(having);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", "having");
        jsonObject.put("technique", "filter");
        jsonObject.put("condition", having);
        return jsonObject;
    }

    /**
     * limit修复
     */
    private JSONObject fixupLimit(JSONObject apiParams) {
        if (noConditionKey(apiParams, "limit")) {
            return null;
        }
        JSONObject condition = apiParams.getJSONObject("limit");
        // Limit becomes a group step with no grouping fields, and every statistic is set to normal
        // mode with method limit.
        condition.put("fields", Collections.emptyList());
        condition.put("statistics", condition.getJSONArray("statistics").stream()
                .map(statistic -> (JSONObject) statistic)
                .peek(statistic -> {
                    statistic.put("mode", "normal");
                    statistic.put("statisticalMethod", "limit");
                })
                .collect(Collectors.toList()));
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", "limit");
        jsonObject.put("technique", "group");
        jsonObject.put("condition", condition);
        return jsonObject;
    }

    /**
     * sort修复
     */
    private JSONObject fixupSort(JSONObject apiParams) {
        if (noConditionKey(apiParams, "sort")) {
            return null;
        }
        JSONObject condition = apiParams.getJSONObject("sort");
        // Sort is shaped like limit, but its statistics get method sort.
        condition.put("fields", Collections.emptyList());
        condition.put("statistics", condition.getJSONArray("statistics").stream()
                .map(statistic -> (JSONObject) statistic)
                .peek(statistic -> {
                    statistic.put("mode", "normal");
                    statistic.put("statisticalMethod", "sort");
                    // Each sort statistic is pointed at the newField of the first measure, rebuilt
                    // by calling fixupMeasure again for each statistic. When no first measure is
                    // found, statisticalFields is left as it was.
                    Optional.of(fixupMeasure(apiParams))
                            .map(Measurement::getCondition)
                            .map(Condition::getStatistics)
                            .map(statistics -> CollectionUtils.isNotEmpty(statistics) ?
                                    statistics.get(0).getNewField() : null)
                            .ifPresent(measureNewField -> statistic.put("statisticalFields",
                                    Collections.singletonList(measureNewField)));
                })
                .collect(Collectors.toList()));
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", "sort");
        jsonObject.put("technique", "group");
        jsonObject.put("condition", condition);
        return jsonObject;
    }

    /**
     * 修复filter中的logitype字段
     */
    private void fixupFilterLogicType(JSONObject filter) {
        // A node with no items or an empty items array is a leaf and gets logitype single. A node
        // with items keeps its own logitype, and only its children are processed. Example:
        // {items:[{left:a},{items:[]}]} gives both children logitype single.
        if (!filter.containsKey("items") || CollectionUtils.isEmpty(filter.getJSONArray("items"))) {
            filter.put("logitype", "single");
            return;
        }

        JSONArray items = filter.getJSONArray("items");
        // Children are handled recursively, and the processed list replaces the array.
        filter.put("items", items.toJavaList(JSONObject.class)
                .stream()
                .peek(this::fixupFilterLogicType)
                .collect(Collectors.toList()));
    }

    private boolean noConditionKey(JSONObject apiParams, String key) {
        // This is true both for a missing key and for a key mapped to null.
        return apiParams.get(key) == null;
    }

}
