package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * 查询明细入参
 */
@ApiModel(value = "查询明细入参")
@Data
public class DetailsQo {

    /**
     * dataSourceId
     */
    @ApiModelProperty(value = "dataSourceId")
    private String datasourceId;


    /**
     * logic
     */
    @ApiModelProperty(value = "logic")
    private int logic;


    /**
     * filterItems
     */
    @ApiModelProperty(value = "filterItems")
    private List<FilterItem> filterItems;


    /**
     * 筛选栏位过滤  0 : 只看, 1:不看
     */
    @ApiModelProperty(value = "筛选栏位过滤  0 : 只看, 1:不看")
    private Integer filterType;

    /**
     * 只看或者不看的栏位集合
     */
    @ApiModelProperty(value = "只看或者不看的栏位集合")
    private List<String> columns;

    /**
     * 页码
     */
    @ApiModelProperty(value = "页码")
    private int pageNum;

    /**
     * 条数
     */
    @ApiModelProperty(value = "条数")
    private int pageSize;

}
