package com.drarenor.chatbi.reasoning.boostEngine.logic.model.logicform;

import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.parse.CalculateParser;
import com.drarenor.chatbi.reasoning.boostEngine.logic.model.Field;
import com.drarenor.chatbi.reasoning.boostEngine.logic.model.fator.Sort;
import com.drarenor.chatbi.reasoning.boostEngine.logic.model.fator.condition.ValueCondition;

import java.util.List;

import lombok.Data;

/**
 * The numeric field of the metric with the value ranges, rankings and aggregations found in the
 * query.
 */
@Data
public class Metric {
    private List<Field> fields;
    private List<ValueCondition> conditions;
    private List<Sort> sorts;
    private List<CalculateParser> calculates;
}
