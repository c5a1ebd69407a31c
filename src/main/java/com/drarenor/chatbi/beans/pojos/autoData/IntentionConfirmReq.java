package com.drarenor.chatbi.beans.pojos.autoData;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 意图确认请求体
 */
@Data
@ApiModel(value = "意图确认请求体")
public class IntentionConfirmReq {

    @ApiModelProperty(value = "用户问句")
    private String question;

    @ApiModelProperty(example = "应用编码")
    private String appCode;

    @ApiModelProperty(example = "true")
    private boolean multiDialogue = true;

    /**
     * 是否开启联网搜索; when false the intent analysis drops the internet queries.
     */
    @ApiModelProperty(example = "是否开启联网搜索")
    private boolean enableDataSearch = false;

    @ApiModelProperty(value = "userId")
    private String userId;

    @ApiModelProperty(value = "userName")
    private String userName;

    @ApiModelProperty(example = "段落id")
    private String sectionId;

    @ApiModelProperty(example = "娜娜会话id")
    private String messageId4Ania;

    @ApiModelProperty(example = "会话编号")
    private String conversationId;

    @ApiModelProperty(example = "强制关闭流式输出")
    private boolean closeStream = false;

    @ApiModelProperty(example = "V1:标准版;V2:旗舰版")
    private String productVersion = "V2";

    @ApiModelProperty(hidden = true)
    private boolean ifStream = false;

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

    private String id;
}
