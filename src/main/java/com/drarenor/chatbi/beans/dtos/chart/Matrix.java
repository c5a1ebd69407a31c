package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * 矩阵图象限配置: the x and y values where the matrix is split.
 */
public class Matrix {

    /**
     * 是否显示象限
     */
    @SerializedName(value = "show", alternate = "Show")
    public boolean show = false;

    /**
     * x轴分割值
     */
    @SerializedName(value = "xAsix", alternate = "XAsix")
    public BigDecimal xAsix = new BigDecimal("0");

    /**
     * y轴分割值
     */
    @SerializedName(value = "yAsix", alternate = "YAsix")
    public BigDecimal yAsix = new BigDecimal("0");
}
