/*
 * Loads every classpath file below knowledge/ into the template broker once Spring has created the
 * bean. Each file becomes a Dsl built from its name without the trailing dot part, its parent
 * directory name as type, and its full UTF-8 text. The whole list goes to put in a single call.
 */
package com.drarenor.chatbi.reasoning.knowledge;

import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.common.util.StringUtil;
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
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

@Component
public class TemplateLocalFileBroker4Knowledge implements TemplateBroker {
    private static final Logger log = LoggerFactory.getLogger(TemplateLocalFileBroker4Knowledge.class);

    @Override
    @PostConstruct
    public void loadPrompts() {
        // Failures while resolving resources are routed through
        // PROMPT_LOAD_FILE_FAILED_ASSERT.tryCatch instead of a checked exception.
        Resource[] resources = PromptAssert.PROMPT_LOAD_FILE_FAILED_ASSERT.tryCatch(() -> {
            PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            // The pattern matches files at any depth below knowledge, but only names containing a
            // dot.
            return resolver.getResources("classpath:knowledge/**/*.*");
        });

        put(Arrays.stream(resources)
                .map(resource -> {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8))) {
                        // 取资源所在的上一级目录名作为类型
                        String[] split = resource.getURI().toString().replace("/", "&&").replace("\\", "&&").split("&&");
                        String type = split[split.length - 2];
                        StringBuilder content = new StringBuilder();

                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Every line, including the last, gets a trailing newline, so
                            // non-empty content always ends with one.
                            content.append(line).append("\n");
                        }

                        // The name is the file name with the string from
                        // StringUtil.getLastDotAndContent removed; String.replace removes every
                        // occurrence of it, not only the last.
                        return Dsl.New(Objects.requireNonNull(resource.getFilename()).replace(StringUtil.getLastDotAndContent(resource.getFilename()), ""), type, content.toString());
                    } catch (IOException e) {
                        // One unreadable file aborts the whole load, because the exception leaves
                        // the stream and the PostConstruct method.
                        throw new RuntimeException("Failed to get file from resource: " + resource, e);
                    }

                })
                .collect(Collectors.toList()));
    }
}
