package com.drarenor.chatbi.reasoning.search.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 自定义模型配置
 * 一个自定义模型的访问地址、凭证与模型名称
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CustomModel {
    /**
     * 模型服务地址
     */
    private String serviceUrl;

    /**
     * 模型访问KEY
     */
    private String apiKey;

    /**
     * 模型名称
     */
    private String model;
}
