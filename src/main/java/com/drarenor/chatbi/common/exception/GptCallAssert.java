/*
 * Two GPT assertion codes in the 1000 range; neither message has a placeholder, so any args passed
 * leave the text unchanged.
 */
package com.drarenor.chatbi.common.exception;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * GPT调用相关断言。GPT_CALL_FAIL_ASSERT的消息以"gpt调用失败"开头，调用方据"error:gpt调用失败"识别调用失败。
 */
@Getter
@AllArgsConstructor
public enum GptCallAssert implements ChatBiAssert {
    GPT_CALL_FAIL_ASSERT(1001, "gpt调用失败"),
    JSON_PARSE_FAIL_ASSERT(1002, "gpt返回结果解析失败"),
    ;

    private final int code;
    private final String message;
}
