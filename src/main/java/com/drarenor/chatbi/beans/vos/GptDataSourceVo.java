package com.drarenor.chatbi.beans.vos;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * 接口返回实体
 */
@ApiModel("数据源对象")
@Data
@Builder
public class GptDataSourceVo {
    /**  code
     * 0:能力范围内，1：能力范围外,-2:模糊数据源, -3：无法识别意图, -4：匹配不到数据源
     */
    @ApiModelProperty("0:能力范围内，1：能力范围外,-2:模糊数据源, -3：无法识别意图, -4：匹配不到数据源")
    private Integer code;
    /**
     * 成功的数据源
     */
    @ApiModelProperty("成功的数据源")
    private List<String> datasourceIds;
    //失败的msg信息
    @ApiModelProperty("失败的msg信息")
    private String msgFail;

    /**
     * 推测的数据源
     */
    @ApiModelProperty("推测的数据源")
    private List<String> inferDataSources;
}
