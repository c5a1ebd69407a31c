/*
 * One join key pair: leftField of leftTable is matched against rightField of rightTable, with each
 * part stored as a plain string name.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * One field pair joining two tables of a relation.
 */
@Data
@ApiModel(value = "关联条件")
public class TableRelationshipsOnDto {

    @ApiModelProperty(value = "左表")
    private String leftTable;

    @ApiModelProperty(value = "左表字段")
    private String leftField;

    @ApiModelProperty(value = "右表")
    private String rightTable;

    @ApiModelProperty(value = "右表字段")
    private String rightField;
}
