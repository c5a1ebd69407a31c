/*
 * Request body shape for the Elasticsearch _reindex call, where source and dest each wrap a single
 * index name.
 */
package com.drarenor.chatbi.reasoning.search.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 数据重定向(_reindex)请求体：{"source":{"index":"a"},"dest":{"index":"b"}}
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@ApiModel(value = "ReindexDto", description = "数据重定向")
public class ReindexDto {

    @ApiModelProperty(value = "源索引")
    private Index source;

    @ApiModelProperty(value = "目标索引")
    private Index dest;

    /**
     * One wrapper is reused by source and dest, so each becomes an object holding just an index
     * field.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Index {
        @ApiModelProperty(value = "索引名称", example = "scrumbi_metric")
        private String index;
    }
}
