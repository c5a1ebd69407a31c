package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

/**
 * 合计计算值字段
 */
public class ColumnTotalValueField {

    /**
     * 字段名
     */
    @SerializedName(value = "name", alternate = "Name")
    public String name;

    /**
     * 计算方式, same codes as TableConfig.rowCompute
     */
    @SerializedName(value = "compute", alternate = "Compute")
    public int compute = 0;
}
