package com.drarenor.chatbi.reasoning.search.config;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 大模型配置类
 * 用于管理不同功能模块的大模型调用配置
 */
@Component
@ConfigurationProperties(prefix = "model-config")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ModelConfig {
    
    /**
     * 是否启用自定义模型配置
     * true: 启用自定义模型配置，使用下面的模型映射
     * false: 使用默认模型配置（groundDeployment）
     */
    private String enableCustomModel;
    
    /**
     * 自定义模型配置
     * Map<key, CustomModel> key:模型类型
     */
    private Map<String, CustomModel> customModelConfig;

    /**
     * 模型映射配置
     */
    private ModelMapping modelMapping;
}
