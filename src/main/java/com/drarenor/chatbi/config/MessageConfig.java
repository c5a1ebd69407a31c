/*
 * Registers the application's MessageSource, which resolves localized text from the i18n/messages
 * and i18n/error resource bundles.
 */
package com.drarenor.chatbi.config;

import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ResourceBundleMessageSource;

@Configuration
public class MessageConfig {

    @Bean
    public MessageSource messageSource() {
        ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
        // Basenames are tried in this order, so a key found in both resolves from messages.
        messageSource.setBasenames("i18n/messages", "i18n/error");
        return messageSource;
    }
}
