/*
 * Registers one RestTemplate, built with its defaults and no added timeouts, converters or
 * interceptors, as a bean for injection.
 */
package com.drarenor.chatbi.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * The RestTemplate that the service invokers share.
 */
@Configuration
public class RestTemplateConfig {

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
