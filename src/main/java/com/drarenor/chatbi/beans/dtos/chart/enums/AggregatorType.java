/*
 * Gson writes each constant as a digit string, and reads back the digit, a lowercase word, or a
 * decimal form such as "1.0" for Rate.
 */
package com.drarenor.chatbi.beans.dtos.chart.enums;

import com.google.gson.annotations.SerializedName;

public enum AggregatorType {
    @SerializedName(value = "0", alternate = {"grow", "0.0"})
    Grow,
    @SerializedName(value = "1", alternate = {"rate", "1.0"})
    Rate,
    @SerializedName(value = "2", alternate = {"value", "2.0"})
    Value,
    ;
}
