/*
 * Serves list, update, add and delete endpoints for personal knowledge-base entries, each a thin
 * wrapper over PersonalKnowledgeBaseService. Every handler catches any Exception and returns
 * ResultBean.fail with the exception message. Callers therefore get a failure result body rather
 * than an error propagated out of the handler.
 */
package com.drarenor.chatbi.controller;

import com.drarenor.chatbi.beans.ResultBean;
import com.drarenor.chatbi.beans.entity.PersonalKnowledgeEntity;
import com.drarenor.chatbi.beans.pojos.personalKnowledge.PersonalKnowledgeDeleteRequest;
import com.drarenor.chatbi.service.PersonalKnowledgeBaseService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 个人知识库
 */
@RestController
@RequestMapping("scrumbi/personalKnowledge")
@Api(value = "PersonalKnowledgeController", tags = {"个人知识"})
public class PersonalKnowledgeController {

    @Resource
    private PersonalKnowledgeBaseService personalKnowledgeBaseService;

    //查询知识库列表
    @GetMapping(value = "/list")
    @ApiOperation(value = "查询个人知识库")
    public ResultBean list(@RequestParam String applicationCode
            , @RequestParam(required = false) String query
            , @RequestParam(defaultValue = "0")  int pageNum
            , @RequestParam(defaultValue = "20") int pageSize) {
        try {
            // The service result is read by the keys list and total; list is renamed kglist in the
            // response, and pageNum and pageSize are echoed back as received, defaulting to 0 and
            // 20 when absent.
            Map<String, Object> resultData = personalKnowledgeBaseService.queryList(applicationCode, query, pageNum, pageSize);
            Map<String, Object> response = new HashMap<>();
            response.put("kglist", resultData.get("list"));
            response.put("pageNum", pageNum);
            response.put("pageSize", pageSize);
            response.put("total", resultData.get("total"));
            return ResultBean.ok(response);
        } catch (Exception e) {
            // Any failure in the query or in building the map becomes a failure result carrying
            // the exception message.
            return ResultBean.fail(e.getMessage());
        }
    }

    //更新知识库
    @PostMapping(value = "/update")
    @ApiOperation(value = "更新个人知识库")
    public ResultBean update(@RequestBody PersonalKnowledgeEntity request) {
        try {
            // The entity from the body goes to the service as is, with no checks here; success
            // returns an empty ok result.
            personalKnowledgeBaseService.updateKnowledge(request);
            return ResultBean.ok();
        } catch (Exception e) {
            return ResultBean.fail(e.getMessage());
        }
    }

    //新增知识库
    @PostMapping(value = "/add")
    @ApiOperation(value = "新增个人知识库")
    public ResultBean add(@RequestBody PersonalKnowledgeEntity request) {
        try {
            // The new entity goes to the service without validation here; any exception becomes a
            // fail result.
            personalKnowledgeBaseService.addKnowledge(request);
            return ResultBean.ok();
        } catch (Exception e) {
            return ResultBean.fail(e.getMessage());
        }
    }

    /**
     * 删除个人知识库
     * @param request 删除请求
     * @return 操作结果
     */
    @PostMapping(value = "/delete")
    @ApiOperation(value = "删除个人知识库")
    public ResultBean deleteKnowledge(@RequestBody PersonalKnowledgeDeleteRequest request) {
        try {
            // Deletion criteria come entirely from the request object; on success the response
            // carries no data.
            personalKnowledgeBaseService.delete(request);
            return ResultBean.ok();
        } catch (Exception e) {
            return ResultBean.fail(e.getMessage());
        }
    }
}
