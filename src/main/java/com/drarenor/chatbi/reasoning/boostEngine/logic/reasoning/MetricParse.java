/*
 * Turns a metric schema and a list of recognised tokens into a LogicForm. The factory method of
 * splits the schema's fields by data type once, and those lists are reused by every parse call on
 * the instance. parse groups tokens by rule type, builds the metric part from RANGE, RANK and
 * CALCULATE tokens and the date part from DATE tokens.
 */
package com.drarenor.chatbi.reasoning.boostEngine.logic.reasoning;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.parse.CalculateParser;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.RuleType;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.model.Token;
import com.drarenor.chatbi.reasoning.boostEngine.logic.model.DataType;
import com.drarenor.chatbi.reasoning.boostEngine.logic.model.Field;
import com.drarenor.chatbi.reasoning.boostEngine.logic.model.MetricSchema;
import com.drarenor.chatbi.reasoning.boostEngine.logic.model.fator.Sort;
import com.drarenor.chatbi.reasoning.boostEngine.logic.model.fator.condition.DateCondition;
import com.drarenor.chatbi.reasoning.boostEngine.logic.model.fator.condition.ValueCondition;
import com.drarenor.chatbi.reasoning.boostEngine.logic.model.logicform.DateDimension;
import com.drarenor.chatbi.reasoning.boostEngine.logic.model.logicform.LogicForm;
import com.drarenor.chatbi.reasoning.boostEngine.logic.model.logicform.Metric;
import lombok.Data;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

@Data
public class MetricParse {
    private List<Field> metrics;
    private List<Field> dates;
    private List<Field> entities;

    /**
     * Private so instances come only from of, which fills all three field lists.
     */
    private MetricParse(){}

    public static MetricParse of(MetricSchema metricSchema){
        MetricParse metricParse = new MetricParse();
        metricParse.metrics = DataType.METRIC.filterByDataType(metricSchema);
        // Date fields are kept only when defaultDate is the text "true" in any case; a null
        // defaultDate drops the field.
        metricParse.dates = DataType.DATE.filterByDataType(metricSchema)
                .stream().filter(schema -> Objects.nonNull(schema.getDefaultDate()) && schema.getDefaultDate().equalsIgnoreCase("true")).collect(Collectors.toList());
        metricParse.entities = DataType.ENTITY.filterByDataType(metricSchema);

        // Checked only when assertions are enabled with -ea; otherwise a schema with zero or
        // several metric fields passes through.
        assert metricParse.metrics.size() == 1;
        return metricParse;
    }

    public LogicForm parse(List<Token> tokens){
        LogicForm logicForm = new LogicForm();
        // Grouping lets each builder look up its tokens by key; a null rule type makes groupingBy
        // throw a NullPointerException.
        Map<RuleType,List<Token>> groupedTokens = tokens.stream().collect(Collectors.groupingBy(token -> token.getRule().getRuleType()));
        logicForm.setMetric(parseMetric(groupedTokens));
        logicForm.setDate(parseDateDimension(groupedTokens));

        return logicForm;
    }

    private DateDimension parseDateDimension(Map<RuleType,List<Token>> groupedTokens){
        DateDimension dateDimension = new DateDimension();
        // Date fields are set even without DATE tokens, leaving conditions unset in that case.
        dateDimension.setFields(dates);

        if(groupedTokens.containsKey(RuleType.DATE)){
            dateDimension.setConditions(groupedTokens.get(RuleType.DATE).stream()
                    .map(token -> new DateCondition((JSONArray) token.getParseContent()))
                    .collect(Collectors.toList()));
        }

        return dateDimension;
    }

    private Metric parseMetric(Map<RuleType,List<Token>> groupedTokens){
        Metric metric = new Metric();

        assert metrics.size() == 1;
        metric.setFields(metrics);

        // Each RANGE token becomes one ValueCondition, so two range tokens give two conditions on
        // the single metric.
        if(groupedTokens.containsKey(RuleType.RANGE)){
            metric.setConditions(groupedTokens.get(RuleType.RANGE).stream()
                    .map(token -> new ValueCondition(token))
                    .collect(Collectors.toList()));
        }

        if(groupedTokens.containsKey(RuleType.RANK)){
            assert groupedTokens.get(RuleType.RANK).size()==1;
            // The RANK token's JSON object is bound to Sort by fastjson's property mapping.
            metric.setSorts(groupedTokens.get(RuleType.RANK).stream()
                    .map(token -> ((JSONObject) token.getParseContent()).toJavaObject(Sort.class))
                    .collect(Collectors.toList()));
        }

        if(groupedTokens.containsKey(RuleType.CALCULATE)){
            assert groupedTokens.get(RuleType.CALCULATE).size()==1;
            metric.setCalculates(groupedTokens.get(RuleType.CALCULATE).stream()
                    .map(token -> CalculateParser.of(((JSONObject) token.getParseContent()).getString("type")))
                    .collect(Collectors.toList()));
        }
        // Rule types with no tokens leave conditions, sorts or calculates unset on the returned
        // metric.
        return metric;
    }
}
