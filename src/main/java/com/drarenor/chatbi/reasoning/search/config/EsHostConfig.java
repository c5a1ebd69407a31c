/*
 * Spring bean binding ES connection settings (scheme, host, port, user name and password) under
 * the eshostconfig prefix through Lombok-generated setters.
 */
package com.drarenor.chatbi.reasoning.search.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * ES访问配置
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Component
@ConfigurationProperties(prefix = "eshostconfig")
public class EsHostConfig {
    protected String esScheme;
    protected String esHost;
    /**
     * Integer rather than int, so a missing port stays null instead of zero; a non-numeric value
     * fails binding at startup.
     */
    protected Integer esPort;
    protected String esUserName;
    protected String esPassWord;
}
