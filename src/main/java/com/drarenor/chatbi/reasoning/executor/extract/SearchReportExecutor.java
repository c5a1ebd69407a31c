/*
 * Gets report text for the context. The first hit's report field from the REPORT retrieval is
 * used; if there are no hits, a bundled resource file is read instead. If that file is missing or
 * unreadable, the pipeline finishes with a no-report reply; otherwise either text passes on under
 * the same report key.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.repository.init.ResourceReader;

public class SearchReportExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(SearchReportExecutor.class);
    @Override
    public Output doProcess(JSONObject context) {
        // Only the first hit is used, even when several reports match.
        List<JSONObject> reports = Optional.ofNullable(Retrieve.REPORT.retrieve(context))
                .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream()
                        .map(jo -> ((JSONObject) jo).getJSONObject("_source"))
                        .collect(Collectors.toList()))
                .orElse(new ArrayList<>());
        if (CollectionUtils.isEmpty(reports)) {
            String default_report_msg = getReport();
            if (StringUtils.isEmpty(default_report_msg)) {
                return Output.finish("reply", "message.scrumbi.no.report");
            }
            // The fallback text passes on under the same key as a retrieved report, so later steps
            // cannot tell the two apart.
            return Output.through("report", default_report_msg);
        }
        return Output.through("report", reports.get(0).getString("report"));
    }

    //    针对es没查到的情况，走兜底文本
    private String getReport() {
        // 当使用类加载器时，请使用与构建路径相对的资源地址。
        InputStream inputStream = ResourceReader.class.getClassLoader().getResourceAsStream("report/report.text");
        // A missing resource returns null, which doProcess turns into the no-report reply.
        if (inputStream == null) {
            System.out.println("资源文件未找到");
            return null;
        }
        // 使用inputStream读取文件内容
        try (InputStream stream = inputStream; ByteArrayOutputStream result = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int length;
            // Bytes are gathered in 1024-byte chunks and decoded only once at the end, so a
            // multi-byte UTF-8 character split across chunks still decodes correctly.
            while ((length = inputStream.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            return result.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            // An IO failure also returns null and leads to the same no-report reply.
            log.error("io异常：{}", e);
            return null;
        }
    }
}
