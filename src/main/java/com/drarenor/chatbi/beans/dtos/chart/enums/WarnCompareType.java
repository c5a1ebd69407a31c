/*
 * Alert comparison operators serialized as the digits 0 to 6 in declaration order; Gson also reads
 * the camel-case name or the decimal form, so "equalOrLessThan" or "4.0" yields EQUALORLESSTHAN.
 */
package com.drarenor.chatbi.beans.dtos.chart.enums;

import com.google.gson.annotations.SerializedName;

public enum WarnCompareType {

    @SerializedName(value = "0", alternate = {"greaterThan", "0.0"})
    GREATERTHAN,//大于
    @SerializedName(value = "1", alternate = {"lessThan", "1.0"})
    LESSTHAN,//小于
    @SerializedName(value = "2", alternate = {"equal", "2.0"})
    EQUAL,//等于
    @SerializedName(value = "3", alternate = {"notEqual", "3.0"})
    NOTEQUAL,//不等于
	@SerializedName(value = "4", alternate = {"equalOrLessThan", "4.0"})
	EQUALORLESSTHAN,//小于等于
	@SerializedName(value = "5", alternate = {"equalOrGreaterThan", "5.0"})
	EQUALORGREATERTHAN,//大于等于
	@SerializedName(value = "6", alternate = {"interval", "6.0"})
	INTERVAL,//区间
    ;

}
