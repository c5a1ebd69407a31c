/*
 * Dataset search request: an application code and the ids of the datasets to search, with no
 * defaults, so an omitted list stays null.
 */
package com.drarenor.chatbi.beans.dtos.easyChat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("数据集搜索入参")
public class DataSearchReqDto {

    @ApiModelProperty("应用编码")
    private String appCode;

    @ApiModelProperty("数据集id列表")
    private List<String> datasetIdList;
}
