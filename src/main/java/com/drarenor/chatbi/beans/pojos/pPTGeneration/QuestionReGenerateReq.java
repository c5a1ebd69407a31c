/*
 * Request body for regenerating planned questions. It carries the original question, the topic,
 * the current planned questions with their lock marks, the measures and the dataset ids, plus
 * hidden tracing and session fields.
 */
package com.drarenor.chatbi.beans.pojos.pPTGeneration;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel(value = "重新生成问句请求体")
public class QuestionReGenerateReq {

    @ApiModelProperty(value = "用户问句")
    private String question;

    @ApiModelProperty(value = "分析主题")
    private String planningTopic;

    @ApiModelProperty(value = "规划问句（锁定标记）")
    private List<PlanningQuestion> planningQuestions;

    @ApiModelProperty(value = "指标")
    private List<String> measures;

    /**
     * Defaults to V2, as in QuestionPlanningReq.
     */
    @ApiModelProperty(value = "", example = "V1:标准版;V2:旗舰版")
    private String productVersion = "V2";

    @ApiModelProperty(value = "数据集id列表")
    private List<String> datasetIds;

    private boolean timeTrace = false;

    private boolean explain = false;

    @ApiModelProperty(hidden = true)
    private String ptxId;

    @ApiModelProperty(hidden = true)
    private String messageId;

    @ApiModelProperty(hidden = true)
    private String locale;

    @ApiModelProperty(hidden = true)
    private String token;

    @ApiModelProperty(hidden = true)
    private String routerKey;

    @ApiModelProperty(hidden = true)
    private String userId;

}
