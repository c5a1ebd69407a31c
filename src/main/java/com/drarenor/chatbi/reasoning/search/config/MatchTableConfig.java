package com.drarenor.chatbi.reasoning.search.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * prompt开关配置类
 */
@Component
@ConfigurationProperties(prefix = "matchtable")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MatchTableConfig {
        
    /**
     * 匹配表格-infer_reasoning开关 0 关闭 1 开启
     */
    private String aienable;

}
