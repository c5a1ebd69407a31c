/*
 * Request body for intent confirmation. It carries the user's question, the application code and
 * the earlier intent-confirmation result as raw JSON, plus user, section and conversation
 * identifiers and output switches. Lombok generates the accessors. Fields marked hidden are left
 * out of the Swagger model. Multi-turn dialogue defaults to on, streaming to off, and the product
 * version to "V2".
 */
package com.drarenor.chatbi.beans.pojos.autoData;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 意图确认请求体
 */
@Data
@ApiModel(value = "意图确认请求体")
public class ReportCreateReq{

    /** 用户问句*/
    @ApiModelProperty(value = "用户问句")
    private String question;
    /** 应用编码*/
    @ApiModelProperty(example = "应用编码")
    private String appCode;
    /** 意图确认的出参*/
    @ApiModelProperty(example = "意图确认的出参")
    private JSONObject intentConfirmResult;
    /** 多轮对话开启*/
    @ApiModelProperty(example = "true")
    private boolean multiDialogue = true;
    /** userId*/
    @ApiModelProperty(value = "userId")
    private String userId;
    /** userName*/
    @ApiModelProperty(value = "userName")
    private String userName;
    /** 段落id*/
    @ApiModelProperty(example = "段落id")
    private String sectionId;
    /** 娜娜会话id*/
    @ApiModelProperty(example = "娜娜会话id")
    private String messageId4Ania;
    /** 会话编号*/
    @ApiModelProperty(example = "会话编号")
    private String conversationId;
    /** 强制关闭流式输出*/
    @ApiModelProperty(example = "强制关闭流式输出")
    private boolean closeStream = false;
    /** 产品版本(V1:标准版;V2:旗舰版)*/
    @ApiModelProperty(example = "V1:标准版;V2:旗舰版")
    private String productVersion = "V2";
    /** 是否开启流式*/
    @ApiModelProperty(hidden = true)
    private boolean ifStream = false;
    /**
     * This flag and explain default to false and carry no Swagger description.
     */
    private boolean timeTrace = false;
    private boolean explain = false;
    /**
     * Hidden from the generated API model, like the other hidden fields below.
     */
    @ApiModelProperty(hidden = true)
    private String ptxId;
    /** 本次请求的 ID*/
    @ApiModelProperty(hidden = true)
    private String messageId;
    /** 语言*/
    @ApiModelProperty(hidden = true)
    private String locale;
    /** token */
    @ApiModelProperty(hidden = true)
    private String token;
    /**
     * Hidden from API docs.
     */
    @ApiModelProperty(hidden = true)
    private String routerKey;

    /**
     * Plain identifier with no annotation.
     */
    private String id;
}
