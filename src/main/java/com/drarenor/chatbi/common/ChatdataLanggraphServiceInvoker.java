/*
 * Forwards a caller-built JSON object unchanged as the body of a POST to the langgraph service's
 * knowledge-process endpoint. The response is only logged, any exception is logged by message
 * only, and the method returns null in every case, so callers cannot read the result.
 */
package com.drarenor.chatbi.common;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.search.config.ChatdataLanggraphHostConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class ChatdataLanggraphServiceInvoker {

    private static final Logger log = LoggerFactory.getLogger(ChatdataLanggraphServiceInvoker.class);
    @Autowired
    private RestTemplate restTemplate;
    @Autowired
    private ChatdataLanggraphHostConfig chatdataLanggraphHostConfig;
    private static final String KNOWLEDGE_PROCESS = "/api/v1/scrumbi/knowledge/process";

    public String knowledgeProcess(JSONObject jsonObject) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        log.info("knowledgeProcess requestEntity：{}", jsonObject);
        // The JSONObject is passed as the body as-is; its content is not checked or reshaped here.
        HttpEntity httpEntity = new HttpEntity(jsonObject, headers);
        try {
            ResponseEntity<String> responseEntityStr = restTemplate.postForEntity(
                    chatdataLanggraphHostConfig.getUrl().concat(KNOWLEDGE_PROCESS), httpEntity,
                    String.class);
            log.info("knowledgeProcess responseEntity：{}", responseEntityStr.getBody());
        } catch (Exception e) {
            log.error("knowledgeProcess异常：{}", e.getMessage());
        }

        // Reached after both success and failure, so the return value says nothing about whether
        // the call worked.
        return null;
    }
}
