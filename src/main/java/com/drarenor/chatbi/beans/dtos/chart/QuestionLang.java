/*
 * A question in simplified Chinese, traditional Chinese and English; it has the same three fields
 * as LangDto but is a separate type.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("问句多语言")
public class QuestionLang {

    @ApiModelProperty("简体")
    private String zh_CN;

    @ApiModelProperty("繁体")
    private String zh_TW;

    @ApiModelProperty("英文")
    private String en_US;
}
