/*
 * Gson-mapped reference to the field a condition targets: its name, display title and
 * FieldDataType, read from lower-case or capitalized keys.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.drarenor.chatbi.beans.dtos.chart.enums.FieldDataType;
import com.google.gson.annotations.SerializedName;

public class FieldFilterField {
    @SerializedName(value = "name",alternate = "Name")
    public String name;
    @SerializedName(value = "title",alternate = "Title")
    public String title;
    @SerializedName(value = "dataType",alternate = "DataType")
    public FieldDataType dataType;
}
