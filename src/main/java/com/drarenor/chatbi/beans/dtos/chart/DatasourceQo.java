/*
 * Request body naming the tenant whose data sources are queried.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 查询数据源入参
 */
@ApiModel(value = "查询数据源入参")
@Data
public class DatasourceQo {
    
    /**
     * A boxed Long, so it stays null when the request omits it.
     */
    @ApiModelProperty(value = "租户Id")
    private Long tenantSid;
}
