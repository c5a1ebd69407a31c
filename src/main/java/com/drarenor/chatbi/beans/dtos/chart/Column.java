package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

/**
 * The data field bound to one property of a task (gantt) chart.
 */
public class Column {

    /**
     * 字段名
     */
    @SerializedName(value = "name", alternate = "Name")
    public String name;

    /**
     * 字段标题
     */
    @SerializedName(value = "title", alternate = "Title")
    public String title;
}
