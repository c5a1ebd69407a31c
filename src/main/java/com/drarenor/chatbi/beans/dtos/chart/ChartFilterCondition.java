package com.drarenor.chatbi.beans.dtos.chart;

import com.drarenor.chatbi.beans.dtos.chart.enums.NumberOptionType;
import com.google.gson.annotations.SerializedName;

/**
 * One condition of a chart filter; RANGE and NOTRANGE use minValue and maxValue, the other
 * options use value.
 */
public class ChartFilterCondition {

    @SerializedName(value = "field", alternate = "Field")
    public FieldFilterField field;

    @SerializedName(value = "option", alternate = "Option")
    public NumberOptionType option = NumberOptionType.ALL;

    @SerializedName(value = "value", alternate = "Value")
    public String value;

    @SerializedName(value = "minValue", alternate = "MinValue")
    public String minValue;

    @SerializedName(value = "maxValue", alternate = "MaxValue")
    public String maxValue;
}
