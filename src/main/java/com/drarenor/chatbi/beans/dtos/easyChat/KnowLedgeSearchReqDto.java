/*
 * Knowledge search request carrying only the application code to search within.
 */
package com.drarenor.chatbi.beans.dtos.easyChat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("知识搜索入参")
public class KnowLedgeSearchReqDto {

    @ApiModelProperty("应用编码")
    private String appCode;
}
