/*
 * Classified intents of a question: -1 for system errors, 0 for intents beyond the system's
 * abilities, and 1 to 7 for specific routes or refusals. The instance methods is and in test this
 * constant's code, while the static in and of start from a raw code.
 */
package com.drarenor.chatbi.common.enums;

import lombok.Getter;

@Getter
public enum IntentType {
    ERROR(-1, "系统错误"),
    OTHER(0, "能力之外的意图"),
    GRAPH(1, "图谱数据抓取"),
    PANEL(2, "图谱面板呈现"),
    MODEL_CENTER(3, "能力中心数据抓取"),
    DATA_SOURCE_NOT_MATCH(4, "能力范围之内，未匹配到数据源"),
    NOT_AVAILABLE(5, "敏捷数据未提供数据分析，预测等能力"),
    UN_SPECIFIED(6, "用户口语化的表述"),
    FILTER_IN_NOT_SUPPORT(7, "filter不支持in操作");;

    private final int code;
    private final String desc;

    public boolean is(int code) {
        return this.code == code;
    }
    /**
     * An empty argument list returns false.
     */
    public boolean in(int... codes) {
        for (int code: codes) {
            if (this.code == code) {
                return true;
            }
        }

        return false;
    }
    /**
     * Tests a raw code against the listed constants, so in(3, GRAPH, MODEL_CENTER) is true; this
     * static overload is chosen when the arguments after the code are IntentType values.
     */
    public static boolean in(int code, IntentType... intentTypes) {
        for (IntentType intentType: intentTypes) {
            if (code == intentType.code) {
                return true;
            }
        }

        return false;
    }
    /**
     * Returns null, not ERROR, for an unknown code such as 8.
     */
    public static IntentType of(int code) {
        for (IntentType intentType: values()) {
            if (code == intentType.code) {
                return intentType;
            }
        }

        return null;
    }

    IntentType(final int code, final String desc) {
        this.code = code;
        this.desc = desc;
    }
}
