/*
 * Posts JSON requests to the DML host taken from DmlHostConfig through the shared RestTemplate:
 * one saves a dataset schema, the other searches datasets for a question. Both build their headers
 * the same way. They send an optional token, a JSON content type, an app auth value from
 * AppTokenConfig, a language that defaults to zh_CN, and a fixed API key. The save call reports
 * every failure by throwing BussinessException. The search call logs its failures and returns
 * null, so callers must null-check its result.
 */
package com.drarenor.chatbi.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.chart.AiDataSetPushDto;
import com.drarenor.chatbi.common.exception.BussinessException;
import com.drarenor.chatbi.reasoning.search.config.AppTokenConfig;
import com.drarenor.chatbi.reasoning.search.config.DmlHostConfig;

import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * DML 服务调用工具类
 */
@Component
public class DmlServiceInvoker {

    private static final Logger log = LoggerFactory.getLogger(DmlServiceInvoker.class);
    @Autowired
    private DmlHostConfig dmlHostConfig;

    @Autowired
    private AppTokenConfig appTokenConfig;

    @Autowired
    private RestTemplate restTemplate;

    // 保存 dm 数据集配置
    private static final String DATASET_SCHEMA_SAVE = "/restful/standard/dml/isv/dataset/schema/save";

    // dml 找表接口 根据问题查询模型数据
    private static final String DATASET_SEARCH_RESULT = "/restful/standard/dml/isv/dataset/search/result";

    /**
     * Sent unchanged as the digi-kai-api-key header on both requests.
     */
    private static final String DIGI_KAI_API_KEY = "YOUR_DIGI_KAI_API_KEY";

    /**
     * Header name under which the caller's token is forwarded; the header is left out entirely
     * when the token is null or empty.
     */
    private static final String TOKEN = "token";

    /**
     * 统一错误消息
     */
    private String ERR_MESSAGE = "查询dml系统异常";

    /**
     * 保存 dm 数据集配置答案
     *
     * @param aiDataSetPushDto 入参
     * @param token            用户token
     */
    public void saveDatasetSchema(AiDataSetPushDto aiDataSetPushDto, String token, String locale) throws BussinessException {
        HttpHeaders headers = new HttpHeaders();
        if (StringUtils.isNotEmpty(token)) {
            headers.add(TOKEN, token);
        }
        headers.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
        // Save authenticates with the scrumbi app value, whereas the search call below uses the
        // athena value.
        headers.add("digi-middleware-auth-app", appTokenConfig.getScrumbi());
        // A null or empty locale falls back to zh_CN, e.g. locale "" sends Accept-Language: zh_CN.
        headers.add(HttpHeaders.ACCEPT_LANGUAGE, StringUtils.isNotEmpty(locale) ? locale : "zh_CN");
        headers.add("digi-kai-api-key", DIGI_KAI_API_KEY);

        // The DTO is serialised to a JSON string and parsed back into a JSONObject, so the body
        // sent is fastjson's map form of the DTO and fastjson's field naming decides the keys.
        HttpEntity httpEntity = new HttpEntity(JSONObject.parseObject(JSONObject.toJSONString(aiDataSetPushDto)), headers);
        try {
            //请求头连接 ，请求入参，请求类型
            ResponseEntity<String> responseEntity = restTemplate.postForEntity(dmlHostConfig.getUrl().concat(DATASET_SCHEMA_SAVE), httpEntity, String.class);
            log.info("saveDatasetSchemaEntity：{}", responseEntity.getBody());
            // The expected body shape is {response:{success, message}}; a non-2xx status logs
            // response.message and throws.
            if (!responseEntity.getStatusCode().is2xxSuccessful()) {
                log.info("推送dml数据集失败:{}", JSONObject.parseObject(responseEntity.getBody()).getJSONObject("response").getString("message"));
                throw new BussinessException("推送AI中台数据集失败");
            }
            // A missing success field yields null, which fails on unboxing in the check below;
            // that NullPointerException, like a missing response object, ends in the catch and the
            // same BussinessException.
            Boolean result = JSONObject.parseObject(responseEntity.getBody()).getJSONObject("response").getBoolean("success");
            // A response with success=false throws, unlike success=true.
            if (!result) {
                throw new BussinessException("推送AI中台数据集失败");
            }
        } catch (Exception e) {
            // Every failure passes through here, including the BussinessException thrown inside
            // the try, so callers always get the same message and the cause appears only in this
            // log line next to the serialised DTO.
            log.error("{}, 请求code：{}, 报错信息：{} ", "推送dml数据集失败", JSONObject.toJSONString(aiDataSetPushDto), e);
            throw new BussinessException("推送AI中台数据集失败");
        }
    }


    /**
     * datasetSearchResult 查询指定业务域下的表
     *
     * @param param     入参字段
     * @param token     用户token
     * @param routerKey 公司sid
     * @return 查询到的数据，失败或无数据时为 null
     */
    public JSONArray datasetSearchResult(JSONObject param, String token, String locale, String routerKey) {
        // Reads response.data first and returns a non-empty array as is. An empty or missing array
        // falls through to response.success, and response.message is logged when success is false.
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
        if (StringUtils.isNotEmpty(token)) {
            headers.add(TOKEN, token);
        }
        // routerKey is only sent when given; the save call never sends one.
        if (StringUtils.isNotEmpty(routerKey)) {
            headers.add("routerKey", routerKey);
        }
        headers.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
        headers.add("digi-middleware-auth-app", appTokenConfig.getAthena());
        headers.add(HttpHeaders.ACCEPT_LANGUAGE, StringUtils.isNotEmpty(locale) ? locale : "zh_CN");
        headers.add("digi-kai-api-key", DIGI_KAI_API_KEY);
        // The caller's JSONObject is used directly as the body, with no conversion.
        HttpEntity httpEntity = new HttpEntity(param, headers);
        try {
            //请求头连接 ，请求入参，请求类型
            ResponseEntity<String> responseEntity = restTemplate.postForEntity(dmlHostConfig.getUrl().concat(DATASET_SEARCH_RESULT), httpEntity, String.class);
            log.info("datasetSearchResultEntity：{}", responseEntity.getBody());
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                JSONArray rows = JSONObject.parseObject(responseEntity.getBody()).getJSONObject("response").getJSONArray("data");
                if (CollectionUtils.isNotEmpty(rows)) {
                    return rows;
                }
                // Reached only when data is empty or absent; a successful reply with no rows also
                // ends in the null return, so null alone does not mean an error.
                Boolean result = JSONObject.parseObject(responseEntity.getBody()).getJSONObject("response").getBoolean("success");
                if (!result) {
                    log.error("dml找表失败:{}", JSONObject.parseObject(responseEntity.getBody()).getJSONObject("response").getString("message"));
                }
            } else {
                // When parsing the body yields null, ERR_MESSAGE is logged in place of the
                // top-level errorMessage.
                log.info("dml找表失败:{}", Optional.ofNullable(JSONObject.parseObject(responseEntity.getBody())).map(e -> e.getString("errorMessage")).orElse(ERR_MESSAGE));
            }
        } catch (Exception e) {
            // Network errors, unparsable bodies and a missing response object all land here and
            // end with the null return below.
            log.error("{}, 请求code：{}, 报错信息：{} ", "dml找表失败", param, e);
        }
        return null;
    }

}
