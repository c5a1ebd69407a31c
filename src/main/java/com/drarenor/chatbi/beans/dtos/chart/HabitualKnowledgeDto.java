/*
 * One habitual knowledge entry for an application version, with its effective scope and the
 * datasets it applies to; its id is a string.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("习惯知识")
public class HabitualKnowledgeDto {

    @ApiModelProperty("id")
    private String id;

    @ApiModelProperty("应用id")
    private String applicationCode;

    @ApiModelProperty("版本")
    private String version;

    @ApiModelProperty("习惯知识")
    private String knowledge;

    @ApiModelProperty("生效范围")
    private String effectiveScope;

    /**
     * There is no default, so this stays null when the request omits it.
     */
    @ApiModelProperty("数据集id集合")
    private List<String> datasetIds;
}
