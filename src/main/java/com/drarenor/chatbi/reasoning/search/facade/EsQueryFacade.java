/*
 * Builds Elasticsearch REST paths from the request fields, sends them through the injected client,
 * and parses each raw reply body into a JSONObject without inspecting it.
 */
package com.drarenor.chatbi.reasoning.search.facade;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.search.client.EsClient;
import com.drarenor.chatbi.reasoning.search.dto.RequestDto;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * ES查询：按id取文档、计数、DSL检索与SQL检索，返回es响应的JSON
 */
@Component
public class EsQueryFacade {

    /**
     * 按名称注入EsRestClient(带认证与重试)，EsHttpClient同样实现了EsClient
     */
    @Resource
    private EsClient esRestClient;

    /**
     * GET /{index}/_doc/{id}；文档不存在时返回 found=false 的响应
     */
    public JSONObject queryById(RequestDto request) {
        // Index and id go into the path as given, so index "sales" with id "7" gives
        // "/sales/_doc/7".
        return JSONObject.parseObject(esRestClient.doGet("/" + request.getIndexName() + "/_doc/" + request.getId()));
    }

    /**
     * POST /{index}/_count，param 为查询语句，如 {"query":{...}}
     */
    public JSONObject countByParam(RequestDto request) {
        // The param string is posted as the body unchanged, so it must already be a complete JSON
        // query.
        return JSONObject.parseObject(esRestClient.doPost("/" + request.getIndexName() + "/_count", request.getParam()));
    }

    /**
     * POST /{index}/_search[?queryString]，param 为DSL
     */
    public JSONObject queryByParam(RequestDto request) {
        String url = "/" + request.getIndexName() + "/_search";
        // A blank queryString adds no "?", leaving "/sales/_search"; a queryString of "size=0"
        // gives "/sales/_search?size=0".
        if (StringUtils.isNotBlank(request.getQueryString())) {
            url = url + "?" + request.getQueryString();
        }
        return JSONObject.parseObject(esRestClient.doPost(url, request.getParam()));
    }

    /**
     * POST /_sql?format=json，param 为SQL查询请求体，如 {"query":"SELECT ... FROM index"}；
     * 返回 {"columns":[...],"rows":[...]}
     */
    public JSONObject searchByParam(RequestDto request) {
        // The index name of the request is not used here, so the SQL in param must name its index
        // itself.
        return JSONObject.parseObject(esRestClient.doPost("/_sql?format=json", request.getParam()));
    }
}
