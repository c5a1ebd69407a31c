/*
 * Maps applications to an int code, a short sort name and a description. Lookups by either key
 * fall back to UNKNOWN rather than null: codeOf goes through the generic matchOne, while sortOf
 * compares names ignoring case.
 */
package com.drarenor.chatbi.common.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ApplicationType {
    UNKNOWN(0, "unknown", "未知"),
    KNOWLEDGE_GRAPH(1, "KM", "知识图谱"),
    MODEL_CENTER(2, "MODEL", "能力中心");

    private final int code;
    /**
     * 例如： KM | MODEL
     */
    private final String sortName;
    private final String desc;

    public boolean is(int code) {
        return this.code == code;
    }
    /**
     * Boxes the int and compares it with each constant's code; an unmatched code such as 7 returns
     * UNKNOWN.
     */
    public static ApplicationType codeOf(int code) {
        return matchOne(ApplicationType::getCode, code);
    }

    /**
     * Case-insensitive, so "km" gives KNOWLEDGE_GRAPH; a null sortName throws NullPointerException
     * on the first comparison.
     */
    public static ApplicationType sortOf(String sortName) {
        for (ApplicationType applicationType: values()) {
            if (sortName.equalsIgnoreCase(applicationType.getSortName())) {
                return applicationType;
            }
        }

        return UNKNOWN;
    }

    /**
     * Returns the first constant, in declaration order, whose extracted field equals the value;
     * the field and the value must box to the same type.
     */
    private static <R> ApplicationType matchOne(java.util.function.Function<ApplicationType, R> compareField, R value) {
        for (ApplicationType applicationType: values()) {
            if (compareField.apply(applicationType).equals(value)) {
                return applicationType;
            }
        }

        return UNKNOWN;
    }
}
