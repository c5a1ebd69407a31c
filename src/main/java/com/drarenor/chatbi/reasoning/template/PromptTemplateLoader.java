/*
 * Lets FreeMarker load prompt templates from Prompt objects instead of files. findTemplateSource
 * turns a template name into two keys for the TemplateLocalFileBroker bean, and getReader streams
 * the returned Prompt's template text.
 */
package com.drarenor.chatbi.reasoning.template;

import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.prompt.Prompt;
import com.drarenor.chatbi.reasoning.prompt.TemplateLocalFileBroker;

import freemarker.cache.TemplateLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

@Component
public class PromptTemplateLoader implements TemplateLoader {


	@Override
	public Object findTemplateSource(String templateInfo) throws IOException {
		//去掉最后一个下划线及其后的部分
		int lastUnderscore = templateInfo.lastIndexOf('_');
		if (lastUnderscore != -1) {
			templateInfo = templateInfo.substring(0, lastUnderscore);
		}
		String[] name = templateInfo.split("_");
		return SpringContextUtil.getBean(TemplateLocalFileBroker.class).get(name[0], name[1]);
	}

	@Override
	public long getLastModified(Object templateSource) {
		// A constant timestamp, so FreeMarker never sees a cached template as changed.
		return 0;
	}

	@Override
	public Reader getReader(Object prompt, String encoding) throws IOException {
		InputStream inputStream = getInputStream((Prompt) prompt);
		// The text is encoded as UTF-8 below and decoded with the encoding FreeMarker passes in,
		// which the engine sets to UTF-8.
		return new InputStreamReader(inputStream, encoding);
	}


	@Override
	public void closeTemplateSource(Object templateSource) throws IOException {
	}

	private InputStream getInputStream(Prompt prompt) {
		return new ByteArrayInputStream(prompt.getTemplate().getBytes(StandardCharsets.UTF_8));
	}

}
