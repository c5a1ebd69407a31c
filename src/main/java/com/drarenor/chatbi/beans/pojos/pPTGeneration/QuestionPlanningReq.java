/*
 * Request body for question planning: it carries the user's question and app code, plus fields
 * hidden from the API docs for tracing, session, locale, token, routing and user identity.
 * Lombok's @Data generates the accessors, equals, hashCode and toString.
 */
package com.drarenor.chatbi.beans.pojos.pPTGeneration;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel(value = "问句规划请求体")
public class QuestionPlanningReq {

    @ApiModelProperty(value = "您的问句")
    private String question;

    @ApiModelProperty(value = "应用编码")
    private String appCode;

    @ApiModelProperty(hidden = true)
    private boolean timeTrace = false;

    @ApiModelProperty(hidden = true)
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

    /**
     * ifStream is hidden from the docs, while closeStream is documented as a switch that forces
     * streaming output off.
     */
    @ApiModelProperty(value = "是否是流式输出", hidden = true)
    private boolean ifStream = false;

    @ApiModelProperty(value = "强制关闭流式输出")
    private boolean closeStream = false;

    @ApiModelProperty(hidden = true)
    private String id;

    /**
     * Defaults to V2 when the client omits it; the example text lists V1 and V2 as the values.
     */
    @ApiModelProperty(value = "", example = "V1:标准版;V2:旗舰版")
    private String productVersion = "V2";
}
