/*
 * Request body for an attribution report: a free-form JSON parameter, flags asking for timing and
 * explanation output, and context fields that are hidden from the Swagger docs. Lombok @Data
 * generates the accessors, equals, hashCode and toString.
 */
package com.drarenor.chatbi.beans.pojos.dataAttribution;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel("归因报告入参")
@Data
public class DataAttributionReportRequest {
    @ApiModelProperty(example = "报告入参")
    private JSONObject param;
    /** 是否返回耗时 */
    private boolean timeTrace = false;
    /** 是否返回解释 */
    private boolean explain = false;
    @ApiModelProperty(hidden = true)
    private String ptxId;
    /*
     * 消息id
     * */
    @ApiModelProperty(hidden = true)
    private String messageId;
    @ApiModelProperty(hidden = true)
    private String locale;
    @ApiModelProperty(hidden = true)
    private String token;
    /*路由键*/
    @ApiModelProperty(hidden = true)
    private String routerKey;
    /**
     * Unlike the context fields above, id is not hidden and so appears in the API docs.
     */
    private String id;
}
