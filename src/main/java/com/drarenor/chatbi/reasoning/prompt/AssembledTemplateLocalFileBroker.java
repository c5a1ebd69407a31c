/*
 * Builds prompt templates at startup, but only when the property prompt.loader is "assembled". It
 * reads every YAML assembly config, concatenates each config's listed component files from the
 * classpath into one text, and wraps that text as a template named and typed by the config.
 * Configs that fail are dropped one by one. The surviving templates are handed to the broker's put
 * in a single call.
 */
package com.drarenor.chatbi.reasoning.prompt;

import com.drarenor.chatbi.common.util.TemplateBroker;
import com.drarenor.chatbi.config.PromptAssemblyConfig;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.loader.YamlPromptConfigLoader;
import com.drarenor.chatbi.reasoning.search.template.Dsl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * YAML配置驱动的提示词拼装Broker
 * 根据YAML配置文件动态拼装各种提示词组件
 */
@Component
@ConditionalOnProperty(prefix = "prompt", name = "loader", havingValue = "assembled")
public class AssembledTemplateLocalFileBroker implements TemplateBroker {

    private static final Logger log = LoggerFactory.getLogger(AssembledTemplateLocalFileBroker.class);

    /**
     * A single resolver is reused for every component lookup.
     */
    private final PathMatchingResourcePatternResolver resourceResolver = new PathMatchingResourcePatternResolver();

    @Autowired
    private YamlPromptConfigLoader yamlConfigLoader;

    /**
     * Runs once after injection, so the assembled templates are registered before any lookup.
     */
    @Override
    @PostConstruct
    public void loadPrompts() {
        // 通过YAML配置加载提示词
        loadYamlBasedPrompts();
    }

    /**
     * 通过YAML配置加载并拼装提示词模板
     */
    private void loadYamlBasedPrompts() {
        // A failure in config loading or in put is only logged, leaving the bean up with no
        // assembled templates registered.
        try {
            // 使用YamlPromptConfigLoader加载所有YAML配置
            List<PromptAssemblyConfig> configs = yamlConfigLoader.loadAllConfigs();

            // 遍历并处理每个配置
            List<TemplateFormatter> yamlTemplates = configs.stream().map(this::processYamlConfig)
                    .filter(Objects::nonNull).collect(Collectors.toList());

            put(yamlTemplates);

        } catch (Exception e) {
            log.error("Failed to load YAML-based prompts", e);
        }
    }

    /**
     * 处理单个YAML配置，拼装提示词
     */
    private TemplateFormatter processYamlConfig(PromptAssemblyConfig config) {
        try {
            String filePath = config.getFilePath();
            List<PromptAssemblyConfig.ComponentConfig> components = config.getComponents();

            // 拼装组件内容
            StringBuilder assembledContent = new StringBuilder();
            // The separator goes before every component except the first. With components A, B and
            // C where B is blank, the result is "A\n\nC", because the separator is still appended
            // for the skipped B.
            String betweenTypes = "\n"; // 组件间的分隔符

            for (int i = 0; i < components.size(); i++) {
                PromptAssemblyConfig.ComponentConfig component = components.get(i);

                // 添加组件间的分隔符
                if (i > 0 ) {
                    assembledContent.append(betweenTypes);
                }

                // 加载并添加组件内容
                String componentContent = loadComponentContent(filePath + component.getPath());
                // Missing or unreadable files come back as non-blank marker text, so they are
                // appended; this branch only catches files that are empty or whitespace.
                if (!componentContent.trim().isEmpty()) {
                    // 去除首尾空白后添加
                    String trimmedContent = componentContent.trim();
                    assembledContent.append(trimmedContent);
                } else {
                    log.error("组件内容为空或加载失败: {}", component.getPath());
                }
            }

            // 创建最终的模板内容
            String finalContent = assembledContent.toString();

            // 使用现有的Dsl类创建模板
            return Dsl.New(config.getName(), config.getType(), finalContent);

        } catch (Exception e) {
            // Logged with the config name; the null return is filtered out by the caller.
            log.error("处理YAML配置失败: {}", config.getName(), e);
            return null;
        }
    }

    /**
     * 加载组件文件内容
     */
    private String loadComponentContent(String componentPath) {
        try {
            // The "classpath:" prefix resolves a single resource, not a pattern.
            String fullPath = "classpath:" + componentPath;
            Resource resource = resourceResolver.getResource(fullPath);

            if (!resource.exists()) {
                log.error("Component file not found: {}", componentPath);
                return "<!-- Component file not found: " + componentPath + " -->";
            }

            StringBuilder content = new StringBuilder();

            // 使用UTF-8编码读取文件
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line is re-terminated with "\n", and the last trailing newline is later
                    // removed by the trim in processYamlConfig.
                    content.append(line).append("\n");
                }
            }

            return content.toString();

        } catch (Exception e) {
            log.error("Failed to load component file: {}", componentPath, e);
            // The marker text carries the exception message, so the cause can be seen in the
            // assembled prompt as well as in the log.
            return "<!-- Error loading component file: " + componentPath + " - " + e.getMessage() + " -->";
        }
    }
}
