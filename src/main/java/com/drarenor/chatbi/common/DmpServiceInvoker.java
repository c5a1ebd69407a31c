/*
 * Queries the DMP host for the distinct values of a model dimension. The HTTP POST runs inside a
 * CompletableFuture, so Resilience4j's TimeLimiter named queryDistinctDimensionDataApi can bound
 * how long callers wait, with timeOutFallback named as its fallback. The request carries a tenant
 * header from sid and a user header from token. Inside the future, every path completes with a
 * JSONArray and never null: the rows on success, otherwise an empty array, with failures only
 * logged.
 */
package com.drarenor.chatbi.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.util.MdcUtil;
import com.drarenor.chatbi.reasoning.search.config.AppTokenConfig;
import com.drarenor.chatbi.reasoning.search.config.DmpHostConfig;

import io.github.resilience4j.timelimiter.annotation.TimeLimiter;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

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
 * DMP 服务调用工具类
 */
@Component
public class DmpServiceInvoker {

    private static final Logger log = LoggerFactory.getLogger(DmpServiceInvoker.class);

    @Autowired
    private DmpHostConfig dmpHostConfig;

    @Autowired
    private AppTokenConfig appTokenConfig;

    @Autowired
    private RestTemplate restTemplate;

    // 查询模型指定字段去重数据
    private static final String QUERY_DISTINCT_DIMENSION_DATA = "/search/external/model/query-distinct-dimension-data";

    /**
     * 统一错误消息
     */
    private String ERR_MESSAGE = "查询dmp系统异常";



    /**
     * 查询字典映射
     */
    @TimeLimiter(name = "queryDistinctDimensionDataApi", fallbackMethod = "timeOutFallback")
    public CompletableFuture<JSONArray> queryDistinctDimensionData(JSONObject param, String token, String sid, String routerKey, String ptxId) {
        log.info("queryDistinctDimensionData入参:{},sid:{}", param, sid);
        // supplyAsync without an executor runs on the common ForkJoinPool, so the trace id is set
        // on that worker thread rather than the caller's, and MdcUtil.clear in the finally block
        // runs whatever the outcome.
        return CompletableFuture.supplyAsync(() -> {
            if (StringUtils.isNotEmpty(ptxId)) {
                MdcUtil.setTraceId(ptxId);
            }
            HttpHeaders headers = new HttpHeaders();
            if (StringUtils.isNotEmpty(routerKey)) {
                headers.add("routerKey", routerKey);
            }
            headers.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
            headers.add("digi-middleware-auth-app", appTokenConfig.getAthena());
            headers.add("digi-middleware-auth-user", token);
            // sid goes in the tenant id header on every call, while routerKey above is optional.
            headers.add("digi-Middleware-Tenant-Id", sid);
            HttpEntity httpEntity = new HttpEntity(param, headers);
            try {
                //请求头连接 ，请求入参，请求类型
                ResponseEntity<String> responseEntity = restTemplate.postForEntity(dmpHostConfig.getUrl().concat(QUERY_DISTINCT_DIMENSION_DATA), httpEntity, String.class);
                log.info("queryDistinctDimensionData出参：{}", responseEntity.getBody());
                if (responseEntity.getStatusCode().is2xxSuccessful()) {
                    // Unlike the DML search, data is read at the top level of the body, not under
                    // response; an empty or missing array yields a fresh empty JSONArray.
                    JSONArray rows = JSONObject.parseObject(responseEntity.getBody()).getJSONArray("data");
                    if (CollectionUtils.isNotEmpty(rows)) {
                        return rows;
                    }
                    return new JSONArray();
                } else {
                    // When parsing the body yields null, ERR_MESSAGE is logged instead of
                    // errorMessage; the method then returns the empty array below.
                    log.info("dmp查询维度失败:{}", Optional.ofNullable(JSONObject.parseObject(responseEntity.getBody())).map(e -> e.getString("errorMessage")).orElse(ERR_MESSAGE));

                }
            } catch (Exception e) {
                // Errors are logged with the request param, and the future still completes
                // normally with an empty array, so callers cannot tell a failure from a query with
                // no data.
                log.error("{}, 请求code：{}, 报错信息：{} ", "dmp查询维度失败", param, e);
            } finally {
                MdcUtil.clear();
            }
            return new JSONArray();
        });
    }

    /**
     * 查询字典映射超时降级处理
     */
    public CompletableFuture<JSONArray> timeOutFallback(Exception e) {
        // Returns an empty array just like the failure paths inside the future, so callers handle
        // a timeout the same way as no data.
        log.error("dmp查询维度接口调用超时，已降级处理");
        return CompletableFuture.supplyAsync(() -> {
            return new JSONArray();
        });

    }


}
