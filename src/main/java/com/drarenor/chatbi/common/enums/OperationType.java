/*
 * Lists operation kinds whose value equals the constant's own name, so name() and getValue() give
 * the same text.
 */
package com.drarenor.chatbi.common.enums;

/**
 * 个人知识操作类型，存入操作日志的operation_type
 */
public enum OperationType {
    CREATE("CREATE", "新增"),
    UPDATE("UPDATE", "修改"),
    DELETE("DELETE", "删除"),
    OTHER("OTHER", "其他"),
    ;

    /**
     * value is the text written to the log; description is a Chinese label.
     */
    private final String value;
    private final String description;

    OperationType(String value, String description) {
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
