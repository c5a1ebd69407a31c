/*
 * Names one knowledge base and carries its files; createKnowledgeFiles turns the entries into
 * KnowledgeFile objects stamped with that base name.
 */
package com.drarenor.chatbi.beans.pojos.knowledgebase;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

@Data
@ApiModel("知识库数据源提报请求")
public class KnowledgeBaseIndexRequest {

    @ApiModelProperty("知识库名称")
    private String knowledgeBaseName;

    @ApiModelProperty("数据源文件（fileName、content）")
    private List<KnowledgeFile> files;

    /**
     * One file per entry, each put in this request's knowledge base.
     */
    public List<KnowledgeFile> createKnowledgeFiles() {
        // Builds new objects rather than changing the given entries, copying only the file name
        // and content, so any knowledgeBaseName set on an entry is replaced. A null files list
        // throws NullPointerException here.
        return files.stream().map(file -> {
            KnowledgeFile knowledgeFile = new KnowledgeFile();
            knowledgeFile.setKnowledgeBaseName(knowledgeBaseName);
            knowledgeFile.setFileName(file.getFileName());
            knowledgeFile.setContent(file.getContent());
            return knowledgeFile;
        }).collect(Collectors.toList());
    }
}
