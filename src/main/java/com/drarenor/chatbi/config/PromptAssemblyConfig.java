package com.drarenor.chatbi.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

/**
 * 提示词拼装配置，对应 promptEngineering 下的 *_assembled.yml
 * 按 components 的顺序读取 filePath + path 指向的片段并拼装成名为 name、类型为 type 的模板
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PromptAssemblyConfig {

    /**
     * 模板名称
     */
    private String name;

    /**
     * 模板类型
     */
    private String type;

    /**
     * 组件文件所在目录(classpath下)，与组件 path 直接拼接
     */
    private String filePath;

    /**
     * 组件列表，按列表顺序拼装
     */
    private List<ComponentConfig> components;

    /**
     * 组件配置
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ComponentConfig {
        /**
         * 组件文件相对 filePath 的路径
         */
        private String path;
    }
}
