/*
 * Output of business type generation: one generated business type for the field given in name.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 业务类型生成字段出参
 */
@Data
@ApiModel("业务类型生成字段出参")
public class BusinessCreateResDto {

    @ApiModelProperty("业务类型")
    private String businessType;

    @ApiModelProperty("字段")
    private String name;
}
