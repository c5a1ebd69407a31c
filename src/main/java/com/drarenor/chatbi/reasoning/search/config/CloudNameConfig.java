/*
 * Binds cloudnameconfig.name into a Spring component, so other beans can read the configured name
 * through the getter that Lombok generates.
 */
package com.drarenor.chatbi.reasoning.search.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 当前云资源配置
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Component
@ConfigurationProperties(prefix = "cloudnameconfig")
public class CloudNameConfig {
    protected String name;
}
