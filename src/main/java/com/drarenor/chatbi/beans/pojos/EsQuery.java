/*
 * Request bean naming one Elasticsearch document by its index name and id, with Lombok-generated
 * accessors.
 */
package com.drarenor.chatbi.beans.pojos;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("ES按id查询")
public class EsQuery {

    @ApiModelProperty("索引名")
    private String indexName;

    @ApiModelProperty("文档id")
    private String id;
}
