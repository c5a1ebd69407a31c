package com.drarenor.chatbi.beans.pojos;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 报表推送: one report text per tenant and user.
 */
@Data
@ApiModel("报表")
public class ReportDto {

    @ApiModelProperty("租户id")
    private String tenantId;

    @ApiModelProperty("用户id")
    private String userId;

    @ApiModelProperty("报表内容")
    private String report;
}
