/*
 * Lombok bean carrying a lite chat question with its table, its conversation identifiers and
 * per-request flags. multiDialogue defaults to true, and the stream, trace and explain flags
 * default to false. Fields marked hidden stay out of the Swagger model.
 */
package com.drarenor.chatbi.beans.pojos;

import com.drarenor.chatbi.reasoning.constant.Strategy;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * Question of the lite (sheet) chat. The controller fixes the strategy per endpoint.
 */
@Data
@ApiModel("问答对象")
public class QuestionLite {

    /**
     * Holds the user's question text under the name message, where BaseReq uses question.
     */
    @ApiModelProperty(example = "您的问句")
    private String message;

    @ApiModelProperty(example = "表id")
    private String tableId;

    /**
     * This is a primitive that defaults to true, so a body that omits it keeps multi-turn dialogue
     * on.
     */
    @ApiModelProperty(example = "true")
    private boolean multiDialogue = true;

    @ApiModelProperty(hidden = true)
    private boolean timeTrace = false;

    @ApiModelProperty(hidden = true)
    private boolean explain = false;

    @ApiModelProperty(value = "是否是流式输出", hidden = true)
    private boolean ifStream = false;

    @ApiModelProperty(example = "强制关闭流式输出")
    private boolean closeStream = false;

    /**
     * Hidden from Swagger and given no default, so it stays null until code sets it.
     */
    @ApiModelProperty(hidden = true)
    private Strategy strategy;

    @ApiModelProperty(hidden = true)
    private String id;

    @ApiModelProperty(hidden = true)
    private String locale;

    @ApiModelProperty(hidden = true)
    private String token;

    @ApiModelProperty(hidden = true)
    private String routerKey;

    @ApiModelProperty(hidden = true)
    private String ptxId;

    @ApiModelProperty(hidden = true)
    private String userId;

    @ApiModelProperty(hidden = true)
    private String sessionId;

    @ApiModelProperty(example = "助理代号")
    private String asaCode;

    @ApiModelProperty(example = "应用编码")
    private String appCode;

    @ApiModelProperty(example = "段落id")
    private String sectionId;

    @ApiModelProperty(example = "娜娜会话id")
    private String messageId4Ania;

    @ApiModelProperty(example = "会话编号")
    private String conversationId;
}
