/*
 * Holds field data type codes, with getCode() and getDesc() generated by Lombok; NUMERIC is the
 * only constant.
 */
package com.drarenor.chatbi.common.enums;

import lombok.Getter;

/**
 * 字段数据类型（fieldSchema的dataType），比较时忽略大小写
 */
@Getter
public enum DataTypeCode {
    NUMERIC("numeric", "数值"),
    ;

    private final String code;
    private final String desc;

    DataTypeCode(final String code, final String desc) {
        this.code = code;
        this.desc = desc;
    }
}
