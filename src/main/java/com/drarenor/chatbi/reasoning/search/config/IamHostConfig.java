/*
 * Spring bean binding one address string under the iamhost prefix through Lombok-generated setters
 * and getters.
 */
package com.drarenor.chatbi.reasoning.search.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * iam地址配置
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Component
@ConfigurationProperties(prefix = "iamhost")
public class IamHostConfig {
    /**
     * Filled from iamhost.analyze-addr or iamhost.analyzeAddr by relaxed binding; it stays null if
     * neither is set.
     */
    protected String analyzeAddr;
}
