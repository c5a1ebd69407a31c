package com.drarenor.chatbi.beans.pojos;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 报表上传: an Excel file in the document center, loaded into one table per sheet.
 */
@Data
@ApiModel("报表上传")
public class ReportV2Dto {

    @ApiModelProperty("文档中心文件地址")
    private String url;

    @ApiModelProperty("租户id，非通用报表必传")
    private String tenantId;

    @ApiModelProperty("用户id，非通用报表必传")
    private String userId;

    @ApiModelProperty("是否通用报表")
    private boolean ifCommonFlag = false;
}
