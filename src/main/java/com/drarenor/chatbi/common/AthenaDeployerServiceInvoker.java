/*
 * Asks the deployer service which tenants are tied to an application and returns their tenantId
 * values. getAppRelatenantVersion sends a bodyless GET to the configured deployer host. The path
 * ends in the application code, and the token and routerKey headers are added only when supplied.
 * A 2xx answer is mapped from its "data" array to a list of tenant IDs. A non-2xx status or any
 * exception is only logged, and the method then returns null.
 */
package com.drarenor.chatbi.common;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.search.config.AthenaDeployerHostConfig;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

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
public class AthenaDeployerServiceInvoker {

    private static final Logger log = LoggerFactory.getLogger(AthenaDeployerServiceInvoker.class);
    @Autowired
    private AthenaDeployerHostConfig athenaDeployerHostConfig;
    @Autowired
    private RestTemplate restTemplate;
    /**
     * The trailing slash lets appCode be appended directly. For example, appCode "X" requests
     * ".../appRelatenantVersion/X".
     */
    private static final String TENANT_APPRELATENANTVERSION = "/athena-deployer-service/tenant/appRelatenantVersion/";
    private static final String TOKEN = "token";
    /**
     * Logged in place of the service's errorMessage when a failed response has no body or no such
     * field.
     */
    private String ERR_MESSAGE = "查询设计器系统异常";
    private static final String ROUTERKEY = "routerKey";

    public List<String> getAppRelatenantVersion(String token, String routerKey, String appCode) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        // Blank or null token and routerKey are simply not sent rather than sent empty.
        if (StringUtils.isNotEmpty(token)) {
            headers.add(TOKEN, token);
        }
        if (StringUtils.isNotEmpty(routerKey)) {
            headers.add(ROUTERKEY, routerKey);
        }
        // No request body is sent; the entity exists only to carry the headers through exchange.
        HttpEntity<String> entity = new HttpEntity<>(null, headers);
        try {
            ResponseEntity<JSONObject> responseEntity = restTemplate.exchange(
                    athenaDeployerHostConfig.getUrl().concat(TENANT_APPRELATENANTVERSION)
                            .concat(appCode), HttpMethod.GET, entity, JSONObject.class);
            log.info("getAppRelatenantVersion responseEntity：{}", responseEntity.getBody());
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                // Every data element must be an object; RestTemplate reads them as plain maps, so
                // each is converted to a JSONObject. Elements without a tenantId add null entries to
                // the list.
                return responseEntity.getBody().getJSONArray("data").toJavaList(JSONObject.class).stream()
                        .map(json -> json.getString("tenantId"))
                        .collect(Collectors.toList());
            } else {
                // The failure is logged at info level and execution falls through to return null.
                log.info("查询租户关联应用失败:{}",
                        Optional.ofNullable(responseEntity.getBody())
                                .map(errorBody -> errorBody.getString("errorMessage"))
                                .orElse(ERR_MESSAGE));
            }
        } catch (Exception e) {
            log.error("查询租户关联应用失败：{} ", e);
        }
        // Callers get null for every failure path: a non-2xx status, a network error, or a missing
        // "data" array that throws inside the try.
        return null;
    }
}
