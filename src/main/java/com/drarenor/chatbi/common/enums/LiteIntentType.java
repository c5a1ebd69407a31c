/*
 * Intent outcomes for the lite flow: normal SQL parsing, correction by reply, or a choice among
 * several sheets. The instance methods is and in check this constant's code, while the static in
 * and of start from a raw code.
 */
package com.drarenor.chatbi.common.enums;

import lombok.Getter;

@Getter
public enum LiteIntentType {
    GRAPH(0, "正常解析sql"),
    REPLY(1, "reply导正"),
    SHEET_CHECK(2, "多页签选择");

    private final int code;
    private final String desc;

    public boolean is(int code) {
        return this.code == code;
    }
    /**
     * Compares each given code with this constant's code; passing no codes returns false.
     */
    public boolean in(int... codes) {
        for (int codeTemp: codes) {
            if (code == codeTemp) {
                return true;
            }
        }

        return false;
    }
    public static boolean in(int code, LiteIntentType... intentTypes) {
        for (LiteIntentType intentType: intentTypes) {
            if (code == intentType.code) {
                return true;
            }
        }

        return false;
    }
    /**
     * Returns null for any code outside 0 to 2.
     */
    public static LiteIntentType of(int code) {
        for (LiteIntentType intentType: values()) {
            if (code == intentType.code) {
                return intentType;
            }
        }

        return null;
    }

    LiteIntentType(final int code, final String desc) {
        this.code = code;
        this.desc = desc;
    }
}
