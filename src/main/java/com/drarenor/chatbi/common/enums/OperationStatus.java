/*
 * Lists operation states whose value equals the constant's own name, so name() and getValue() give
 * the same text.
 */
package com.drarenor.chatbi.common.enums;

/**
 * 个人知识操作状态，存入操作日志的operation_status
 */
public enum OperationStatus {
    PENDING("PENDING", "处理中"),
    SUCCESS("SUCCESS", "成功"),
    FAILED("FAILED", "失败"),
    ;

    /**
     * value is the text written to the log; description is a Chinese label.
     */
    private final String value;
    private final String description;

    OperationStatus(String value, String description) {
        this.value = value;
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }
}
