package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * 扩展信息
 */
@ApiModel(value = "扩展信息")
@Data
public class DatasetExtInfoDto {
    /**
     * 指标
     */
    @ApiModelProperty(value = "指标")
    private List<String> metrics;
    /**
     * 实体
     */
    @ApiModelProperty(value = "实体")
    private List<String> entities;
    /**
     * 模组
     */
    @ApiModelProperty(value = "模组")
    private List<ModuleDto> modules;

}
