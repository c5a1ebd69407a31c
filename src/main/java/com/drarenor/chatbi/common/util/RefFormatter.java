/*
 * Rewrites citation markers in report text with one precompiled pattern shared by every call.
 */
package com.drarenor.chatbi.common.util;

import java.util.regex.Pattern;

/**
 * 报告引用格式化
 */
public class RefFormatter {

    /**
     * Only digits are captured, so "[ref_12]" becomes "<sup>[12]</sup>" while "[ref_a]" and
     * "[ref_]" stay unchanged.
     */
    private static final Pattern REF_PATTERN = Pattern.compile("\\[ref_(\\d+)]");

    private RefFormatter() {
    }

    /**
     * 将"[ref_n]"替换为上标"<sup>[n]</sup>"，与来源列表的"[n]"编号对应。null原样返回。
     */
    public static String replaceRefWithSuperscript(String text) {
        if (text == null) {
            return null;
        }
        return REF_PATTERN.matcher(text).replaceAll("<sup>[$1]</sup>");
    }
}
