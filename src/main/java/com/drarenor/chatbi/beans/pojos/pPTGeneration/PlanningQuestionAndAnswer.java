package com.drarenor.chatbi.beans.pojos.pPTGeneration;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel(value = "规划问句及回答")
public class PlanningQuestionAndAnswer {

    @ApiModelProperty(value = "标题")
    private String title;

    @ApiModelProperty(value = "问句")
    private String question;

    @ApiModelProperty(value = "总结")
    private String summary;

    /**
     * The chart answer of the question; its id, type and title keys are read when the PPT is built.
     */
    @ApiModelProperty(value = "回答")
    private JSONObject answer;
}
