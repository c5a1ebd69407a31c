package com.drarenor.chatbi.reasoning.boostEngine.chunk.util;

import java.util.regex.Matcher;

public class MatcherUtil {

    private MatcherUtil() {
    }

    /**
     * The capture groups 1..n of a matcher that has matched, in order; the whole match (group 0)
     * is left out and a group that took no part is null. "(今年)(3)月" on "今年3月" gives
     * ["今年", "3"].
     */
    public static String[] ofMatcherGroup(Matcher matcher) {
        String[] groups = new String[matcher.groupCount()];
        for (int i = 1; i <= matcher.groupCount(); i++) {
            groups[i - 1] = matcher.group(i);
        }
        return groups;
    }
}
