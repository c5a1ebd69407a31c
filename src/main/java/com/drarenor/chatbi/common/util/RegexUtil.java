/*
 * Holds four checks that decide whether a question matches a fixed prompt shape. Each builds a
 * regex from a message looked up through MessageUtils, which is fetched from the Spring context on
 * every call. The message text is followed by bracketed 【…】 items joined by 、 and ending in
 * "还是【…】？" or its traditional-script form "還是【…】？". matches() requires the whole question to fit,
 * so a prefix match returns false.
 */
package com.drarenor.chatbi.common.util;

import com.drarenor.chatbi.service.MessageUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正则公共工具类
 */

public class RegexUtil {
    private RegexUtil() {
    }

    public static boolean targetPromptMatch(String question) {
        MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
        String one_more_target = messageUtils.getMessageByLangName("message.scrumbi.no.target.alike","zh_CN");
        // The looked-up message is inserted unquoted, so any regex metacharacters in it act as
        // regex syntax. Greedy .* can span several brackets, and 【A】、【B】还是【C】？ after the message
        // text matches.
        String pattern = one_more_target + "(【.*】(、【.*】)*)?还是【.*】\\？";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(question);
        return matcher.matches();
    }

    /**
     * 正则匹配提示话术一是否算太多目标
     */
    public static boolean templatePromptMatch(String question) {
        MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
        String one_more_target = messageUtils.getMessageByLangName("message.scrumbi.no.target.alike","zh_CN");
        // Same as targetPromptMatch, but one 【…】 followed by 的 must come right after the message
        // text, e.g. 【X】的【A】还是【B】？.
        String pattern = one_more_target + "【.*】的(【.*】(、【.*】)*)?还是【.*】\\？";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(question);
        return matcher.matches();
    }

    /**
     * 正则匹配提示话术一是否算太多目标
     */
    public static boolean targetPromptMatchTW(String question) {
        MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
        // The same zh_CN message as the simplified variants is used here. Only the connector 還是 in
        // the pattern differs.
        String one_more_target_tw = messageUtils.getMessageByLangName("message.scrumbi.no.target.alike","zh_CN");
        String pattern = one_more_target_tw + "(【.*】(、【.*】)*)?還是【.*】\\？";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(question);
        return matcher.matches();
    }

    public static boolean templatePromptMatchTW(String question) {
        MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
        String one_more_target_tw = messageUtils.getMessageByLangName("message.scrumbi.no.target.alike","zh_CN");
        // Template form of targetPromptMatchTW: one 【…】的 prefix, then the traditional-script
        // connector.
        String pattern = one_more_target_tw + "【.*】的(【.*】(、【.*】)*)?還是【.*】\\？";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(question);
        return matcher.matches();
    }
}
