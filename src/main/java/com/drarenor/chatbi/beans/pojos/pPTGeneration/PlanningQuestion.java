/*
 * Planning question with a title, dataset ids and a lock status; Lombok generates the accessors.
 */
package com.drarenor.chatbi.beans.pojos.pPTGeneration;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel(value = "规划问句（锁定标记）")
public class PlanningQuestion {

    @ApiModelProperty(value = "问句")
    private String question;

    @ApiModelProperty(value = "标题")
    private String title;

    /**
     * Dataset ids attached to the question; the Lombok setter stores the list reference as given.
     */
    @ApiModelProperty(value = "数据集id列表")
    private List<String> datasetIds;

    /**
     * 1 marks a locked question, which regeneration keeps unchanged.
     */
    @ApiModelProperty(value = "锁定状态 1-锁定")
    private int status;
}
