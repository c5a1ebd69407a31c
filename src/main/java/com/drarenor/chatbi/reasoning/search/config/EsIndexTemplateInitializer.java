/*
 * Runs once after the Spring context starts and prepares Elasticsearch in three ordered steps: it
 * installs the index template, creates each fixed-name retrieval index that is missing, then seeds
 * empty configuration indexes from bundled NDJSON files. The template goes first, so indexes
 * created afterwards whose names match it already receive its mappings. Any exception stops the
 * remaining steps and is only logged, so application startup continues.
 */
package com.drarenor.chatbi.reasoning.search.config;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.reasoning.search.client.EsClient;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.StreamUtils;

/**
 * 启动时写入 scrumbi_* 索引模板(classpath es/scrumbi_template.json)：索引在首次推送时由es自动创建，
 * 模板让其中按精确值删除/过滤/折叠的字段(applicationCode、version、tenantId、kgId、entity_type...)为keyword，
 * 并保留 .keyword 子字段，其余字符串仍为默认的 text + .keyword；
 * 创建检索所用而尚不存在的索引，并为没有推送接口的配置索引写入初始数据
 */
@Slf4j
@Component
public class EsIndexTemplateInitializer implements ApplicationRunner {

    @Resource
    private EsClient esRestClient;

    @Override
    public void run(ApplicationArguments args) {
        try {
            // The template file is read from the classpath as UTF-8 and sent unchanged. Its
            // response is only logged, so a rejected template does not stop the later steps.
            String template = FileCopyUtils.copyToString(new InputStreamReader(new ClassPathResource("es/scrumbi_template.json").getInputStream(), StandardCharsets.UTF_8));
            log.info("es索引模板写入:{}", esRestClient.doPut("/_template/scrumbi", template));
            // 检索前索引须存在(缺失时es返回404，调用方解析不到hits)：按 Retrieve 的索引名创建缺失的索引(按模式拼名的除外)
            for (String index : Arrays.stream(Retrieve.values()).map(Retrieve::getIndexName)
                    .filter(index -> !index.contains("{")).collect(Collectors.toSet())) {
                // Any response without a count field is treated as a missing index. A PUT with an
                // empty body then creates it, so its mappings come only from matching templates.
                if (!JSONObject.parseObject(esRestClient.doGet("/" + index + "/_count")).containsKey("count")) {
                    esRestClient.doPut("/" + index, "{}");
                }
            }
            // 配置类索引(日期规则、开关)没有推送接口：为空时写入 classpath es/data/<索引>.ndjson
            for (org.springframework.core.io.Resource data : new PathMatchingResourcePatternResolver().getResources("classpath:es/data/*.ndjson")) {
                // The file name minus its extension is the target index, so es/data/foo.ndjson
                // seeds index foo.
                String index = data.getFilename().replace(".ndjson", "");
                // getIntValue reads an absent count as 0, so an index whose count lookup fails is
                // seeded as well. An index that already holds documents is skipped, so seeding
                // happens only while it is empty.
                if (JSONObject.parseObject(esRestClient.doGet("/" + index + "/_count")).getIntValue("count") == 0) {
                    // The file is posted unchanged as the bulk body, so it must already hold
                    // action and source line pairs ending with a newline. refresh=true makes the
                    // seeded rows searchable at once.
                    esRestClient.doPost("/" + index + "/_bulk?refresh=true",
                            FileCopyUtils.copyToString(new InputStreamReader(data.getInputStream(), StandardCharsets.UTF_8)));
                }
            }
        } catch (Exception e) {
            log.error("es索引模板写入失败", e);
        }
    }
}
