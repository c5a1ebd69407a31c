/*
 * Spring bean holding one value bound from properties under the aiendpointconfig prefix, set
 * through Lombok-generated setters.
 */
package com.drarenor.chatbi.reasoning.search.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 大模型访问配置
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Component
@ConfigurationProperties(prefix = "aiendpointconfig")
public class AiEndpointConfig {
    /**
     * Stays null when the property is absent from the configuration.
     */
    protected String aiEndpoint;
}
