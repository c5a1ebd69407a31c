/*
 * Response bean pairing a datasource's id and display name with its Field definitions; Lombok
 * generates the accessors, equals and toString.
 */
package com.drarenor.chatbi.beans.vos;

import com.drarenor.chatbi.beans.dtos.chart.Field;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

/**
 * 明细表头: the datasource and the fields shown as columns.
 */
@Data
@ApiModel("数据源表头")
public class DatasourceVo {

    @ApiModelProperty("数据源id")
    private String datasourceId;

    @ApiModelProperty("数据源名称")
    private String datasourceName;

    /**
     * Stored as the list reference passed to the setter.
     */
    @ApiModelProperty("字段")
    private List<Field> fields;
}
