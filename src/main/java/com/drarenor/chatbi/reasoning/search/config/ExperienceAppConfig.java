/*
 * Spring bean binding one string property under the experienceappconfig prefix through
 * Lombok-generated setters.
 */
package com.drarenor.chatbi.reasoning.search.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 表格体验应用配置
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Component
@ConfigurationProperties(prefix = "experienceappconfig")
public class ExperienceAppConfig {
    /**
     * Held as one raw string; nothing in this class splits it into separate codes.
     */
    protected String appCodes;
}
