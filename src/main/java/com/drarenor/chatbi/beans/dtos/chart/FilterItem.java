/*
 * Detail filter given as three strings: field, comparison and value; this type does not check the
 * comparison against any set of operators.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 明细筛选条件
 */
@Data
@ApiModel("明细筛选条件")
public class FilterItem {

    @ApiModelProperty("字段")
    private String field;

    @ApiModelProperty("比较方式")
    private String compare;

    @ApiModelProperty("比较值")
    private String value;
}
