/*
 * Thin index-administration layer over the shared EsClient. Each method builds a path from the
 * index name as given, sends one request, and parses the returned text into a JSONObject for the
 * caller. No argument is checked and nothing is retried, so a null param fails on toJSONString
 * before any request is sent.
 */
package com.drarenor.chatbi.reasoning.search.facade;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.search.client.EsClient;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * ES索引管理：索引信息、创建、映射、删除、重定向与别名，返回es响应的JSON
 */
@Component
public class EsConfigFacade {

    @Resource
    private EsClient esRestClient;

    /**
     * GET /{index}：别名、映射与设置
     */
    public JSONObject getIndexDetail(String indexName) {
        // The name is concatenated unescaped, so a comma-separated list or a wildcard addresses
        // several indexes in one call.
        return JSONObject.parseObject(esRestClient.doGet("/" + indexName));
    }

    /**
     * PUT /{index}：按给定的 settings/mappings/aliases 创建索引
     */
    public JSONObject setNewIndex(String indexName, JSONObject param) {
        // param is serialised whole as the body, and Elasticsearch refuses the PUT when the index
        // already exists.
        return JSONObject.parseObject(esRestClient.doPut("/" + indexName, param.toJSONString()));
    }

    /**
     * PUT /{index}/_mapping：新增字段映射，如 {"properties":{...}}
     */
    public JSONObject changeMapping(String indexName, JSONObject param) {
        return JSONObject.parseObject(esRestClient.doPut("/" + indexName + "/_mapping", param.toJSONString()));
    }

    /**
     * DELETE /{index}
     */
    public JSONObject deleteIndex(String indexName) {
        return JSONObject.parseObject(esRestClient.doDelete("/" + indexName));
    }

    /**
     * POST /_reindex，如 {"source":{"index":"a"},"dest":{"index":"b"}}
     */
    public JSONObject reIndex(JSONObject param) {
        // Reindex copies documents only, so the destination's mappings come from its own creation
        // or a matching template. Create it first when field types matter.
        return JSONObject.parseObject(esRestClient.doPost("/_reindex", param.toJSONString()));
    }

    /**
     * POST /_aliases，如 {"actions":[{"add":{"index":"a","alias":"b"}}]}
     */
    public JSONObject setAliases(JSONObject param) {
        return JSONObject.parseObject(esRestClient.doPost("/_aliases", param.toJSONString()));
    }
}
