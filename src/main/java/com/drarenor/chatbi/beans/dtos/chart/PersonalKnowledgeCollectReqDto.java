/*
 * Request to collect personal knowledge from a user's question, carrying the application,
 * assistant, skill, section and conversation identifiers plus a few flags.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("个人知识搜集入参")
public class PersonalKnowledgeCollectReqDto {

    @ApiModelProperty("用户问句")
    private String message;

    @ApiModelProperty("应用编码")
    private String appCode;

    @ApiModelProperty("助理代号")
    private String asaCode;

    /**
     * History is searched only for skill "0" with multiDialogue on.
     */
    @ApiModelProperty("技能")
    private String skill;

    /**
     * Defaults to true when the request omits it; as a primitive it can never be null.
     */
    @ApiModelProperty(example = "true")
    private boolean multiDialogue = true;

    @ApiModelProperty("段落id")
    private String sectionId;

    @ApiModelProperty("娜娜会话id")
    private String messageId4Ania;

    @ApiModelProperty("会话编号")
    private String conversationId;

    /**
     * Primitive flags that stay false when absent.
     */
    private boolean timeTrace = false;

    private boolean explain = false;

    /**
     * Fields from here on are hidden from the generated API docs but remain ordinary properties
     * that a request can bind.
     */
    @ApiModelProperty(hidden = true)
    private String locale;

    @ApiModelProperty(hidden = true)
    private String token;

    @ApiModelProperty(hidden = true)
    private String routerKey;

    @ApiModelProperty(hidden = true)
    private String userId;

    @ApiModelProperty(hidden = true)
    private String tenantId;
}
