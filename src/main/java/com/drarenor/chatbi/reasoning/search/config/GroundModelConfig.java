package com.drarenor.chatbi.reasoning.search.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * AI访问配置
 */
@Component
@ConfigurationProperties(prefix = "ground-config")
@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class GroundModelConfig {
    
    /**
     * AD安全部署名称，用于区分不同调用的场景
     */
    private String groundDeployment;

    /**
     * 模型名称
     */
    private String model;
        
    /**
     * groundModel服务地址
     */
    private String serviceUrl;
    
    /**
     * 安全部署KEY。
     */
    private String apiKey;
    
    /**
     * 是否需要中译英
     */
    private Boolean needTranslate;

}
