/*
 * Fetches a report snapshot with a GET to the configured base URL plus
 * "/api/ai/v1/agile/report/show/" plus snapshotId, and returns the "response" object from the JSON
 * reply. The token and routerKey headers are sent only when they are non-empty. It returns null
 * when the call throws, the status is not 2xx, or "response" is missing or empty, so callers
 * cannot tell these cases apart.
 */
package com.drarenor.chatbi.common;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.search.config.UibotHostConfig;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class UibotServiceInvoker {
    private final static Logger log = LoggerFactory.getLogger(UibotServiceInvoker.class);

    @Autowired
    private RestTemplate restTemplate;
    @Autowired
    private UibotHostConfig uibotHostConfig;

    private static final String SHOW_REPORT_URL = "/api/ai/v1/agile/report/show/";

    private String ERR_MESSAGE = "查询uibot系统异常";

    public JSONObject showReport(String token, String routerKey, String snapshotId) {
        HttpHeaders headers = new HttpHeaders();
        if(StringUtils.isNotEmpty(token)) {
            headers.add("token", token );
        }
        if(StringUtils.isNotEmpty(routerKey)) {
            headers.add("routerKey", routerKey);
        }
        headers.add("Content-Type","application/json");
        // The entity carries headers only, with no body; it is needed so that exchange sends those
        // headers on the GET.
        HttpEntity<String> entity = new HttpEntity(headers);
        try{
            // snapshotId is appended raw; a null id makes concat throw, which is caught below and
            // yields null.
            ResponseEntity<String> responseEntity = restTemplate.exchange( this.uibotHostConfig.getUrl().concat(SHOW_REPORT_URL).concat(snapshotId),HttpMethod.GET, entity , String.class );
            log.info("showReport responseEntity：{}", responseEntity.getBody());
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                log.info("查询生成图像数据成功");
                JSONObject body = JSONObject.parseObject(responseEntity.getBody());
                // The Optional covers a null parse result as well as a missing "response", mapping
                // both to an empty object.
                JSONObject response =Optional.ofNullable(body).map(r -> r.getJSONObject("response")).orElse(new JSONObject());
                if(response.isEmpty()) return null;
                return response;
            }
            log.info("查询生成图像数据失败:{}", Optional.ofNullable(JSONObject.parseObject(responseEntity.getBody())).map(e -> e.getString("errorMessage")).orElse(ERR_MESSAGE));
        } catch (Exception e) {
            log.error("查询生成图像数据失败：{} ", e);
        }
        return null;
    }

}
