package com.drarenor.chatbi.reasoning.boostEngine.logic.model.logicform;

import com.drarenor.chatbi.reasoning.boostEngine.logic.model.Field;
import com.drarenor.chatbi.reasoning.boostEngine.logic.model.fator.condition.DateCondition;

import java.util.List;

import lombok.Data;

/**
 * The default date fields of the metric and the date conditions found in the query.
 */
@Data
public class DateDimension {
    private List<Field> fields;
    private List<DateCondition> conditions;
}
