/*
 * Spring binds the knowledgemapshostconfig.url property into this component, so other beans can
 * inject it and read one configured service address.
 */
package com.drarenor.chatbi.reasoning.search.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 知识图谱(KM)服务地址配置
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Component
@ConfigurationProperties(prefix = "knowledgemapshostconfig")
public class KnowledgemapsHostConfig {
    protected String url;
}
