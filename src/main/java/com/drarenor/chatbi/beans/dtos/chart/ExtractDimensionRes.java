/*
 * Response body returning a tenant id with the ModelInfo list, with Lombok accessors.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("抽取维度实体入参")
public class ExtractDimensionRes {

    @ApiModelProperty("租户id")
    public String tenantId;

    /**
     * models is private, so callers reach it only through the Lombok getter and setter.
     */
    @ApiModelProperty("模型列表")
    private List<ModelInfo> models;
}
