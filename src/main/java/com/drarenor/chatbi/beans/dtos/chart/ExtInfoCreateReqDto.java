package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * 扩展信息生成字段入参
 */
@ApiModel(value = "扩展信息生成字段入参")
@Data
public class ExtInfoCreateReqDto {
    /**
     * 数据集字段
     */
    @ApiModelProperty(value = "数据集字段")
    public List<BusinessCreateReqDto> fieldSchemas;
    /**
     * 数据集id
     */
    @ApiModelProperty(value = "数据集id")
    private String datasetId;
    /**
     * 数据集名称
     */
    @ApiModelProperty(value = "数据集名称")
    private String datasetName;
    /**
     * 数据集描述
     */
    @ApiModelProperty(value = "数据集描述")
    private String datasetDesc;
    /**
     * 历史扩展信息
     */
    @ApiModelProperty(value = "历史扩展信息")
    public List<DatasetExtInfoDto> histryExtInfo;
}
