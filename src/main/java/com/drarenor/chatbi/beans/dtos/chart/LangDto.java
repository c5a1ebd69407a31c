/*
 * Text in three locales; the fields keep the locale codes with underscores, so Lombok generates
 * getters such as getZh_CN.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("多语言")
public class LangDto {

    @ApiModelProperty("简体")
    private String zh_CN;

    @ApiModelProperty("繁体")
    private String zh_TW;

    @ApiModelProperty("英文")
    private String en_US;
}
