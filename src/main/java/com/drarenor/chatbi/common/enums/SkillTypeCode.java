/*
 * Maps skill types to the string codes "1" and "2" with labels; compare them as strings, not as
 * ints.
 */
package com.drarenor.chatbi.common.enums;

import lombok.Getter;

/**
 * 敏捷数据技能类型（消息ext中的agileDataSkillType）
 */
@Getter
public enum SkillTypeCode {
    LITE("1", "快速分析"),
    AUTODATA("2", "深度报告"),
    ;

    private final String code;
    private final String desc;

    SkillTypeCode(final String code, final String desc) {
        this.code = code;
        this.desc = desc;
    }
}
