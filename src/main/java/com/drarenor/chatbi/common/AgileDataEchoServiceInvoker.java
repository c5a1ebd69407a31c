/*
 * Reports to a remote echo service, with one method posting an exception log entry and one posting
 * semantic-parse elements. Both send JSON with the passed token and an optional routerKey to the
 * host from AgileDataEchoHostConfig plus a fixed path. They only log the outcome and return
 * nothing. A RestClientException is caught and logged rather than passed to the caller.
 */
package com.drarenor.chatbi.common;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.AgileDataEchoParam;
import com.drarenor.chatbi.beans.pojos.AgileDataEchoSchema;
import com.drarenor.chatbi.reasoning.search.config.AgileDataEchoHostConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Component
public class AgileDataEchoServiceInvoker {

    private static final Logger log = LoggerFactory.getLogger(AgileDataEchoServiceInvoker.class);

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private AgileDataEchoHostConfig agileDataEchoHostConfig;

    // 应用码
    private static final String APP_CODE = "SCRUMBI";

    private static final String APP_NAME = "语义服务组件";

    private static final String AGILE_DATA_ECHO_LOG_URL = "/api/ai/agile/echo/exception/submit";

    private static final String AGILE_DATA_SCHEMA_URL = "/api/ai/agile/echo/schema/submit";

    private static final String AGILE_DATA_QUERY_URL = "/api/ai/agile/echo/exception/queryInfo/{messageId}";

    /**
     * Fallback text logged when a non-2xx log-report reply carries no errorMessage.
     */
    private String LOG_ERR_MESSAGE = "上报agileDataEcho日志系统异常";

    /**
     * Fallback text logged when a non-2xx schema-report reply carries no errorMessage.
     */
    private String SCHEMA_ERR_MESSAGE = "上报agileDataEcho要素解析系统异常";



    /**
     * 上报 AgileDataEcho 接口日志
     * @param reqParam 入参
     */
    public void agileDataEchoLog(AgileDataEchoParam reqParam, String token,String routerKey) {
        log.info("AgileDataEchoServiceInvoker 上报agileDataEcho日志 reqParam {}",reqParam);
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", MediaType.APPLICATION_JSON_VALUE);
        // 入参token是需要透传的用户的token
        headers.add("token", token);
        if (StringUtils.isNotEmpty(routerKey)) {
            headers.add("routerKey", routerKey);
        }
        // appCode, appName and informationType "1" are fixed, and the remaining fields are copied
        // one by one from reqParam. A new field on AgileDataEchoParam is therefore not sent until
        // it is added here.
        Map<String, Object> params = new HashMap<>();
        params.put("appCode",APP_CODE);
        params.put("appName",APP_NAME);
        params.put("informationType","1");
        params.put("description",reqParam.getDescription());
        params.put("content", reqParam.getContent());
        params.put("extend", reqParam.getExtend());
        params.put("messageId",reqParam.getMessageId());
        params.put("pixBackendId", reqParam.getPixBackendId());
        HttpEntity<Map<String, Object>> httpEntity = new HttpEntity<>(params, headers);
        try {
            ResponseEntity<String> responseEntity = restTemplate.exchange(agileDataEchoHostConfig.getUrl()
                    .concat(AGILE_DATA_ECHO_LOG_URL), HttpMethod.POST, httpEntity, String.class);
            log.info("agileDataEchoLog responseEntity：{}", responseEntity.getBody());
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                log.info("AgileDataEchoServiceInvoker 上报agileDataEcho日志成功");
            } else {
               log.info("AgileDataEchoServiceInvoker 上报agileDataEcho日志失败:{}",Optional.ofNullable(JSONObject.parseObject(responseEntity.getBody())).map(json->json.getString("errorMessage")).orElse(LOG_ERR_MESSAGE));
           }
        } catch (RestClientException e) {
            log.error("AgileDataEchoServiceInvoker 上报agileDataEcho日志报错：{} ",e.getMessage());
        }
    }


    /**
     * 上报 AgileDataEcho 语义解析要素
     * @param schemaParam 入参
     */
    public void agileDataEchoSchema(AgileDataEchoSchema schemaParam, String token,String routerKey) {
      log.info("AgileDataEchoServiceInvoker 上报agileDataEcho语义解析要素 schemaParam {}",schemaParam);
      HttpHeaders headers = new HttpHeaders();
      headers.add("Content-Type", MediaType.APPLICATION_JSON_VALUE);
      headers.add("token", token);
      if (StringUtils.isNotEmpty(routerKey)) {
          headers.add("routerKey", routerKey);
      }
      // Serializing to JSON and parsing back turns the schema object into a map. The body then
      // holds exactly the fields fastjson writes for AgileDataEchoSchema, with no fixed app fields
      // added.
      Map<String, Object> params = JSONObject.parseObject(JSONObject.toJSONString(schemaParam));
      HttpEntity<Map<String, Object>> httpEntity = new HttpEntity<>(params, headers);
      try {
            ResponseEntity<String> responseEntity = restTemplate.exchange(agileDataEchoHostConfig.getUrl()
                    .concat(AGILE_DATA_SCHEMA_URL), HttpMethod.POST, httpEntity, String.class);
            log.info("agileDataEchoSchema responseEntity：{}", responseEntity.getBody());
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                log.info("AgileDataEchoServiceInvoker 上报agileDataEcho语义解析要素成功");
            } else {
                log.info("AgileDataEchoServiceInvoker 上报agileDataEcho语义解析要素失败:{}",Optional.ofNullable(JSONObject.parseObject(responseEntity.getBody())).map(json->json.getString("errorMessage")).orElse(SCHEMA_ERR_MESSAGE));
          }
        } catch (RestClientException e) {
            log.error("AgileDataEchoServiceInvoker上报agileDataEcho语义解析要素报错:{}",e.getMessage());
        }
    }



}
