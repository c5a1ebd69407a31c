/*
 * Each constant carries an int equal to its serialized digit, so BEFORE reads from "0", "before"
 * or "0.0", and BEFORE.value() returns 0.
 */
package com.drarenor.chatbi.beans.dtos.chart.enums;

import com.google.gson.annotations.SerializedName;

public enum  DirectionType {
    @SerializedName(value = "0", alternate = {"before", "0.0"})
    BEFORE(0),
    @SerializedName(value = "1", alternate = {"after", "1.0"})
    AFTER(1),
    ;

    private int value = 0;
    private DirectionType(int value) {
        this.value = value;
    }
    public int value() {
        return this.value;
    }
}
