/*
 * Fetches the company list from the EOC host for a user token with a single GET, using the shared
 * RestTemplate and the athena app value from AppTokenConfig. Failures never propagate: an empty
 * token, a non-2xx status or any exception each produce an empty JSONArray and a log line.
 */
package com.drarenor.chatbi.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.search.config.AppTokenConfig;
import com.drarenor.chatbi.reasoning.search.config.EocConfig;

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
import org.springframework.web.client.RestTemplate;

/**
 * EOC 服务调用工具类
 */
@Component
public class EocServiceInvoker {
    private static final Logger log = LoggerFactory.getLogger(EocServiceInvoker.class);

    @Autowired
    private AppTokenConfig appTokenConfig;

    @Autowired
    private EocConfig eocConfig;

    @Autowired
    private RestTemplate restTemplate;

    /**
     * 获取公司列表数据
     */
    private static final String CORP_COMPANY_URL = "/api/eoc/v2/corp/company";

    /**
     * 统一错误消息
     */
    private String ERR_MESSAGE = "查询eoc系统异常";


    /**
     * 查询公司
     *
     * @param token 用户token
     * @return 公司列表
     */
    public JSONArray corpCompany(String token) {
        HttpHeaders headers = new HttpHeaders();
        // An empty token returns before any request is made.
        if (StringUtils.isEmpty(token)) {
            log.error("查询公司token不能为空");
            return new JSONArray();
        }
        headers.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
        headers.add("digi-middleware-auth-user", token);
        headers.add("digi-middleware-auth-app", appTokenConfig.getAthena());
        // The entity carries only headers, since this GET sends no body.
        HttpEntity<String> entity = new HttpEntity(headers);
        // Only the first page of up to 1000 companies is requested, so companies beyond that are
        // not returned.
        try {
            //请求头连接 ，请求入参，请求类型
            ResponseEntity<String> responseEntity = restTemplate.exchange(eocConfig.getUrl().concat(CORP_COMPANY_URL).concat("?pageNum=1&pageSize=1000"), HttpMethod.GET, entity,
                    String.class);
            log.info("corpCompany responseEntity：{}", responseEntity.getBody());
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                // Returns data.list from the body; a missing data object throws and is caught
                // below, giving the empty array.
                return JSONObject.parseObject(responseEntity.getBody()).getJSONObject("data").getJSONArray("list");
            } else {
                log.info("查询公司失败:{}", Optional.ofNullable(JSONObject.parseObject(responseEntity.getBody())).map(e -> e.getString("errorMessage")).orElse(ERR_MESSAGE));
            }
        } catch (Exception e) {
            log.error("查询公司异常：{} ", e);
        }
        return new JSONArray();
    }


}
