/*
 * Two sort keys whose int value equals the serialized digit: POINT is written "1", is read from
 * "1", "point" or "1.0", and value() returns 1.
 */
package com.drarenor.chatbi.beans.dtos.chart.enums;

import com.google.gson.annotations.SerializedName;

public enum SortBy
{

    @SerializedName(value = "0", alternate = {"value", "0.0"})
    VALUE(0),
    @SerializedName(value = "1", alternate = {"point", "1.0"})
    POINT(1),
    ;

    private int value = 0;
    private SortBy(int value) {
        this.value = value;
    }
    public int value() {
        return this.value;
    }
}
