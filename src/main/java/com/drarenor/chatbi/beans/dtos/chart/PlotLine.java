/*
 * A chart reference line handled by Gson, made up of its name, how its value is found (a
 * PlotValueType, a fixed number and an optional FormulaType), the axis it sits on and its line and
 * label colours; keys are written in camelCase and read in camelCase or PascalCase.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.drarenor.chatbi.beans.dtos.chart.enums.FormulaType;
import com.drarenor.chatbi.beans.dtos.chart.enums.PlotValueType;
import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * Each new instance gets an id of "p" plus the hashCode of a random UUID string, so ids look like
 * "p-1234567" or "p98765"; Gson overwrites it when the JSON carries an id.
 */
public class PlotLine {

    /**
     * 辅助线名称
     */
    @SerializedName(value = "name", alternate = "Name")
    public String name;

    /**
     * 值类型
     */
    @SerializedName(value = "valueType", alternate = "ValueType")
    public PlotValueType valueType;

    /**
     * 值
     */
    @SerializedName(value = "value", alternate = "Value")
    public double value;

    /**
     * 坐标轴
     */
    @SerializedName(value = "axisField", alternate = "AxisField")
    public AxisField axisField;

    /**
     * 计算公式
     */
    @SerializedName(value = "formula", alternate = "Formula")
    public FormulaType formula;

    /**
     * 辅助线id
     */
    @SerializedName(value = "id", alternate = "Id")
    public String id = "p" + UUID.randomUUID().toString().hashCode();

    /**
     * 辅助线颜色
     */
    @SerializedName(value = "lineColor", alternate = "LineColor")
    public String lineColor = "#5DA4FE";

    /**
     * 辅助标签颜色
     */
    @SerializedName(value = "labelColor", alternate = "LabelColor")
    public String labelColor = "#FFF";

}
