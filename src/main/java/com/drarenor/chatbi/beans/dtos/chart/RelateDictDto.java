/*
 * One dictionary entry, a value and its description; it has the same shape as FieldSchemaEnumDto
 * but is a separate type.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("字典项")
public class RelateDictDto {

    @ApiModelProperty("字典值")
    private String value;

    @ApiModelProperty("字典描述")
    private String description;
}
