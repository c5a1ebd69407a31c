/*
 * Renders prompt text from FreeMarker templates looked up by a template code. Spring injects the
 * loader and then calls afterPropertiesSet, which sets UTF-8 encoding, Chinese locale, plain
 * number format and the cache update delay, and installs the loader. Only after that can
 * transform2String fetch templates through the loader and fill them with the caller's map. The one
 * Configuration is built in the constructor, and every call shares it and its template cache.
 */
package com.drarenor.chatbi.reasoning.template;

import freemarker.cache.MultiTemplateLoader;
import freemarker.cache.TemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * @description 提示词格式化引擎
 */
@Component
public class PromptFormatEngine implements InitializingBean {

	@Resource
	private PromptTemplateLoader promptTemplateLoader;

	/**
	 * Delay in seconds between FreeMarker's checks for changed templates; initConfiguration turns
	 * it into 30,000 ms.
	 */
	private final static Integer templateCacheTime = 30;

	private final Configuration cfg;

	public PromptFormatEngine() {
		cfg = new Configuration(Configuration.VERSION_2_3_30);
	}

	/**
	 * 获取渲染后的文本
	 */
	public String transform2String(String templateCode, Map<String, Object> input) {
		try {
			StringWriter stringWriter = new StringWriter();
			getTemplate(templateCode).process(input, stringWriter);
			return stringWriter.toString();
		} catch (IOException | TemplateException e) {
			// Checked I/O and template errors are wrapped as unchecked exceptions, so callers need
			// not declare them.
			throw new RuntimeException(e);
		}
	}

	private Template getTemplate(String templateCode) throws IOException {
		return cfg.getTemplate(templateCode);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		initConfiguration();
	}

	/**
	 * 初始化freemark Configuration配置
	 */
	private void initConfiguration() {
		cfg.setDefaultEncoding("UTF-8");
		cfg.setLocale(Locale.CHINESE);
		//避免变量是数字时会自动加上千分位符号
		cfg.setNumberFormat("#");
		//设置缓存更新间隔
		cfg.setTemplateUpdateDelayMilliseconds(templateCacheTime * 1000L);
		extendCfg();
	}


	/**
	 * 扩展配置,设置模板加载器
	 */
	private void extendCfg() {
		// The custom loader is the only source, wrapped in a MultiTemplateLoader with one entry.
		TemplateLoader[] loaders = new TemplateLoader[]{promptTemplateLoader};
		MultiTemplateLoader mtl = new MultiTemplateLoader(loaders);
		cfg.setTemplateLoader(mtl);
	}

}
