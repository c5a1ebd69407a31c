package com.drarenor.chatbi.beans.pojos.knowledgebase;

import cn.hutool.core.io.FileUtil;
import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.File;

import lombok.Data;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import static com.drarenor.chatbi.common.exception.KnowledgeBaseOperationAssert.DATA_SOURCE_DATA_NOT_NULL_ASSERT;

/**
 * One datasource document of a knowledge base. It is indexed in ES under its file name and
 * uploaded to the knowledge base as a ".tt" file written under the local "file" directory, the
 * same place VectorDataSourceService writes its files.
 */
@Data
@ApiModel("知识库文件")
public class KnowledgeFile {

    private static final String FILE_DIR = "file";

    private static final String FILE_SUFFIX = ".tt";

    @ApiModelProperty("知识库名称")
    private String knowledgeBaseName;

    @ApiModelProperty("文件名（不含后缀），同时作为ES文档id")
    private String fileName;

    @ApiModelProperty("文件内容")
    private JSONObject content;

    /**
     * The base name, a plain file name (no directory part) and non-empty content are required.
     */
    public void doInvalidCheck() {
        DATA_SOURCE_DATA_NOT_NULL_ASSERT.isTrue(StringUtils.isNotBlank(knowledgeBaseName)
                && StringUtils.isNotBlank(fileName)
                && fileName.equals(FilenameUtils.getName(fileName))
                && content != null && !content.isEmpty());
    }

    public String ofKnowledgeBaseName() {
        return knowledgeBaseName;
    }

    public String ofFileName() {
        return fileName;
    }

    /**
     * File name with its suffix, e.g. "orders.tt".
     */
    public String ofFullName() {
        return fileName + FILE_SUFFIX;
    }

    /**
     * Path of the local file, e.g. "file/orders.tt".
     */
    public String ofNameFullPath() {
        return FILE_DIR + File.separator + ofFullName();
    }

    /**
     * The content as JSON object text.
     */
    public String ofFullContent() {
        return content.toJSONString();
    }

    /**
     * Writes the content to ofNameFullPath (under the working directory, where uploadDoc reads it) as UTF-8, creating
     * the directory when needed. Given a File, hutool does not resolve the relative path against the classpath.
     */
    public void createTTFile() {
        FileUtil.writeUtf8String(ofFullContent(), new File(ofNameFullPath()));
    }
}
