/*
 * Static info and error helpers that pass a plain message, unformatted, to one SLF4J logger named
 * after this class.
 */
package com.drarenor.chatbi.common.util;

import org.slf4j.LoggerFactory;

/**
 * 静态日志入口，供无日志字段的类（如接口默认方法）使用
 */
public class Logger {

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(Logger.class);

    private Logger() {
    }

    public static void info(String message) {
        log.info(message);
    }

    public static void error(String message) {
        log.error(message);
    }
}
