/*
 * Prompt assertion codes 2001 and 2002; their messages take no arguments.
 */
package com.drarenor.chatbi.common.exception;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 提示词相关断言
 */
@Getter
@AllArgsConstructor
public enum PromptAssert implements ChatBiAssert {
    PROMPT_CALL_FAIL_ASSERT(2001, "提示词调用失败"),
    PROMPT_LOAD_FILE_FAILED_ASSERT(2002, "提示词文件加载失败"),
    ;

    private final int code;
    private final String message;
}
