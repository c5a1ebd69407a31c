package com.drarenor.chatbi.beans.dtos.chart.enums;

import com.google.gson.annotations.SerializedName;

/**
 * 时间粒度. Gson writes the digit; the word and a float form like "4.0" also read.
 */
public enum FieldGranularityType {
    @SerializedName(value = "0", alternate = {"year", "0.0"})
    YEAR,
    @SerializedName(value = "1", alternate = {"quarter", "1.0"})
    QUARTER,
    @SerializedName(value = "2", alternate = {"month", "2.0"})
    MONTH,
    @SerializedName(value = "3", alternate = {"week", "3.0"})
    WEEK,
    @SerializedName(value = "4", alternate = {"day", "4.0"})
    DAY,
    ;
}
