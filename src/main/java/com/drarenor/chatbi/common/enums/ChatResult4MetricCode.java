/*
 * Int codes and descriptions for metric chat results; codes 0 to 3 mirror MetricIntentType, and
 * UNKNOWN uses -100.
 */
package com.drarenor.chatbi.common.enums;

import lombok.Getter;

@Getter
public enum ChatResult4MetricCode {
    UNKNOWN(-100, "未知"),
    GRAPH(0, "正常解析sql"),
    REPLY(1, "reply导正"),
    APP(2, "多应用导正"),
    METRIC(3, "多指标导正"),
    ;

    private final int code;
    private final String desc;

    ChatResult4MetricCode(final int code, final String desc) {
        this.code = code;
        this.desc = desc;
    }
}
