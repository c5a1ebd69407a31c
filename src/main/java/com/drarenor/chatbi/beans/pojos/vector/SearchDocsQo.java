/*
 * Carries the parameters of a vector store search; Lombok generates the accessors, and the
 * snake_case field names match the keys in the sample JSON above.
 */
package com.drarenor.chatbi.beans.pojos.vector;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 向量库查询入参样例：
 * {
 *   "query": "egsphr",
 *   "knowledge_base_name": "egsphr",
 *   "top_k": 3,
 *   "score_threshold": 700
 * }
 */
@Data
@ApiModel("向量库查询请求入参")
public class SearchDocsQo {


    @ApiModelProperty("用户自然语言")
    private String query;

    @ApiModelProperty("知识库名称（datasource）")
    private String knowledge_base_name;

    /**
     * Boxed, so an omitted value stays null instead of becoming zero.
     */
    @ApiModelProperty("显示前top")
    private Integer top_k;

    @ApiModelProperty("记分阈值（0.5）")
    private Double score_threshold;

}
