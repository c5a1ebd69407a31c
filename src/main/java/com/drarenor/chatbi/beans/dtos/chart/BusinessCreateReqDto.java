package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 业务类型生成字段入参
 */
@Data
@ApiModel("业务类型生成字段入参")
public class BusinessCreateReqDto {

    @ApiModelProperty("字段")
    private String name;

    @ApiModelProperty("字段名")
    private String title;

    @ApiModelProperty("描述")
    private String description;

    /**
     * Only fields of type 1 are sent to business type generation.
     */
    @ApiModelProperty("字段类型 1-需要生成业务类型")
    private Integer type;
}
