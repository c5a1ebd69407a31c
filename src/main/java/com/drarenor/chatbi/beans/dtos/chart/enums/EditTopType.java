/*
 * Gson reads "1", "percent" or "1.0" as PERCENT; its stored int, 1, matches that digit and is what
 * value() returns.
 */
package com.drarenor.chatbi.beans.dtos.chart.enums;

import com.google.gson.annotations.SerializedName;

public enum EditTopType
{
    @SerializedName(value = "0", alternate = {"item","0.0"})
    ITEM(0),
    @SerializedName(value = "1", alternate = {"percent","1.0"})
    PERCENT(1),
    ;
    private int value = 0;
    private EditTopType(int value) {
        this.value = value;
    }
    public int value() {
        return this.value;
    }
}
