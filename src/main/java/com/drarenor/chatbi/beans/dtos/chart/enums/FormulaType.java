/*
 * Three statistics that Gson writes as digit strings; reading accepts "2", "max" or "2.0" for MAX,
 * and likewise for the others.
 */
package com.drarenor.chatbi.beans.dtos.chart.enums;

import com.google.gson.annotations.SerializedName;

public enum FormulaType {
    @SerializedName(value = "0", alternate = {"avg", "0.0"})
    AVG,
    @SerializedName(value = "1", alternate = {"min", "1.0"})
    MIN,
    @SerializedName(value = "2", alternate = {"max", "2.0"})
    MAX,
    ;
}
