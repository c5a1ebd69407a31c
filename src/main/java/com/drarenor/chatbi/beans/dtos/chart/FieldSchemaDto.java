/*
 * Dataset field description for the API: raw and display names, type, formatting, description,
 * dictionary entries and language variants, with Lombok accessors.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("数据集字段")
public class FieldSchemaDto {
    @ApiModelProperty("字段")
    private String data_name;
    @ApiModelProperty("字段名")
    private String name;
    @ApiModelProperty("字段类型")
    private String data_type;
    @ApiModelProperty("空值样式")
    private String nullStyle;
    @ApiModelProperty("日期类型字段")
    private String dateFormat;
    @ApiModelProperty("描述")
    private String description;
    @ApiModelProperty("字典名称")
    private String dictName;
    /**
     * Codes from the label: 1 no dictionary, 2 normal dictionary, 3 a single-value dictionary that
     * is its whole value range; null when unset.
     */
    @ApiModelProperty("字典类型 1-未设置字典 2-正常字典 3-字典只有一个值且为其值域")
    private Integer dictType;
    @ApiModelProperty("字典")
    private List<RelateDictDto> enums;
    @ApiModelProperty("多语言")
    private DataSetLangDto lang;
    /**
     * Snake-case names are kept as written, so Lombok generates accessors such as getMap_field.
     */
    @ApiModelProperty("表名__字段名")
    private String map_field;
    @ApiModelProperty("业务类型")
    private String businessType;

    /**
     * A primitive boolean defaulting to false; Lombok names its getter isNeedPullData.
     */
    @ApiModelProperty("true :需要拉取数据， false:不需要")
    private boolean needPullData = false;
}
