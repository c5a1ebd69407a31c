/*
 * Renders named FreeMarker templates into strings from a data map, with the injected
 * DslTemplateLoader supplying the template text. The constructor only creates the Configuration.
 * Spring's afterPropertiesSet then sets the encoding, locale, number format, update delay and
 * loader, so transform2String works only after the bean is initialized.
 */
package com.drarenor.chatbi.reasoning.search.template;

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

@Component
public class DslFormatEngine implements InitializingBean {

	@Resource
	private DslTemplateLoader dslTemplateLoader;
	private static final Integer templateCacheTime = 30;
	private final Configuration cfg;

	public DslFormatEngine() {
		this.cfg = new Configuration(Configuration.VERSION_2_3_30);
	}

	/**
	 * Looks the template up by name through the Configuration's cache and processes it with input
	 * as the data model. IO and template errors are rethrown wrapped in RuntimeException.
	 */
	public String transform2String(String templateCode, Map<String, Object> input) {
		try {
			StringWriter stringWriter = new StringWriter();
			this.getTemplate(templateCode).process(input, stringWriter);
			return stringWriter.toString();
		} catch (IOException | TemplateException e) {
			throw new RuntimeException(e);
		}
	}

	private Template getTemplate(String templateCode) throws IOException {
		return this.cfg.getTemplate(templateCode);
	}

	public void afterPropertiesSet() {
		this.initConfiguration();
	}

	private void initConfiguration() {
		this.cfg.setDefaultEncoding("UTF-8"); // 编码
		this.cfg.setLocale(Locale.CHINESE); // 该方法指定区域格式
		this.cfg.setNumberFormat("#"); // 数字格式，防止末三位，四位用逗号隔开
		// 30 * 1000L gives 30000 ms between checks of a cached template.
		this.cfg.setTemplateUpdateDelayMilliseconds(templateCacheTime * 1000L); // 缓存更新时间
		this.extendCfg();
	}

	private void extendCfg() {
		TemplateLoader[] loaders = {this.dslTemplateLoader};
		MultiTemplateLoader mtl = new MultiTemplateLoader(loaders);
		this.cfg.setTemplateLoader(mtl);
	}
}
