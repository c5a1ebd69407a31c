package com.drarenor.chatbi.reasoning.search.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 查询请求
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RequestDto {

    /**
     * 索引名称
     */
    private String indexName;

    /**
     * 文档id
     */
    private String id;

    /**
     * 查询语句(请求体)
     */
    private String param;

    /**
     * 附加在url后的查询串，如 filter_path=hits.hits._source
     */
    private String queryString;
}
