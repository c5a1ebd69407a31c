/*
 * Supported locales keyed by their locale string, with ZH_CN as the default when a string does not
 * match.
 */
package com.drarenor.chatbi.common.enums;

public enum Locale {
    ZH_TW("zh_TW"),
    ZH_CN("zh_CN"),
    ;

    private String locale;

    Locale(String localString) {
        this.locale = localString;
    }

    /**
     * Case-sensitive, so "zh_TW" gives ZH_TW, while "zh_tw", null and "en_US" all give ZH_CN.
     */
    public static Locale codeOf(String code) {
        return matchOne(Locale::getLocale, code);
    }

    private static <R> Locale matchOne(java.util.function.Function<Locale, R> compareField, R value) {
        for (Locale locale: values()) {
            if (compareField.apply(locale).equals(value)) {
                return locale;
            }
        }

        return ZH_CN;
    }

    public String getLocale() {
        return locale;
    }
}
