/*
 * Scope of effect, part or all, keyed by a lowercase code.
 */
package com.drarenor.chatbi.common.enums;

import lombok.Getter;

@Getter
public enum EffectivescopeEnum {
    PART("part","部分"),
    ALL("all","全部");

    private final String code;
    private final String desc;

    /**
     * Case-sensitive: "all" gives ALL, but "ALL" gives null, as does any unknown code; a null
     * input throws NullPointerException.
     */
    public static EffectivescopeEnum of(String code) {
        for (EffectivescopeEnum effectivescopeEnum: values()) {
            if (code.equals(effectivescopeEnum.code)) {
                return effectivescopeEnum;
            }
        }

        return null;
    }

    EffectivescopeEnum(final String code, final String desc) {
        this.code = code;
        this.desc = desc;
    }
}
