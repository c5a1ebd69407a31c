/*
 * Generic response envelope holding a status code, message and payload. The static factories build
 * success responses with code 200 and the message "success", with or without data, and failures
 * with code 500 and the caller's message.
 */
package com.drarenor.chatbi.beans;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 统一返回结果，code 200 表示成功
 */
@Data
@NoArgsConstructor
@ApiModel("返回结果")
public class ResultBean<T> {

    public static final int SUCCESS_CODE = 200;
    public static final int FAIL_CODE = 500;

    @ApiModelProperty("状态码，200为成功")
    private Integer code;

    @ApiModelProperty("提示信息")
    private String msg;

    @ApiModelProperty("数据")
    private T data;

    public ResultBean(Integer code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public ResultBean(Integer code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> ResultBean<T> ok() {
        return new ResultBean<>(SUCCESS_CODE, "success");
    }

    public static <T> ResultBean<T> ok(T data) {
        return new ResultBean<>(SUCCESS_CODE, "success", data);
    }

    /**
     * Uses the two-argument constructor, so a failure always has null data.
     */
    public static <T> ResultBean<T> fail(String msg) {
        return new ResultBean<>(FAIL_CODE, msg);
    }
}
