/*
 * Result of analysis planning: a status code, the step details used on success, a failure message,
 * lists of fuzzy and inferred data source names, and a flag for reaching the round limit.
 */
package com.drarenor.chatbi.beans.vos;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("分析规划对象")
public class AnalysisVo {



    @ApiModelProperty("0:能力范围内，-1：能力范围外,-2:描述中没有数据分析方式（没有描述数据呈现方式、聚合方式、维度、数值等）, -3：模糊的数据来源, -4：语法错误或者无法识别出用户的意图,-5:若在能力范围内，但匹配不到任何数据源")
    private Integer code;

    @ApiModelProperty("成功的msg信息")
    private List<AnalysisDetailVo> msgSuccess;


    @ApiModelProperty("失败的msg信息")
    private String msgFail;


    @ApiModelProperty("模糊的数据源")
    private List<String> fuzzyDataSources;

    @ApiModelProperty("推测的数据源")
    private List<String> inferDataSources;


    @ApiModelProperty("是否达到最大轮次，10轮")
    private Boolean maxRound;


}
