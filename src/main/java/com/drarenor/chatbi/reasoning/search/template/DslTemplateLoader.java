/*
 * At startup, loads every .dsl file under the classpath dsl folder into the TemplateBroker store
 * and serves those files to FreeMarker as template sources. Each file is named by its file name
 * without the extension and typed by its parent folder. Lookups read the store under type dsl.
 */
package com.drarenor.chatbi.reasoning.search.template;

import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.common.util.TemplateBroker;
import com.drarenor.chatbi.reasoning.prompt.Prompt;

import freemarker.cache.TemplateLoader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

@Component
public class DslTemplateLoader implements TemplateLoader, TemplateBroker {

	@Override
	@PostConstruct
	public void loadPrompts() {
		Resource[] resources = PromptAssert.PROMPT_LOAD_FILE_FAILED_ASSERT.tryCatch(() ->
				new PathMatchingResourcePatternResolver().getResources("classpath:dsl/**/*.dsl"));
		put(Arrays.stream(resources).map(resource -> {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8))) {
				// Both separator kinds become one token before splitting, so the second-to-last
				// piece is the parent folder: dsl/query.dsl gets type dsl, while dsl/es/query.dsl
				// gets type es.
				String[] split = resource.getURI().toString().replace("/", "&&").replace("\\", "&&").split("&&");
				String type = split[split.length - 2];
				StringBuilder content = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are joined without separators, so the stored template has no line
					// breaks.
					content.append(line);
				}
				return Prompt.New(Objects.requireNonNull(resource.getFilename()).replace(".dsl", ""), type, content.toString());
			} catch (IOException e) {
				throw new RuntimeException("Failed to get file from resource: " + resource, e);
			}
		}).collect(Collectors.toList()));
	}

	@Override
	public Object findTemplateSource(String templateName) throws IOException {
		// Drops everything after the last underscore, so a locale-suffixed name such as query_zh
		// resolves to query. Any name containing an underscore is cut the same way.
		int lastUnderscore = templateName.lastIndexOf('_');
		if (lastUnderscore != -1) {
			templateName = templateName.substring(0, lastUnderscore);
		}
		return get("dsl", templateName);
	}

	@Override
	public long getLastModified(Object templateSource) {
		// A constant timestamp means the cache never sees a stored template as changed.
		return 0;
	}

	@Override
	public Reader getReader(Object prompt, String encoding) throws IOException {
		InputStream inputStream = getInputStream((Prompt) prompt);
		// The bytes are UTF-8, so they decode correctly only while the given encoding is UTF-8,
		// the engine's default.
		return new InputStreamReader(inputStream, encoding);
	}

	@Override
	public void closeTemplateSource(Object templateSource) throws IOException {

	}

	private InputStream getInputStream(Prompt prompt) {
		return new ByteArrayInputStream(prompt.getTemplate().getBytes(StandardCharsets.UTF_8));
	}
}
