/*
 * Loads the H2 JDBC driver class in a static initializer when this configuration class is first
 * initialized, and logs the outcome.
 */
package com.drarenor.chatbi.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;

@Configuration
public class H2DriverConfig {
    private static final Logger log = LoggerFactory.getLogger(H2DriverConfig.class);

    static {
        try {
            // 手动加载H2数据库驱动类
            Class.forName("org.h2.Driver");
            log.info("H2 驱动手动加载成功");
        } catch (ClassNotFoundException e) {
            log.info("H2 驱动手动加载失败：" + e.getMessage());
            // A missing driver is rethrown unchecked, so class initialization fails instead of
            // carrying on.
            throw new RuntimeException("H2 驱动加载失败", e);
        }
    }
}
