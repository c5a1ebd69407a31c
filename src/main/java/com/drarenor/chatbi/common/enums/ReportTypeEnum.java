/*
 * Report types, common or user-uploaded, keyed by an Integer code.
 */
package com.drarenor.chatbi.common.enums;

import lombok.Getter;

@Getter
public enum ReportTypeEnum {
    COMMON(1,"通用报表"),
    USER(2,"用户自上传报表");

    private final Integer code;
    private final String desc;

    /**
     * Uses Integer equals, so of(2) gives USER and of(3) gives null; a null code throws
     * NullPointerException.
     */
    public static ReportTypeEnum of(Integer code) {
        for (ReportTypeEnum reportTypeEnum: values()) {
            if (code.equals(reportTypeEnum.code)) {
                return reportTypeEnum;
            }
        }

        return null;
    }

    ReportTypeEnum(final Integer code, final String desc) {
        this.code = code;
        this.desc = desc;
    }
}
