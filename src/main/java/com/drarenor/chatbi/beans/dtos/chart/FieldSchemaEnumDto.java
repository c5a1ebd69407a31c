/*
 * One enum option of a field, listed in QuestionRecommendFieldSchemaDto.enums: a value and its
 * description.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("字段枚举")
public class FieldSchemaEnumDto {

    @ApiModelProperty("枚举值")
    private String value;

    @ApiModelProperty("枚举描述")
    private String description;
}
