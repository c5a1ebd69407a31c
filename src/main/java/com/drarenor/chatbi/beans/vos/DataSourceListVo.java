package com.drarenor.chatbi.beans.vos;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * @description 数据源集合Vo
 **/
@Data
@Builder
public class DataSourceListVo {

    /**
     * 数据源Id
     */
    @ApiModelProperty("数据源id")
    private List<String> dataSourceIds;

    /**
     * 提示
     */
    @ApiModelProperty("提示语句")
    private String prompt;

}
