/*
 * Response body for question planning: the analysis topic, the planned questions and the measures,
 * which are kept as a raw fastjson JSONArray.
 */
package com.drarenor.chatbi.beans.pojos.pPTGeneration;

import com.alibaba.fastjson.JSONArray;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel(value = "问句规划返回体")
public class QuestionPlanningRes {

    @ApiModelProperty(value = "分析主题")
    private String planningTopic;

    @ApiModelProperty(value = "规划问句")
    private List<PlanningQuestionRetrun> planningQuestions;

    @ApiModelProperty(value = "指标")
    private JSONArray measures;
}
