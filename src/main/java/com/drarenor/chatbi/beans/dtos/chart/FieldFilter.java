/*
 * Gson-mapped filter group in which one logic value joins a list of FieldFilterCondition entries.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.drarenor.chatbi.beans.dtos.chart.enums.LogicType;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FieldFilter {
    @SerializedName(value = "logic",alternate = "Logic")
    public LogicType logic;
    /**
     * Starts as an empty list, so a missing conditions key leaves it empty rather than null.
     */
    @SerializedName(value = "conditions",alternate = "Conditions")
    public List<FieldFilterCondition> conditions = new ArrayList<>();
}
