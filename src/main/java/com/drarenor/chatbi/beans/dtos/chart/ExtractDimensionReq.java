/*
 * Request body for extracting dimension values: a tenant id, DimensionInfoDto entries and a count
 * limit, with Lombok accessors.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * @Description: 抽取维度实体入参
 **/
@Data
@ApiModel("抽取维度实体入参")
public class ExtractDimensionReq {

    @ApiModelProperty("租户id")
    public String tenantId;

    @ApiModelProperty("模型列表")
    private List<DimensionInfoDto> infoDtos;

    /**
     * A nullable Integer, so an absent limit stays null rather than zero.
     */
    @ApiModelProperty("抽取条数")
    public Integer limit;
}
