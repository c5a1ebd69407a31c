/*
 * Holds the request body for slide-deck generation: a topic, a list of PlanningQuestionAndAnswer
 * entries, a string-to-string map, user and tenant identifiers, two flags and five extra strings.
 * Lombok generates accessors, toString and equals/hashCode over all these fields.
 */
package com.drarenor.chatbi.beans.pojos.pPTGeneration;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;
import java.util.Map;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@ApiModel( value = "\u751f\u6210ppt\u8bf7\u6c42\u4f53")
public class PPTGenerateReq {

    @ApiModelProperty("\u5206\u6790\u4e3b\u9898")
    private String planningTopic;

    @ApiModelProperty("\u89c4\u5212\u95ee\u53e5\uff08\u9501\u5b9a\u6807\u8bb0\uff09")
    private List<PlanningQuestionAndAnswer> planningQuestionAndAnswers;

    @ApiModelProperty("\u56fe\u6807\u7c7b\u578b\u6620\u5c04")
    private Map<String,String> chartTypeMap;

    @ApiModelProperty("userId")
    private String userId;

    @ApiModelProperty("userName")
    private String userName;

    @ApiModelProperty("tenantId")
    private String tenantId;

    /**
     * Both flags are false unless the request sets them.
     */
    private boolean timeTrace = false;

    private boolean explain = false;

    /**
     * Fields marked hidden stay out of the documented API model, though they still have setters
     * like the rest.
     */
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
}
