/*
 * Selects which knowledge takes effect inside an app: only app-wide knowledge, or that knowledge
 * plus the dataset from the first or the second table-matching step.
 */
package com.drarenor.chatbi.common.enums;

import lombok.Getter;

/**
 * @Description 过滤应用内生效知识类型Enum
 */
@Getter
public enum FilterKnowLedgeTypeEnum {
    ALL_APP_USEFUL("all_app_useful","所有应用内生效的知识"),
    MATCH_TABLE_FIRST("match_table_first","找表第一步初次数据集加所有应用内生效的知识"),
    MATCH_TABLE_SECOND("match_table_second","找表第二步最终数据集加所有应用内生效的知识"),
    ;

    private final String code;
    private final String desc;

    /**
     * Returns the constant whose code equals the input exactly, or null when none matches; a null
     * input throws NullPointerException.
     */
    public static FilterKnowLedgeTypeEnum of(String code) {
        for (FilterKnowLedgeTypeEnum filterType: values()) {
            if (code.equals(filterType.code)) {
                return filterType;
            }
        }

        return null;
    }

    FilterKnowLedgeTypeEnum(final String code, final String desc) {
        this.code = code;
        this.desc = desc;
    }
}
