/*
 * Spring binds the adthostconfig.url property into this component, so other beans can inject it
 * and read one service address.
 */
package com.drarenor.chatbi.reasoning.search.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * ADT服务地址配置
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Component
@ConfigurationProperties(prefix = "adthostconfig")
public class AdtHostConfig {
    protected String url;
}
