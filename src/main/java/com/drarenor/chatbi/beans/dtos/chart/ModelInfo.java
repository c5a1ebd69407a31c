/*
 * Pairs a model code with its list of FieldInfo entries, and Lombok @Data generates the accessors,
 * equals and toString.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("模型")
public class ModelInfo {

    @ApiModelProperty("字段")
    public List<FieldInfo> fieldInfo;

    @ApiModelProperty("模型编码")
    private String modelCode;
}
