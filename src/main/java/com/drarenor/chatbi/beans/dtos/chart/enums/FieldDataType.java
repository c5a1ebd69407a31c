/*
 * Gson writes lowercase-first names such as "subDate" and also accepts the capitalised alternate,
 * so "SubDate" reads as SUBDATE too.
 */
package com.drarenor.chatbi.beans.dtos.chart.enums;

import com.google.gson.annotations.SerializedName;

public enum FieldDataType {
    @SerializedName(value = "number", alternate = "Number")
    NUMBER,
    @SerializedName(value = "string", alternate = "String")
    STRING,
    @SerializedName(value = "date", alternate = "Date")
    DATE,
    @SerializedName(value = "subDate", alternate = "SubDate")
    SUBDATE,
    ;
}
