package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

/**
 * 文本样式属性. Owners such as Property may replace fontSize after construction.
 */
public class TextStyleProperty {

    /**
     * 字体大小
     */
    @SerializedName(value = "fontSize", alternate = "FontSize")
    public int fontSize = 16;

    /**
     * 字体颜色
     */
    @SerializedName(value = "color", alternate = "Color")
    public String color;

    /**
     * 是否加粗
     */
    @SerializedName(value = "isBold", alternate = "IsBold")
    public boolean isBold = false;

    /**
     * 是否斜体
     */
    @SerializedName(value = "isItalic", alternate = "IsItalic")
    public boolean isItalic = false;
}
