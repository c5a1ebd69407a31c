/*
 * API form of TopicDetailEntity: one question of a topic with its snapshot id, report data and
 * analysis, plus nested prompts; TopicDto converts it to and from the entity.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("主题明细")
public class TopicDetailDto {

    @ApiModelProperty("id，新增时不传")
    private Long id;

    @ApiModelProperty("主题id")
    private Long topicId;

    @ApiModelProperty("问句")
    private String question;

    @ApiModelProperty("快照id")
    private String snapshotId;

    @ApiModelProperty("快照报表数据")
    private String uibotData;

    @ApiModelProperty("分析结果")
    private String analysis;

    @ApiModelProperty("提示词")
    private List<TopicPromptDto> topicPromptDtos;
}
