package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

/**
 * 虚拟字段: a value field computed from an expression over other fields.
 */
public class ValueFieldWithExpression extends Field {

    /**
     * 计算表达式
     */
    @SerializedName(value = "expression", alternate = "Expression")
    public String expression;
}
