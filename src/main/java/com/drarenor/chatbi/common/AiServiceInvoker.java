/*
 * Calls the AI gateway's synonym search and returns the matching synonyms as a JSON array.
 * synonymSearch builds the auth headers from the caller's token and the configured app token, then
 * wraps the question and its optional filters in a nested envelope: body.data.data holds the
 * query. It posts that envelope to the configured AI endpoint, checks the status and two levels of
 * "code" fields, and then picks the tenant synonyms or else the app synonyms. All failures end as
 * a BussinessException. An answer with no usable synonyms is null.
 */
package com.drarenor.chatbi.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.exception.BussinessException;
import com.drarenor.chatbi.reasoning.search.config.AiEndpointConfig;
import com.drarenor.chatbi.reasoning.search.config.AppTokenConfig;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class AiServiceInvoker {

    private static final Logger log = LoggerFactory.getLogger(AiServiceInvoker.class);

    @Autowired
    private RestTemplate restTemplate;
    @Autowired
    private AiEndpointConfig aiEndpointConfig;
    /**
     * Path appended to aiEndpointConfig's base URL for every call.
     */
    private static String url = "/api/ai/RequestHDL";
    @Autowired
    private AppTokenConfig appTokenConfig;
    /**
     * Sent as the "timeout" field inside the request data for the gateway to read; it is not
     * applied to the RestTemplate call itself.
     */
    private static final Integer timeout = 60;

    /**
     * Returns tenant_synonyms when that array is non-empty, otherwise app_synonyms when that one
     * is non-empty, otherwise null. Null also comes back when either "code" in the answer is not
     * "0".
     */
    public JSONArray synonymSearch(String token, String question, JSONArray applicationCodes,
            String version, String tenantId, String entityType) throws BussinessException {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        headers.add("token", token);
        // The same token fills both "token" and the middleware user header.
        headers.add("digi-middleware-auth-user", token);
        headers.add("digi-middleware-auth-app", appTokenConfig.getAthena());

        JSONObject body = new JSONObject();
        body.put("key", "0");
        body.put("asynchronous", false);
        JSONObject data = new JSONObject();
        data.put("method", "CLU_IE");
        data.put("model", "es/metadata/syn_search");
        data.put("topic", "AI");
        data.put("timeout", timeout);

        JSONObject query = new JSONObject();
        query.put("question", question);

        JSONArray assistantIdList = new JSONArray();
        // Each application code becomes a one-entry object mapping it to the shared version. For
        // example, codes ["A1","B2"] with version "v1" give [{"A1":"v1"},{"B2":"v1"}]. When the
        // codes are null or empty, assistant_id_list is left out entirely.
        if (CollectionUtils.isNotEmpty(applicationCodes)) {
            for (Object applicationCode : applicationCodes) {
                JSONObject assistantId = new JSONObject();
                assistantId.put(applicationCode.toString(), version);
                assistantIdList.add(assistantId);
            }
            query.put("assistant_id_list", assistantIdList);
        }

        // tenant_id and entity_type are sent only when non-empty, so a null or "" value omits the
        // key.
        if (StringUtils.isNotEmpty(tenantId)) {
            query.put("tenant_id", tenantId);
        }

        if (StringUtils.isNotEmpty(entityType)) {
            query.put("entity_type", entityType);
        }

        data.put("data", query);

        body.put("data", data);
        log.info("synonymSearch入参:{}", body);
        HttpEntity httpEntity = new HttpEntity(body, headers);
        try {
            long start = System.currentTimeMillis();
            ResponseEntity<String> responseEntity = restTemplate.postForEntity(
                    aiEndpointConfig.getAiEndpoint().concat(url), httpEntity,
                    String.class);
            long end = System.currentTimeMillis();
            log.info("大ai接口耗时：{}ms", end - start);
            log.info("synonymSearch出参：{}", responseEntity.getBody());
            // On a non-2xx status the raw body becomes the exception message. That exception is
            // caught below and rethrown as a new BussinessException carrying the same message.
            if (!responseEntity.getStatusCode().is2xxSuccessful()) {
                log.warn("ai搜索同义词失败:{}", Optional.ofNullable(
                                JSONObject.parseObject(responseEntity.getBody()))
                        .map(errorBody -> errorBody.getString("errorMessage"))
                        .orElse("ai搜索同义词失败"));
                throw new BussinessException(responseEntity.getBody());
            }
            JSONObject res = JSONObject.parseObject(responseEntity.getBody());
            // Both the outer code and the code inside "data" must equal the string "0". If "data"
            // is absent, the chained call throws, and that surfaces through the catch block as a
            // BussinessException.
            if (Objects.isNull(res) || !"0".equals(res.getString("code"))
                    || !"0".equals(res.getJSONObject("data").getString("code"))) {
                return null;
            }
            // Tenant-level synonyms take priority over app-level ones.
            JSONArray tenantSynonyms = res.getJSONObject("data").getJSONObject("data")
                    .getJSONArray("tenant_synonyms");
            if (CollectionUtils.isNotEmpty(tenantSynonyms)) {
                return tenantSynonyms;
            }
            JSONArray appSynonyms = res.getJSONObject("data").getJSONObject("data")
                    .getJSONArray("app_synonyms");
            if (!CollectionUtils.isNotEmpty(appSynonyms)) {
                return null;
            }
            return appSynonyms;
        } catch (Exception e) {
            log.error("ai搜索同义词失败, 报错信息：{} ", e);
            throw new BussinessException(e.getMessage());
        }
    }

}
