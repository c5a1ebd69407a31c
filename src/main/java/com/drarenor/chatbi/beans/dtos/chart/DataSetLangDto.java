/*
 * Multilingual dataset name and description, each a LangDto holding simplified, traditional and
 * English text.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("数据集多语言")
public class DataSetLangDto {

    @ApiModelProperty("名称")
    private LangDto name;

    @ApiModelProperty("描述")
    private LangDto description;
}
