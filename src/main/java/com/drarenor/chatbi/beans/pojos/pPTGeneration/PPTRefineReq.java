/*
 * Holds the request body for a refine call: one string payload in data, plus the same two flags
 * and five hidden strings as PPTGenerateReq, with Lombok-generated accessors, toString and
 * equals/hashCode.
 */
package com.drarenor.chatbi.beans.pojos.pPTGeneration;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@ApiModel( value = "ppt\u63d0\u70bc\u8bf7\u6c42\u4f53")
public class PPTRefineReq {

    @ApiModelProperty("\u63d0\u70bc\u8bf7\u6c42")
    private String data;

    /**
     * timeTrace and explain start as false when left unset.
     */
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
}
