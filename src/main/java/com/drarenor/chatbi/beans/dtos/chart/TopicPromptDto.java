/*
 * One prompt text of a topic detail, linked by detailId; it is copied field by field to and from
 * TopicPromptEntity.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("主题提示词")
public class TopicPromptDto {

    @ApiModelProperty("id，新增时不传")
    private Long id;

    @ApiModelProperty("明细id")
    private Long detailId;

    @ApiModelProperty("提示词")
    private String prompt;
}
