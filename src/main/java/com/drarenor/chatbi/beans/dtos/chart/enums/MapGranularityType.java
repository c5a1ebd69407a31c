/*
 * Gson writes CITY as "0" and PROVINCE as "1"; the stored int matches, so PROVINCE.value() is 1,
 * and "province" or "1.0" also parse.
 */
package com.drarenor.chatbi.beans.dtos.chart.enums;

import com.google.gson.annotations.SerializedName;

public enum  MapGranularityType {
    @SerializedName(value = "0", alternate = {"city", "0.0"})
    CITY(0),
    @SerializedName(value = "1", alternate = {"province", "1.0"})
    PROVINCE(1),
    ;

    private int value = 0;
    private MapGranularityType(int value) {
        this.value = value;
    }
    public int value() {
        return this.value;
    }
}
