/*
 * Names eight text comparison and null-check operators by camel-case JSON strings.
 */
package com.drarenor.chatbi.beans.dtos.chart.enums;

import com.google.gson.annotations.SerializedName;

public enum CalcType {
    @SerializedName(value = "equal", alternate = {})
    EQUAL,
    @SerializedName(value = "notEqual", alternate = {})
    NOTEQUAL,
    @SerializedName(value = "include", alternate = {})
    INCLUDE,
    @SerializedName(value = "notInclude", alternate = {})
    NOTINCLUDE,
    /**
     * As with every constant here, the alternate array is empty, so only the camel-case name is
     * declared, with no numeric or capitalised spelling.
     */
    @SerializedName(value = "startInclude", alternate = {})
    STARTINCLUDE,
    @SerializedName(value = "endInclude", alternate = {})
    ENDINCLUDE,
    @SerializedName(value = "isNull", alternate = {})
    ISNULL,
    @SerializedName(value = "isNotNull", alternate = {})
    ISNOTNULL,
    ;
}
