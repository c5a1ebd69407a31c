/*
 * Schema of one field offered for question recommendation: code, display title, data type and
 * description, plus a list of FieldSchemaEnumDto options.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("推荐问句字段")
public class QuestionRecommendFieldSchemaDto {

    @ApiModelProperty("字段")
    private String name;

    @ApiModelProperty("字段名")
    private String title;

    /**
     * Free-form string; this type enforces no set of allowed types.
     */
    @ApiModelProperty("字段类型")
    private String dataType;

    @ApiModelProperty("描述")
    private String description;

    @ApiModelProperty("枚举")
    private List<FieldSchemaEnumDto> enums;
}
