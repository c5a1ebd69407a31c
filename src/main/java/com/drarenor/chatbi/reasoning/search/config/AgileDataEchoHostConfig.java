/*
 * Holds the value of agiledataechohostconfig.url, bound by Spring at startup, for beans that
 * inject this component and read it through the generated getter.
 */
package com.drarenor.chatbi.reasoning.search.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 敏捷数据回显服务地址配置
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Component
@ConfigurationProperties(prefix = "agiledataechohostconfig")
public class AgileDataEchoHostConfig {
    protected String url;
}
