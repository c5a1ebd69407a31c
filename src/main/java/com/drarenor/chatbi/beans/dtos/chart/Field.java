/*
 * Base field description holding a name, title, FieldDataType, width and an int type; only name
 * and title get Lombok getters.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.drarenor.chatbi.beans.dtos.chart.enums.FieldDataType;

import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;

/**
 * @Description: 字段
 **/
public class Field {

    @Getter
    @ApiModelProperty("name")
    public String name;

    @Getter
    @ApiModelProperty("title")
    public String title;

    @ApiModelProperty("dataType")
    public FieldDataType dataType;

    @ApiModelProperty("width")
    public Double width;

    /**
     * A primitive int, so it reads 0 when unset, unlike the nullable width.
     */
    @ApiModelProperty("type")
    public int type;
}
