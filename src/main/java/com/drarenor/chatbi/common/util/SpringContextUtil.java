/*
 * Keeps the context Spring hands this component at startup in a static field, so code that Spring
 * does not create can still look up beans through the static getBean overloads.
 */
package com.drarenor.chatbi.common.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 在非Spring管理的类中获取Bean
 */
@Component
public class SpringContextUtil implements ApplicationContextAware {

    /**
     * This is null until Spring has created this component, so a getBean call made before then
     * fails with NullPointerException.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        SpringContextUtil.applicationContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getBean(String name) {
        // The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
        // assignment rather than here.
        return (T) applicationContext.getBean(name);
    }

    public static <T> T getBean(String name, Class<T> clazz) {
        return applicationContext.getBean(name, clazz);
    }
}
