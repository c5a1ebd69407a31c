package com.drarenor.chatbi.beans.pojos;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("对外用户推送标准词")
public class StandardWordDataII {

    @ApiModelProperty("标准词")
    private List<OutStandardWordII> standardWordDatas;

    /**
     * When true the tenant's 公司名称 words are deleted before the push.
     */
    @ApiModelProperty("是否先删除该租户的公司名称数据")
    private boolean ifDelCompany = false;
}
