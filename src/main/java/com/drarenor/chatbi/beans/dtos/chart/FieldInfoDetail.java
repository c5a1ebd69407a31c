/*
 * Detail for one field of a model: tenant id, model code, field code and a list of its contents,
 * with Lombok accessors.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * @Description: 字段信息
 **/
@Data
@ApiModel("字段信息详情")
public class FieldInfoDetail {

    @ApiModelProperty("租户id")
    public String tenantId;

    @ApiModelProperty("模型编码")
    private String modelCode;

    @ApiModelProperty("字段")
    public String fieldCode;

    /**
     * Contents are held as strings regardless of the field's type.
     */
    @ApiModelProperty("字段内容")
    private List<String> contents;
}
