/*
 * One step of a data analysis plan: what it does, which API capability it calls, the data it reads
 * by name and datasource id, and its filter condition.
 */
package com.drarenor.chatbi.beans.vos;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 数据分析规划详情对象
 */
@Data
@ApiModel("分析规划详情对象")
public class AnalysisDetailVo {

    @ApiModelProperty("步骤")
    private String step;

    @ApiModelProperty("步骤说明")
    private String description;

    @ApiModelProperty("API能力")
    private String api;

    @ApiModelProperty("可用数据的:NAME")
    private String data_name;

    @ApiModelProperty("可用数据的:datasourceId")
    private String datasourceId;

    @ApiModelProperty("筛选条件")
    private String filter;


}
