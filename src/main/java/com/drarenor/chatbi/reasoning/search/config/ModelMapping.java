package com.drarenor.chatbi.reasoning.search.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 模型映射配置
 * 定义不同功能模块使用的模型
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ModelMapping {
    /**
     * 默认模型名称（当所有具体模型都未配置时使用）
     */
    private String defaultModelName;

    /**
     * 语义分析使用的模型名称
     */
    private String semanticAnalysis;

    /**
     * 数据集检索使用的模型名称
     */
    private String datasetSearch;

    /**
     * 推荐总结使用的模型名称
     */
    private String recommendedSummary;
}
