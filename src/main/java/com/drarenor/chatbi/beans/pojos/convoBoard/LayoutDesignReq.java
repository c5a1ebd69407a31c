package com.drarenor.chatbi.beans.pojos.convoBoard;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.BaseReq;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "看板布局规划请求体")
public class LayoutDesignReq extends BaseReq {

    /**
     * The board to lay out; it is sent to the model as JSON text.
     */
    @ApiModelProperty(value = "看板数据")
    private JSONObject data;
}
