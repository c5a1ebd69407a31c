package com.drarenor.chatbi.beans.pojos.autoData;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 意图确认请求体：报告生成请求的字段，另加联网搜索开关
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "意图确认请求体")
public class IntentionConfirmReq extends ReportCreateReq {

    /**
     * 是否开启联网搜索; when false the intent analysis drops the internet queries.
     */
    @ApiModelProperty(example = "是否开启联网搜索")
    private boolean enableDataSearch = false;
}
