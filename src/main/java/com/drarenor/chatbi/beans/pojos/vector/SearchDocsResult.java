/*
 * One hit returned by the vector store search: the matched text and its score, kept as a string.
 */
package com.drarenor.chatbi.beans.pojos.vector;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("向量库查询响应结果")
public class SearchDocsResult {


    @ApiModelProperty("page_content")
    private String page_content;

    @ApiModelProperty("score")
    private String score;



}
