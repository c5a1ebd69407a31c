/*
 * Maps the JSON strings "exact" and "condition" to two constants through Gson names.
 */
package com.drarenor.chatbi.beans.dtos.chart.enums;

import com.google.gson.annotations.SerializedName;

public enum AdvType {
    @SerializedName(value = "exact", alternate = {})
    Exact,
    @SerializedName(value = "condition", alternate = {})
    Condition,
    ;
}
