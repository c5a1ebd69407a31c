package com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.loader;

import com.drarenor.chatbi.config.PromptAssemblyConfig;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * YAML 提示工程配置加载器
 */
@Component
public class YamlPromptConfigLoader {
    private static final Logger log = LoggerFactory.getLogger(YamlPromptConfigLoader.class);

    /**
     * One mapper and one resolver are created per loader and reused for every load.
     */
    private final ObjectMapper yamlMapper;
    private final PathMatchingResourcePatternResolver resourceResolver;

    public YamlPromptConfigLoader() {
        this.yamlMapper = new YAMLMapper();
        this.resourceResolver = new PathMatchingResourcePatternResolver();
    }

    /**
     * 加载所有配置文件
     */
    public List<PromptAssemblyConfig> loadAllConfigs() {
        List<PromptAssemblyConfig> configs = new ArrayList<>();

        try {
            // The ** segment matches any depth of subdirectories under promptEngineering, so
            // nested *_assembled.yml files are found too.
            Resource[] resources = resourceResolver.getResources("classpath:promptEngineering/**/*_assembled.yml");
            for (Resource resource : resources) {
                try {
                    PromptAssemblyConfig config = loadConfig(resource);
                    if (config != null) {
                        configs.add(config);
                    }
                } catch (Exception e) {
                    log.error("Failed to load YAML config from resource: {}", resource, e);
                }
            }
        } catch (IOException e) {
            // If scanning itself fails, the method returns whatever was gathered, which is an
            // empty list at this point.
            log.error("Failed to scan for YAML config files", e);
        }

        return configs;
    }

    /**
     * 加载单个配置文件
     */
    public PromptAssemblyConfig loadConfig(Resource resource) throws IOException {
        // The try-with-resources closes the stream even when parsing or validation throws.
        try (InputStream inputStream = resource.getInputStream()) {
            PromptAssemblyConfig config = yamlMapper.readValue(inputStream, PromptAssemblyConfig.class);
            validateConfig(config);
            return config;
        }
    }

    /**
     * 根据路径加载配置
     */
    public PromptAssemblyConfig loadConfigFromPath(String configPath) throws IOException {
        // The path is taken relative to the classpath root, so "promptEngineering/a_assembled.yml"
        // resolves to classpath:promptEngineering/a_assembled.yml.
        Resource resource = resourceResolver.getResource("classpath:" + configPath);
        return loadConfig(resource);
    }

    /**
     * 验证配置的有效性
     */
    private void validateConfig(PromptAssemblyConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("Configuration cannot be null");
        }

        // Trimming means a whitespace-only name such as "  " is rejected just like an empty one.
        if (config.getName() == null || config.getName().trim().isEmpty()) {
            throw new IllegalArgumentException("Configuration name cannot be empty");
        }

        if (config.getType() == null || config.getType().trim().isEmpty()) {
            throw new IllegalArgumentException("Configuration type cannot be empty");
        }

        // A config must list at least one component to pass.
        if (config.getComponents() == null || config.getComponents().isEmpty()) {
            throw new IllegalArgumentException("Configuration must have at least one component");
        }

        // Logged only after every check has passed.
        log.debug("Configuration validation passed for: {}", config.getName());
    }
}
