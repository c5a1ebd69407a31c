/*
 * Carries one page of detail data for the API: the records as a string, the header datasource, the
 * paging request and a row count that starts at zero.
 */
package com.drarenor.chatbi.beans;

import com.drarenor.chatbi.beans.dtos.chart.DetailsQo;
import com.drarenor.chatbi.beans.vos.DatasourceVo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class DetailListVo {

    @ApiModelProperty("明细数据")
    private String records;

    @ApiModelProperty("表头")
    private DatasourceVo datasource;

    @ApiModelProperty("分页请求参数")
    private DetailsQo detailsQo;

    @ApiModelProperty("明细数据行数")
    private Integer rows = 0;

}
