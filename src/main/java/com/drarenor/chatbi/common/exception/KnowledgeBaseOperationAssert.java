/*
 * Knowledge base assertion codes from 5001 to 5009, each with a fixed message except the upload
 * failure.
 */
package com.drarenor.chatbi.common.exception;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 知识库服务操作相关断言
 */
@Getter
@AllArgsConstructor
public enum KnowledgeBaseOperationAssert implements ChatBiAssert {
    DATA_SOURCE_CONNECT_FAILED_ASSERT(5001, "知识库服务连接失败"),
    DATA_SOURCE_DATA_NOT_NULL_ASSERT(5002, "知识库提报数据不能为空"),
    DATA_SOURCE_REQUEST_FAILED_ASSERT(5003, "知识库服务请求失败"),
    DATA_SOURCE_RESPONSE_PARAS_FAILED_ASSERT(5004, "知识库服务响应解析失败"),
    DATA_SOURCE_QUERY_RESPONSE_REQUEST_FAILED_ASSERT(5005, "知识库检索请求失败"),
    FILE_DELETE_FAILED_ASSERT(5006, "知识库文件删除失败"),
    FILE_UPDATE_FAILED_ASSERT(5007, "知识库文件更新失败"),
    /**
     * The only message here with a placeholder: newException("a.pdf") fills {0} with that name,
     * while calling it with no args leaves {0} in the text.
     */
    FILE_UPLOAD_FAILED_ASSERT(5008, "知识库文件上传失败：{0}"),
    KNOWLEDGE_BASE_CREATE_FAILED_ASSERT(5009, "知识库创建失败"),
    ;

    private final int code;
    private final String message;
}
