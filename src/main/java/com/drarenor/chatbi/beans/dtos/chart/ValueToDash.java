package com.drarenor.chatbi.beans.dtos.chart;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Jump target of one field value: the board to open and the filters to pass to it.
 */
public class ValueToDash {

    /**
     * 字段值
     */
    @SerializedName(value = "value", alternate = "Value")
    public String value;

    /**
     * 跳转看板id
     */
    @SerializedName(value = "dashId", alternate = "DashId")
    public String dashId;

    /**
     * 跳转看板名称
     */
    @SerializedName(value = "dashName", alternate = "DashName")
    public String dashName;

    /**
     * 跳转参数
     */
    @SerializedName(value = "params", alternate = "Params")
    public List<SeniorJumpParam> params = new ArrayList<>();
}
