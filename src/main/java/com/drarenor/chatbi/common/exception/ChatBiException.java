/*
 * Unchecked exception carrying a numeric code and a growing list of JSON detail objects; addDetail
 * returns this so details can be chained before throwing.
 */
package com.drarenor.chatbi.common.exception;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * ChatBi服务异常（非受检），由各断言枚举创建，可附加JSON格式的异常详情
 */
public class ChatBiException extends RuntimeException {

    private final int code;

    /**
     * Starts empty for each instance and is returned as is by getDetails, so adding to that
     * returned list also changes the details.
     */
    private final List<JSONObject> details = new ArrayList<>();

    public ChatBiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ChatBiException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public List<JSONObject> getDetails() {
        return details;
    }

    public ChatBiException addDetail(JSONObject detail) {
        details.add(detail);
        return this;
    }
}
