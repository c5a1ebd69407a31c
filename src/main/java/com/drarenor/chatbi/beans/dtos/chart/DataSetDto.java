/*
 * Describes one dataset for pushing: ids, name, localized names, dimension and measure field
 * schemas, example questions, query settings and modules. Lombok generates the accessors, equals,
 * hashCode and toString.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import com.alibaba.fastjson.JSONArray;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * 数据集
 */
@ApiModel(value = "数据集")
@Data
public class DataSetDto {
    @ApiModelProperty(value = "模型id")
    private String modelId;
    @ApiModelProperty(value = "模型编码")
    private String modelCode;
    @ApiModelProperty(value = "数据集id")
    private String datasetId;
    @ApiModelProperty(value = "数据集名称")
    private String datasetName;
    @ApiModelProperty(value = "多语言")
    private DataSetLangDto lang;
    @ApiModelProperty(value = "流量包id")
    private String billingGoodsId;
    /**
     * Dimensions and measures share the FieldSchemaDto type, so the list a field sits in is what
     * marks its role.
     */
    @ApiModelProperty(value = "维度")
    private List<FieldSchemaDto> dimensions;
    @ApiModelProperty(value = "度量")
    private List<FieldSchemaDto> measures;
    @ApiModelProperty(value = "数据集描述")
    private String description;
    @ApiModelProperty(value = "AI大模型   MANUAL手动")
    private String quickQuestion;
    @ApiModelProperty(value = "问句例句")
    private List<QuestionExample> questions;
    @ApiModelProperty(value = "查询模式")
    private Integer queryMode;
    @ApiModelProperty(value = "指标")
    private List<String> metrics;
    @ApiModelProperty(value = "实体")
    private List<String> entities;
    @ApiModelProperty(value = "模组")
    private List<ModuleDto> modules;
    /**
     * Marked optional because DataSetPushDto carries the application code, name and version at its
     * own level.
     */
    @ApiModelProperty(value = "应用id外部已有非必传")
    private String applicationCode;
    @ApiModelProperty(value = "应用名称外部已有非必传")
    private String applicationName;
    @ApiModelProperty(value = "版本外部已有非必传")
    private String version;
    /**
     * Held as a raw fastjson array, unlike the typed FieldSchemaDto lists for dimensions and
     * measures.
     */
    @ApiModelProperty(value = "内部转换字段，不用传")
    private JSONArray fieldSchema;
}
