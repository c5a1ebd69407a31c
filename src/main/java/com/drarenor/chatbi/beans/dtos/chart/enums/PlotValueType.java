/*
 * Gson writes FIXED, CALCULATION and FIELD as "0", "1" and "2", and also reads their lowercase
 * names or decimal forms such as "0.0".
 */
package com.drarenor.chatbi.beans.dtos.chart.enums;

import com.google.gson.annotations.SerializedName;

public enum  PlotValueType {
    @SerializedName(value = "0", alternate = {"fixed", "0.0"})
    FIXED,
    @SerializedName(value = "1", alternate = {"calculation", "1.0"})
    CALCULATION,
    @SerializedName(value = "2", alternate = {"field", "2.0"})
    FIELD,
    ;
}
