/*
 * Groups a list of DataSetDto under one application code, name and version. Each dataset also has
 * optional fields with the same names, so both levels can carry them.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * 数据集推送
 */
@ApiModel(value = "数据集推送")
@Data
public class DataSetPushDto {

    @ApiModelProperty(value = "应用id")
    private String applicationCode;
    @ApiModelProperty(value = "应用名称")
    private String applicationName;
    @ApiModelProperty(value = "版本")
    private String version;
    @ApiModelProperty(value = "数据集列表")
    private List<DataSetDto> dataSetDto;

}
