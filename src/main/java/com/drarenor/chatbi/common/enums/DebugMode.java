/*
 * Debug modes, each keyed by a numeric string code and looked up with of.
 */
package com.drarenor.chatbi.common.enums;

import lombok.Getter;

/**
 * debug模式
 *   PARAM 1 param
 *   PR_PARAM 2 pr-param
 *   DEBUG 3 debug
 *   TEST 4 test
 *   DEBUG_METRIC 5 debug_metric
 */
@Getter
public enum DebugMode {
    PARAM("1", "param"),
    PR_PARAM("2", "pr-param"),
    DEBUG("3", "debug"),
    TEST("4", "test"),
    DEBUG_METRIC("5", "debug_metric");;

    private final String code;
    private final String desc;

    /**
     * Matches code exactly and case-sensitively, so "3" gives DEBUG while "debug" (a desc) gives
     * null; a null code throws NullPointerException.
     */
    public static DebugMode of(String code) {
        for (DebugMode ddebugMode: values()) {
            if (code.equals(ddebugMode.code)) {
                return ddebugMode;
            }
        }

        return null;
    }

    DebugMode(final String code, final String desc) {
        this.code = code;
        this.desc = desc;
    }

}
