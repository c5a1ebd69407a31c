/*
 * Gson-mapped filter configuration pairing a condition type with a list of ChartFilterCondition
 * entries.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.drarenor.chatbi.beans.dtos.chart.enums.ConditionType;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FilterConfig {

    /**
     * Defaults to ANY when the key is absent, because Gson keeps this initializer through the
     * implicit no-argument constructor.
     */
    @SerializedName(value = "conditionType",alternate = "ConditionType")
    public ConditionType conditionType = ConditionType.ANY;

    @SerializedName(value = "conditions",alternate = "Conditions")
    public List<ChartFilterCondition> conditions = new ArrayList<>();
}
