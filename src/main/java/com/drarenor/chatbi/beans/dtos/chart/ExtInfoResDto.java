/*
 * Response pairing the business-type results generated per field with one extended-info object
 * holding the metrics, entities and modules.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@ApiModel(value = "业务类型生成字段出参")
@Data
public class ExtInfoResDto {
    /**
     * 业务类型
     */
    @ApiModelProperty(value = "业务类型")
    private List<BusinessCreateResDto> businessCreateResDtos;

    /**
     * 扩展信息
     */
    @ApiModelProperty(value = "扩展信息")
    public DatasetExtInfoDto extInfoDto;

}
