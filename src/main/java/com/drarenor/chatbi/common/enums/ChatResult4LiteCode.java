/*
 * Lists lite chat result kinds, each with an int code and a Chinese label; Lombok's @Getter
 * supplies getCode() and getDesc().
 */
package com.drarenor.chatbi.common.enums;

import lombok.Getter;

/**
 * Codes 0 to 2 mirror LiteIntentType, and UNKNOWN sits at -100.
 */
@Getter
public enum ChatResult4LiteCode {
    UNKNOWN(-100, "未知"),
    GRAPH(0, "正常解析sql"),
    REPLY(1, "reply导正"),
    SHEET_CHECK(2, "多页签选择"),
    ;

    private final int code;
    private final String desc;

    ChatResult4LiteCode(final int code, final String desc) {
        this.code = code;
        this.desc = desc;
    }
}
