/*
 * Pairs an example question with its QuestionLang translations, and Lombok @Data generates the
 * accessors.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("问题例句")
public class QuestionExample {

    @ApiModelProperty("问句")
    private String question;

    @ApiModelProperty("多语言")
    private QuestionLang lang;
}
