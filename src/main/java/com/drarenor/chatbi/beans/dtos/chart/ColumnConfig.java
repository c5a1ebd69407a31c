package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

/**
 * 透视表列配置
 */
public class ColumnConfig {

    /**
     * 列标识
     */
    @SerializedName(value = "key", alternate = "Key")
    public String key;

    /**
     * 列宽
     */
    @SerializedName(value = "width", alternate = "Width")
    public Double width;

    /**
     * 对齐方式
     */
    @SerializedName(value = "alignment", alternate = "Alignment")
    public int alignment;

    /**
     * 是否隐藏
     */
    @SerializedName(value = "isHidden", alternate = "IsHidden")
    public boolean isHidden = false;
}
