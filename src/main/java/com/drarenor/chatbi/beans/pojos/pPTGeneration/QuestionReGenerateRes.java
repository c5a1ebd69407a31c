/*
 * Response body for regeneration, returning planned questions and measures; the measures are plain
 * strings here, not the JSONArray used in QuestionPlanningRes.
 */
package com.drarenor.chatbi.beans.pojos.pPTGeneration;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel(value = "重新生成问句返回体")
public class QuestionReGenerateRes {

    @ApiModelProperty(value = "规划问句")
    private List<PlanningQuestionRetrun> planningQuestions;

    @ApiModelProperty(value = "指标")
    private List<String> measures;
}
