/*
 * Plain request bean whose accessors, equals and toString come from Lombok @Data. Primitive flags
 * and the version carry defaults, so a body that omits them still has values: multiDialogue true;
 * closeStream, ifStream, timeTrace and explain false; productVersion "V2".
 */
package com.drarenor.chatbi.beans.pojos;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * Request fields shared by the convo-board requests. The pipeline also stores each request under
 * "baseReq" so common steps can read it as this type.
 */
@Data
public class BaseReq {

    @ApiModelProperty(value = "用户问句")
    private String question;

    @ApiModelProperty(example = "应用编码")
    private String appCode;

    @ApiModelProperty(value = "userId")
    private String userId;

    @ApiModelProperty(example = "true")
    private boolean multiDialogue = true;

    @ApiModelProperty(example = "段落id")
    private String sectionId;

    @ApiModelProperty(example = "娜娜会话id")
    private String messageId4Ania;

    @ApiModelProperty(example = "会话编号")
    private String conversationId;

    @ApiModelProperty(example = "强制关闭流式输出")
    private boolean closeStream = false;

    /**
     * The example names only the codes V1 and V2, and a request without this field keeps V2.
     */
    @ApiModelProperty(example = "V1:标准版;V2:旗舰版")
    private String productVersion = "V2";

    /**
     * Hidden fields, from here down, are left out of the generated Swagger model.
     */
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

    @ApiModelProperty(hidden = true)
    private String id;
}
