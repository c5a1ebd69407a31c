/*
 * Gives the two special mode values as Integer with labels; no constant uses 0, so a context value
 * of 0 or null matches neither.
 */
package com.drarenor.chatbi.common.enums;

/**
 * 上下文special_mode的取值：命中多个目标或多个场景时由用户选择
 */
public enum SpecialModeEnum {
    MORE_TARGET(1, "多目标"),
    MORE_SCENE(2, "多场景"),
    ;

    private final Integer value;
    private final String description;

    SpecialModeEnum(Integer value, String description) {
        this.value = value;
        this.description = description;
    }

    public Integer getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }
}
