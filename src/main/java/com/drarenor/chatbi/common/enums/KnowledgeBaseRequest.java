/*
 * Endpoints of a knowledge-base service, each a relative path plus a description. getUrl resolves
 * the base on every call from the Spring environment, so the base comes from the current property
 * value and is not fixed when the enum loads.
 */
package com.drarenor.chatbi.common.enums;

import com.drarenor.chatbi.common.util.SpringContextUtil;

import java.util.Optional;

public enum KnowledgeBaseRequest {
    LIST_KNOWLEDGE_BASES("knowledge_base/list_knowledge_bases", "查询知识库列表"),
    CREATE_KNOWLEDGE_BASE("knowledge_base/create_knowledge_base", "创建知识库"),
    DELETE_KNOWLEDGE_BASE("knowledge_base/delete_knowledge_base", "删除知识库"),
    LIST_FILES("knowledge_base/list_files", "查询知识库文件列表"),
    SEARCH_DOCS("knowledge_base/search_docs", "查询知识库文档"),
    UPLOAD_DOC("knowledge_base/upload_doc", "上传知识库文档"),
    DELETE_DOC("knowledge_base/delete_doc", "删除知识库文档"),
    UPDATE_DOC("knowledge_base/update_doc", "更新知识库文档"),
    DOWNLOAD_DOC("knowledge_base/download_doc", "下载知识库文档"),
    RECREATE_VECTOR_STORE("knowledge_base/recreate_vector_store", "重建向量库");

    /**
     * Default of the setting knowledge-base.url. Both end with a slash, so each path above is written without a
     * leading one.
     */
    private static final String BASE_URL = "https://knowledge-base.example/";
    /**
     * Relative path, joined directly after the base with no separator added.
     */
    private final String url;

    private final String desc;

    KnowledgeBaseRequest(final String url, final String desc) {
        this.url = url;
        this.desc = desc;
    }

    /**
     * Uses the knowledge-base.url property when SpringContextUtil returns a context, and BASE_URL
     * when it returns none or the property is unset. A configured base that lacks the trailing
     * slash runs into the path, for instance "api" gives "apiknowledge_base/list_files".
     */
    public String getUrl() {
        return Optional.ofNullable(SpringContextUtil.getApplicationContext()).map(c -> c.getEnvironment().getProperty("knowledge-base.url", BASE_URL)).orElse(BASE_URL) + this.url;
    }

    public String getDesc() {
        return desc;
    }
}
