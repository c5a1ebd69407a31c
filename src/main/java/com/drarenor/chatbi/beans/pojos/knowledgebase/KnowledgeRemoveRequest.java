package com.drarenor.chatbi.beans.pojos.knowledgebase;

import io.swagger.annotations.ApiModel;

/**
 * Removal needs only knowledgeBaseName and fileName; content is ignored.
 */
@ApiModel("知识库文件删除请求")
public class KnowledgeRemoveRequest extends KnowledgeFile {
}
