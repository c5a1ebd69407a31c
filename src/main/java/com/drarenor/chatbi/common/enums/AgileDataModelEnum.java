/*
 * Pairs each mode with the lowercase string sent as the mode parameter and a Chinese label.
 */
package com.drarenor.chatbi.common.enums;

/**
 * 取数服务的敏捷数据模式（agileDataModel参数）
 */
public enum AgileDataModelEnum {
    FLOW("flow", "流程模式"),
    AGENTIC("agentic", "智能体模式"),
    ;

    /**
     * value is the text that is sent; description is only a display label.
     */
    private final String value;
    private final String description;

    AgileDataModelEnum(String value, String description) {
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
