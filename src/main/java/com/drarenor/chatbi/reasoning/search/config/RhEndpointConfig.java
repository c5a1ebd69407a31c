/*
 * Spring fills both fields from the rhendpointconfig prefix, holding an endpoint address and a
 * model name for callers that inject this component.
 */
package com.drarenor.chatbi.reasoning.search.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * RH大模型访问配置
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Component
@ConfigurationProperties(prefix = "rhendpointconfig")
public class RhEndpointConfig {
    protected String hkEndpoint;
    protected String rhModelName;
}
