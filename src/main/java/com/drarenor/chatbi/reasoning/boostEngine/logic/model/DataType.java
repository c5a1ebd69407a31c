/*
 * Maps each field category to the data type text its fields carry, and picks out the schema fields
 * of one category by comparing that text case-insensitively.
 */
package com.drarenor.chatbi.reasoning.boostEngine.logic.model;

import java.util.List;
import java.util.stream.Collectors;

public enum DataType {
    METRIC("numeric"),
    DATE("date"),
    ENTITY("string");

    private String value;

    DataType(final String value){
        this.value = value;
    }

    /**
     * Matching ignores case, so a field typed "Numeric" counts as METRIC, while a null argument
     * gives false.
     */
    public boolean is(String dateType){
        return value.equalsIgnoreCase(dateType);
    }

    public List<Field> filterByDataType(List<Field> fields){
        return fields.stream().filter(field -> is(field.getDataType())).collect(Collectors.toList());
    }

    public List<Field> filterByDataType(MetricSchema metricSchema){
        return filterByDataType(metricSchema.getFieldSchema());
    }
}
