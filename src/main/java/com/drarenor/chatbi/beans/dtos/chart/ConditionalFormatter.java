/*
 * Holds one conditional formatting rule as public mutable fields: a numeric operator with its
 * comparison values, back, border and fore colours, a bold flag, and a visibility flag.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModelProperty;

/**
 * 条件格式
 */
public class ConditionalFormatter {
    @ApiModelProperty(value = "operator")
    public int Operator;
    @ApiModelProperty(value = "values")
    public Object[] Values;
    @ApiModelProperty(value = "backColor")
    public String BackColor;
    @ApiModelProperty(value = "borderColor")
    public String borderColor;
    @ApiModelProperty(value = "foreColor")
    public String ForeColor;
    @ApiModelProperty(value = "isBold")
    public boolean isBold;
    /**
     * Defaults to true, so a rule built without setting it is shown.
     */
    @ApiModelProperty(value = "show")
    public boolean show = true;
}
