/*
 * Numeric filter comparisons and four arithmetic operators share one set; Gson writes each as a
 * lowercase-first camel-case string and also accepts the capitalised form, so "GreaterThanOrEqual"
 * reads as GREATERTHANOREQUAL.
 */
package com.drarenor.chatbi.beans.dtos.chart.enums;

import com.google.gson.annotations.SerializedName;

public enum NumberOptionType {
    @SerializedName(value = "all", alternate = "All")
    ALL,
    @SerializedName(value = "equal", alternate = "Equal")
    EQUAL,
    @SerializedName(value = "notEqual", alternate = "NotEqual")
    NOTEQUAL,
    @SerializedName(value = "greaterThan", alternate = "GreaterThan")
    GREATERTHAN,
    @SerializedName(value = "greaterThanOrEqual", alternate = "GreaterThanOrEqual")
    GREATERTHANOREQUAL,
    @SerializedName(value = "lessThan", alternate = "LessThan")
    LESSTHAN,
    @SerializedName(value = "lessThanOrEqual", alternate = "LessThanOrEqual")
    LESSTHANOREQUAL,
    /**
     * RANGE and NOTRANGE serialize as "range" and "notRange"; as everywhere here, the alternate is
     * a single string, not an array.
     */
    @SerializedName(value = "range", alternate = "Range")
    RANGE,
    @SerializedName(value = "notRange", alternate = "NotRange")
    NOTRANGE,
    @SerializedName(value = "include", alternate = "Include")
    INCLUDE,
    @SerializedName(value = "notInclude", alternate = "NotInclude")
    NOTINCLUDE,
    /**
     * From ADD on, the constants are named for arithmetic operations, yet they keep the same
     * lowercase/capitalised naming scheme.
     */
    @SerializedName(value = "add", alternate = "Add")
    ADD,
    @SerializedName(value = "subtract", alternate = "Subtract")
    SUBTRACT,
    @SerializedName(value = "multiply", alternate = "Multiply")
    MULTIPLY,
    @SerializedName(value = "divide", alternate = "Divide")
    DIVIDE,
    ;
}
