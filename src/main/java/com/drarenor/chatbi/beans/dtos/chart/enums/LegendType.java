/*
 * Legend positions keyed by the digits 0 to 4; each constant's int equals its serialized digit, so
 * RIGHTTOP is written as "4" and value() gives 4.
 */
package com.drarenor.chatbi.beans.dtos.chart.enums;

import com.google.gson.annotations.SerializedName;

public enum LegendType {

    @SerializedName(value = "0", alternate = {"none", "0.0"})
    NONE(0),
    @SerializedName(value = "1", alternate = {"top", "1.0"})
    TOP(1),
    @SerializedName(value = "2", alternate = {"right", "2.0"})
    RIGHT(2),
    @SerializedName(value = "3", alternate = {"bottom", "3.0"})
    BOTTOM(3),
    @SerializedName(value = "4", alternate = {"righttop", "4.0"})
    RIGHTTOP(4),
    ;
    /**
     * Set only by the constructor, which overwrites the default 0 for every constant.
     */
    private int value = 0;
    private LegendType(int value) {
        this.value = value;
    }
    public int value() {
        return this.value;
    }
}
