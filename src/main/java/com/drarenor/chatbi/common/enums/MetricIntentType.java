/*
 * Intent outcomes for metric questions: normal SQL parsing, or correction by reply, across several
 * apps or across several metrics. Codes 0 to 3 equal those of ChatResult4MetricCode. The instance
 * methods is and in check this constant's code, while the static in and of start from a raw code.
 */
package com.drarenor.chatbi.common.enums;

import lombok.Getter;

@Getter
public enum MetricIntentType {
    GRAPH(0, "正常解析sql"),
    REPLY(1, "reply导正"),
    APP(2, "多应用导正"),
    METRIC(3, "多指标导正");

    private final int code;
    private final String desc;

    public boolean is(int code) {
        return this.code == code;
    }
    public boolean in(int... codes) {
        for (int codeTemp: codes) {
            if (code == codeTemp) {
                return true;
            }
        }

        return false;
    }
    /**
     * For example, in(2, APP, METRIC) is true; with no constants listed it returns false.
     */
    public static boolean in(int code, MetricIntentType... intentTypes) {
        for (MetricIntentType intentType: intentTypes) {
            if (code == intentType.code) {
                return true;
            }
        }

        return false;
    }
    /**
     * Unknown codes give null rather than a default.
     */
    public static MetricIntentType of(int code) {
        for (MetricIntentType intentType: values()) {
            if (code == intentType.code) {
                return intentType;
            }
        }

        return null;
    }

    MetricIntentType(final int code, final String desc) {
        this.code = code;
        this.desc = desc;
    }
}
