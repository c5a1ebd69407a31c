package com.drarenor.chatbi.reasoning.prompt;

import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.common.util.TemplateBroker;
import com.drarenor.chatbi.reasoning.search.template.Dsl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * @Description: 模板本地文件加载
 **/
@SuppressWarnings("all")
@Component
public class TemplateLocalFileBroker implements TemplateBroker {

    private static final Logger log = LoggerFactory.getLogger(TemplateLocalFileBroker.class);

    @Value("${prompt.loader:file}")
    private String loader;

    @Override
    @PostConstruct
    public void loadPrompts() {
        // When the property is set to anything else, this bean registers no file prompts at all.
        if (!"file".equals(loader)) {
            log.info("prompt.loader is not file, skip loading file prompts");
            return;
        }
        // Pattern resolution, which can throw IOException, runs inside PromptAssert's tryCatch
        // instead of a local try block.
        Resource[] resources = PromptAssert.PROMPT_LOAD_FILE_FAILED_ASSERT.tryCatch(() ->
                new PathMatchingResourcePatternResolver().getResources("classpath:prompts/**/*.prompt"));
        put(Arrays.stream(resources).map(resource -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8))) {
                // Both separator kinds become one token so the split works for '/' URIs and
                // backslash paths alike; e.g. "jar:file:/app.jar!/prompts/sql/ask.prompt" splits
                // into [..., "prompts", "sql", "ask.prompt"], giving type "sql".
                String[] split = resource.getURI().toString().replace("/", "&&").replace("\\", "&&").split("&&");
                String type = split[split.length - 2];
                StringBuilder content = new StringBuilder();
                String line;
                // readLine drops line terminators, so each line gets "\n" back; CRLF files end up
                // with LF only, and non-empty content always ends with a newline.
                while ((line = reader.readLine()) != null) {
                    content.append(line).append("\n");
                }
                // replace strips every occurrence of ".prompt" in the file name, not only the
                // extension.
                return Dsl.New(Objects.requireNonNull(resource.getFilename()).replace(".prompt", ""), type,
                        content.toString());
            } catch (IOException e) {
                // Rethrown unchecked so it can leave the stream lambda; it propagates out of
                // loadPrompts during bean initialisation.
                throw new RuntimeException("Failed to get file from resource: " + resource, e);
            }
        }).collect(Collectors.toList()));
    }
}
