/*
 * Pipeline assertion codes 3001 and 3002; their messages take no arguments.
 */
package com.drarenor.chatbi.common.exception;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 流程执行相关断言
 */
@Getter
@AllArgsConstructor
public enum PipelineAssert implements ChatBiAssert {
    PIPELINE_EXECUTE_FAIL_ASSERT(3001, "流程执行失败"),
    PIPE_LINE_PARAM_MISSING_ASSERT(3002, "流程缺少必要参数"),
    ;

    private final int code;
    private final String message;
}
