/*
 * Spring bean binding two string properties under the apptoken prefix through Lombok-generated
 * setters; any unset key leaves its field null.
 */
package com.drarenor.chatbi.reasoning.search.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 应用凭证
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Component
@ConfigurationProperties(prefix = "apptoken")
public class AppTokenConfig {
    /**
     * Bound from the key apptoken.athena; apptoken.scrumbi fills the next field the same way.
     */
    protected String athena;
    protected String scrumbi;

}
