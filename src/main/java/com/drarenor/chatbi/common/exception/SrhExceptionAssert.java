/*
 * Search assertion codes 4001 to 4005; every message has placeholders, and ES_QUERY_FAIL needs two
 * args, request first, then response.
 */
package com.drarenor.chatbi.common.exception;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * ES检索相关断言
 */
@Getter
@AllArgsConstructor
public enum SrhExceptionAssert implements ChatBiAssert {
    ES_OPERATION_FALI(4001, "ES操作失败：{0}"),
    ES_QUERY_FAIL(4002, "ES查询失败，请求：{0}，响应：{1}"),
    ES_CONNECTION_CLOSE_FAIL(4003, "ES连接关闭失败：{0}"),
    ES_CONNECT_FALI(4004, "ES连接失败：{0}"),
    RESPONSE_READ_FAIL(4005, "ES响应读取失败：{0}"),
    ;

    private final int code;
    private final String message;
}
