package com.drarenor.chatbi.beans.dtos.chart;

import com.alibaba.fastjson.JSONArray;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * ddl生成入参
 */
@ApiModel(value = "ddl生成入参" )
@Data
public class DdlCreateReqDto {

    /**
     * sheet名称
     */
    @ApiModelProperty(value = "sheet名称")
    private String sheetName;
    /**
     * 列名
     */
    @ApiModelProperty(value = "列名",required = true)
    private List<String> columns;

    /**
     * 数据集描述
     */
    @ApiModelProperty(value = "数据集描述",required = true)
    private List<JSONArray> datas;

}
