/*
 * Gson-mapped axis field for a reference line; each property is read from the camel-case or the
 * capitalized JSON key and written as camel-case.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

/**
 * 辅助线所在坐标轴字段
 */
public class AxisField {

    @SerializedName(value = "name", alternate = "Name")
    public String name;

    @SerializedName(value = "title", alternate = "Title")
    public String title;

    /**
     * 是否副Y轴
     */
    @SerializedName(value = "isSecond", alternate = "IsSecond")
    public boolean isSecond = false;
}
