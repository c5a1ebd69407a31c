package com.drarenor.chatbi.beans.vos;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * @Description: 错误
 */
@Data
@Builder
public class ErrorResult {

    // 提示语句
    @ApiModelProperty("提示语句")
    private String msg;

    // 推荐组
    @ApiModelProperty("推荐组")
    private List<String> recommend;

}
