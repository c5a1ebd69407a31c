/*
 * Pairs a field code with a list of its content values, as an API model with Lombok accessors.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * @Description: 字段信息
 **/
@Data
@ApiModel("字段信息")
public class FieldInfo {

    @ApiModelProperty("字段")
    private String fieldCode;

    @ApiModelProperty("字段内容")
    private List<String> contents;
}
