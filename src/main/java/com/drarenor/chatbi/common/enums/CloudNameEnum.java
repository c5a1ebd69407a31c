/*
 * Names a cloud by the lowercase string compared with configuration, plus a Chinese label.
 */
package com.drarenor.chatbi.common.enums;

/**
 * 云资源名称，与配置cloudnameconfig.name比较
 */
public enum CloudNameEnum {
    AZURE("azure", "微软云"),
    ;

    /**
     * value holds the lowercase text; description is display text only.
     */
    private final String value;
    private final String description;

    CloudNameEnum(String value, String description) {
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
