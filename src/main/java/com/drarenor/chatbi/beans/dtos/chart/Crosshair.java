package com.drarenor.chatbi.beans.dtos.chart;

import com.drarenor.chatbi.beans.dtos.chart.enums.CrosshairType;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * 十字光标
 */
public class Crosshair {

    /**
     * 光标类型
     */
    @SerializedName(value = "crosshairType", alternate = "CrosshairType")
    public CrosshairType crosshairType = CrosshairType.AVERAGE;

    /**
     * x轴位置
     */
    @SerializedName(value = "xAsix", alternate = "XAsix")
    public BigDecimal xAsix = new BigDecimal("0");

    /**
     * y轴位置
     */
    @SerializedName(value = "yAsix", alternate = "YAsix")
    public BigDecimal yAsix = new BigDecimal("0");
}
