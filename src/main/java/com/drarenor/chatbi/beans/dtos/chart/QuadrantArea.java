/*
 * Names one quadrant and gives its label a TextStyleProperty, created with the area so that it is
 * not null by default.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

public class QuadrantArea {

    /**
     * 象限名称
     */
    @SerializedName(value = "name", alternate = "Name")
    public String name;

    /**
     * 文本样式
     */
    @SerializedName(value = "textStyle", alternate = "TextStyle")
    public TextStyleProperty textStyle = new TextStyleProperty();
}
