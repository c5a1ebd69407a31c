/*
 * Pairs a model code with a list of field names, and Lombok generates accessors for both.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * 模型
 */
@ApiModel(value = "模型")
@Data
public class DimensionInfoDto {

    /**
     * This field is public, unlike modelCode, so callers can also reach it directly without the
     * getter.
     */
    @ApiModelProperty(value = "字段")
    public List<String> fields;
    @ApiModelProperty(value = "模型编码")
    private String modelCode;


}
