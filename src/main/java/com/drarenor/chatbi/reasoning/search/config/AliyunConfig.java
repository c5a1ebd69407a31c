package com.drarenor.chatbi.reasoning.search.config;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 阿里云配置
 *
 */
@Data
@NoArgsConstructor
@Component
@ConfigurationProperties(prefix = "aliyunconfig")
public class AliyunConfig {
}
