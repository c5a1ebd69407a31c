/*
 * Exposes knowledge-base and vector data source operations under "vector", each delegating to
 * VectorDataSourceService. Tenant-scoped endpoints build a knowledge-base name by concatenating
 * the configured vector.prefix with the tenantSid request parameter. Some handlers wrap the
 * service's plain result in ResultBean.ok, while others return the service's ResultBean as is.
 */
package com.drarenor.chatbi.controller;

import com.drarenor.chatbi.beans.ResultBean;
import com.drarenor.chatbi.beans.pojos.gpt.ModelAI;
import com.drarenor.chatbi.beans.pojos.vector.SearchDocsQo;
import com.drarenor.chatbi.beans.pojos.vector.SearchDocsResult;
import com.drarenor.chatbi.common.UserThreadLocal;
import com.drarenor.chatbi.service.VectorDataSourceService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("vector")
@Api(value = "VectorController", tags = "向量")
public class VectorController {


    @Autowired
    private VectorDataSourceService vectorDataSourceService;

    /**
     * Resolved from configuration at startup; with no default given, a missing vector.prefix
     * property stops the bean from being created.
     */
    @Value("${vector.prefix}")
    private String vectorPrefix;


    /**
     * 1、搜索知识库
     */
    @PostMapping(value = "/searchDocs")
    @ApiOperation(value = "搜索知识库")
    public ResultBean searchDocs(@RequestBody SearchDocsQo searchDocsQo) throws Exception {
        // Passes a fixed label string as the second argument together with the request body.
        List<SearchDocsResult> searchDocsResults = vectorDataSourceService.searchDocs(searchDocsQo, "数据源解析（向量库）");
        return ResultBean.ok(searchDocsResults);
    }

    /**
     * 2、查询解析工作表（数据源列表）
     */
    @PostMapping(value = "/query")
    @ApiOperation(value = "查询解析工作表")
    public ResultBean queryDataSourceVoList(@RequestBody List<ModelAI> modelAIList) throws Exception {
        // The service returns a String, which is wrapped as the ResultBean payload.
        String list = vectorDataSourceService.queryDataSourceVoList(modelAIList);
        return ResultBean.ok(list);
    }

    /**
     * 3、上传文件到知识库
     */
    @PostMapping(value = "/uploadDoc")
    @ApiOperation(value = "上传文件到知识库")
    public ResultBean uploadDoc(String fileName, Long tenantSid) throws Exception {
        // fileName and tenantSid are bound from request parameters, not the body. With prefix "p"
        // and tenantSid 12 the name is "p12"; a missing tenantSid is null, and Java concatenation
        // then yields "pnull".
        String tenantSidStr = vectorPrefix + tenantSid;
        return vectorDataSourceService.uploadDoc(fileName, tenantSidStr);
    }

    /**
     * 4、生成向量库文件
     */
    @PostMapping(value = "/file/vector/create")
    @ApiOperation(value = "生成向量库文件")
    public ResultBean create(@RequestBody List<ModelAI> modelAIList) throws Exception {
        UserThreadLocal.get();
        // Returns the service's own ResultBean without wrapping.
        return vectorDataSourceService.create(modelAIList);
    }

    /**
     * 5、获取知识库列表
     */
    @PostMapping(value = "/knowledge/query")
    @ApiOperation(value = "获取知识库列表")
    public ResultBean queryKnowledgeBases() throws Exception {
        return ResultBean.ok(vectorDataSourceService.queryKnowledgeBases());
    }

    /**
     * 6、创建知识库
     */
    @PostMapping(value = "/knowledge/create")
    @ApiOperation(value = "创建知识库")
    public ResultBean createKnowledgeBase(Long tenantSid) throws Exception {
        // Builds the name the same way as uploadDoc, so both endpoints target the same name for a
        // given tenant.
        String tenantSidStr = vectorPrefix + tenantSid;
        String knowledgeBase = vectorDataSourceService.createKnowledgeBase(tenantSidStr);
        return ResultBean.ok(knowledgeBase);
    }


    /**
     * 7、向量库文件同步（运维）
     */
    @GetMapping(value = "/file/vector/sync")
    @ApiOperation(value = "向量库文件同步(运维)")
    public ResultBean vectorSync(@RequestBody List<ModelAI> modelAIList) throws Exception {
        // Mapped to GET yet reads the list from the request body, so clients must send a body with
        // a GET request.
        return vectorDataSourceService.vectorSync(modelAIList);
    }


}
