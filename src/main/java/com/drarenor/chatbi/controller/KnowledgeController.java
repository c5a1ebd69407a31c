/*
 * Exposes two POST endpoints under datasource that pass knowledge-base requests to
 * KnowledgeBaseService. Index converts the request body into knowledge files and indexes them in
 * one batch, and delete hands the removal request to the service as it is.
 */
package com.drarenor.chatbi.controller;

import com.drarenor.chatbi.beans.ResultBean;
import com.drarenor.chatbi.beans.pojos.knowledgebase.KnowledgeBaseIndexRequest;
import com.drarenor.chatbi.beans.pojos.knowledgebase.KnowledgeRemoveRequest;
import com.drarenor.chatbi.common.InternetSearch4Aliyuncs;
import com.drarenor.chatbi.service.KnowledgeBaseService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "datasource")
@Api(value = "KnowledgeController", tags = "KnowledgeController")
public class KnowledgeController {

    @Resource
    private KnowledgeBaseService knowledgeBaseService;

    @Resource
    private InternetSearch4Aliyuncs aliyuncsClient;

    @PostMapping(value = "/index")
    @ApiOperation(value = "增改数据源")
    public ResultBean index(@RequestBody KnowledgeBaseIndexRequest request) {
        // Replies with ResultBean.ok() only after batchIndex returns; an exception from request
        // conversion or indexing propagates instead of producing this reply.
        knowledgeBaseService.batchIndex(request.createKnowledgeFiles());
        return ResultBean.ok();
    }

    @PostMapping(value = "/delete")
    @ApiOperation(value = "删除数据源")
    public ResultBean delete(@RequestBody KnowledgeRemoveRequest request) {
        // Same pattern as index: the service receives the whole request object, and success is
        // reported only if the call returns normally.
        knowledgeBaseService.delete(request);
        return ResultBean.ok();
    }

}
