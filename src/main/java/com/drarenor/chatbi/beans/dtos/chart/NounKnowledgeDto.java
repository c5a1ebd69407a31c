/*
 * Carries one noun knowledge entry for an application version: its business definition, data
 * explanation, synonyms, effective scope and the dataset ids it applies to.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("名词知识")
public class NounKnowledgeDto {

    @ApiModelProperty("id")
    private String id;

    @ApiModelProperty("应用id")
    private String applicationCode;

    @ApiModelProperty("版本")
    private String version;

    @ApiModelProperty("业务定义")
    private String businessDefine;

    @ApiModelProperty("数据解释")
    private String explanation;

    @ApiModelProperty("同义词")
    private List<String> synonyms;

    @ApiModelProperty("生效范围")
    private String effectiveScope;

    @ApiModelProperty("数据集id集合")
    private List<String> datasetIds;
}
