/*
 * Gson-mapped single filter condition: the target field, a compare operator string and its operand
 * values; keys are accepted lower-case or capitalized.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

public class FieldFilterCondition {
    @SerializedName(value = "field",alternate = "Field")
    public FieldFilterField field;
    @SerializedName(value = "compare",alternate = "Compare")
    public String compare;
    @SerializedName(value = "compareValue",alternate = "CompareValue")
    public String compareValue;
    /**
     * Left and right values sit beside the single compareValue, and every operand is a String
     * whatever the field's data type.
     */
    @SerializedName(value = "compareValueLeft",alternate = "CompareValueLeft")
    public String compareValueLeft;
    @SerializedName(value = "compareValueRight",alternate = "CompareValueRight")
    public String compareValueRight;
}
