/*
 * Spring fills url from the dmphostconfig prefix and exposes it as an injectable component with
 * Lombok getters, setters and constructors.
 */
package com.drarenor.chatbi.reasoning.search.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * DMP服务地址配置
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Component
@ConfigurationProperties(prefix = "dmphostconfig")
public class DmpHostConfig {
    protected String url;
}
