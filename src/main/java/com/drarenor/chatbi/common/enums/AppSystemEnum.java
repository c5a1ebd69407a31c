/*
 * Maps each app system to the lowercase string stored in app info, plus a display label.
 */
package com.drarenor.chatbi.common.enums;

/**
 * 应用所属体系（应用信息中的appSystem），没有该值的应用按指标体系处理
 */
public enum AppSystemEnum {
    METRIC("metric", "指标体系"),
    DATASET("dataset", "数据集体系"),
    ;

    /**
     * Compare stored text with value, not with name(), since the stored form is lowercase.
     */
    private final String value;
    private final String description;

    AppSystemEnum(String value, String description) {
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
