package com.drarenor.chatbi.reasoning.search.dto;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 批量操作的单条数据
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@ApiModel(value = "BulkDto", description = "批量操作的单条数据")
public class BulkDto {

    /**
     * 文档id，为空时由es生成
     */
    @ApiModelProperty(value = "文档id")
    private String id;

    /**
     * 文档内容
     */
    @ApiModelProperty(value = "文档内容")
    private JSONObject source;
}
