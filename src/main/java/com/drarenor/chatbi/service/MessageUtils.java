/*
 * Looks up localized texts in the injected MessageSource, either for the locale bound to the
 * current thread or for a locale parsed from a language name.
 */
package com.drarenor.chatbi.service;

import javax.annotation.Resource;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 多语言消息：从i18n/messages、i18n/error资源文件取文案。
 * 语言名如"zh_CN"、"zh_TW"、"en_US"；为空时用JVM默认语言。
 */
@Component
public class MessageUtils {

    @Resource
    private MessageSource messageSource;

    /**
     * 按当前线程的语言（LocaleContextHolder）取消息
     */
    public String getMessage(String key) {
        return messageSource.getMessage(key, null, LocaleContextHolder.getLocale());
    }

    public String getMessageByLangName(String key, String langName) {
        // Spring's StringUtils.parseLocale turns "zh_TW" into a Locale with language zh and
        // country TW before the lookup.
        return messageSource.getMessage(key, null, StringUtils.parseLocale(langName));
    }

    /**
     * 消息中的{0}、{1}等占位符依次由args填充
     */
    public String getMessageByLangNameWithFormat(String key, String langName, Object... args) {
        return messageSource.getMessage(key, args, StringUtils.parseLocale(langName));
    }
}
