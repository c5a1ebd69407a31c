/*
 * Gson maps the lowercase strings "average" and "custom" to the two constants.
 */
package com.drarenor.chatbi.beans.dtos.chart.enums;

import com.google.gson.annotations.SerializedName;

public enum CrosshairType {
    @SerializedName(value = "average", alternate = {})
    AVERAGE,
    @SerializedName(value = "custom", alternate = {})
    CUSTOM,
    ;
}
