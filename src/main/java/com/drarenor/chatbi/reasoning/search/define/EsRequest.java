/*
 * Each constant turns itself into a low-level Elasticsearch Request whose HTTP method is the
 * constant's own name.
 */
package com.drarenor.chatbi.reasoning.search.define;

import org.elasticsearch.client.Request;

/**
 * ES REST请求方法
 */
public enum EsRequest {
    GET,
    POST,
    PUT,
    DELETE;

    /**
     * 以当前方法构建指向url(可带查询串)的低级客户端请求
     */
    public Request withUrl(String url) {
        return new Request(this.name(), url);
    }
}
