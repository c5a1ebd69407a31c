/*
 * Exposes POST endpoints under scrumbi/aimock. create and test pass the call to AiMockDataService
 * and wrap what it returns, report answers with an empty success, and retrieval runs the
 * single-threaded data-retrieval executor and reshapes its output. Every endpoint catches any
 * exception and turns it into a failed ResultBean carrying the message, so errors reach the caller
 * in the body rather than as an HTTP error status. The retrieval path reads the token, routerKey
 * and locale headers and passes them with the body to the executor. It returns either a
 * one-element reply list or a one-element data wrapper.
 */
package com.drarenor.chatbi.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.ResultBean;
import com.drarenor.chatbi.common.DmcServiceInvoker;
import com.drarenor.chatbi.mapper.mysql.onlyRead.ReportReadMapper;
import com.drarenor.chatbi.mapper.mysql.readAndWrite.ReportWriteMapper;
import com.drarenor.chatbi.mapper.mysql.readAndWrite.UserReportRelationMapper;
import com.drarenor.chatbi.mapper.mysql.readAndWrite.UserReportsMapper;
import com.drarenor.chatbi.reasoning.executor.extract.autoData.DataRetrievalExecutorSingleThread;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.AiMockDataService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("scrumbi/aimock")
@Api(value = "AiMockDataController", tags = "mock数据")
public class AiMockDataController {

    @Resource
    private AiMockDataService aiMockDataService;
    @Resource
    private DmcServiceInvoker dmcServiceInvoker;

    @Resource
    private ReportWriteMapper reportMapper;

    @Resource
    private ReportReadMapper reportReadMapper;

    @Resource
    private UserReportRelationMapper userReportRelationMapper;

    @Resource
    private UserReportsMapper userReportsMapper;
    
    /**
     * Does the question-to-data run for dataRetrieval; it receives the raw body plus the three
     * header values.
     */
    @Resource
    private DataRetrievalExecutorSingleThread dataRetrievalExecutorSingleThread;

    @ApiOperation(value = "通过gpt生成mock数据")
    @PostMapping(value = "/create")
    public ResultBean<Object> create(@RequestBody JSONObject param) throws Exception {
        try {
            // The service result becomes the payload unchanged; an exception's message becomes the
            // failure text instead of propagating.
            return ResultBean.ok(aiMockDataService.create(param));
        } catch (Exception e) {
            return ResultBean.fail(e.getMessage());
        }
    }

    @ApiOperation(value = "test")
    @PostMapping(value = "/test")
    public ResultBean<Object> test(@RequestBody JSONObject param) throws Exception {
        try {
            return ResultBean.ok(aiMockDataService.apolloTest());
        } catch (Exception e) {
            return ResultBean.fail(e.getMessage());
        }
    }

    @ApiOperation(value = "report")
    @PostMapping(value = "/report")
    public ResultBean<Object> report(@RequestBody JSONObject param) throws Exception {
        try {
            return ResultBean.ok();
        } catch (Exception e) {
            return ResultBean.fail(e.getMessage());
        }
    }
    
    
    /**
     * 取数接口，返回取数结果或回复内容
     * @param param 请求参数，包含问题查询语句
     * @param request HTTP请求对象，包含token和routerKey等请求头
     * @return 查询结果列表
     */
    @ApiOperation(value = "demo问数接口")
    @PostMapping(value = "/retrieval")
    public ResultBean<List<JSONObject>> dataRetrieval(@RequestBody JSONObject param,
                                                      HttpServletRequest request) {
        try {
            // 获取请求头
            String token = request.getHeader("token");
            String routerKey = request.getHeader("routerKey");
            String locale = request.getHeader("locale");

            // 参数校验：token和routerKey不能为空
            if (StringUtils.isAnyBlank(token, routerKey)) {
                return ResultBean.fail("token或routerKey不能为空");
            }
            Output output = dataRetrievalExecutorSingleThread.doProcess(param, token, routerKey, locale);
            
            // 检查返回结果是否有效
            if (output == null || output.getOutputContext() == null) {
                return ResultBean.fail("取数结果为空");
            }
            JSONObject outputContext = output.getOutputContext();

            // A reply key takes priority over any data: a context {"reply":"hi", ...} yields
            // [{"reply":"hi","type":"REPLY"}] and retrievalDatas is never read.
            if (outputContext.containsKey("reply")) {
                // 如果有reply字段，说明是回复类型
                JSONObject replyResult = new JSONObject();
                replyResult.put("reply", outputContext.getString("reply"));
                replyResult.put("type","REPLY");
                List<JSONObject> replyList = new ArrayList<>();
                replyList.add(replyResult);
                return ResultBean.ok(replyList);
            }
            JSONObject retrievalDatas = outputContext.getJSONObject("retrievalDatas");
            String snapshotId = outputContext.getString("snapshotId");
            if (retrievalDatas == null) {
                // Thrown rather than returned, so the catch block reports it as "取数失败: " followed
                // by this text, the same outcome as an empty data array.
                throw new IllegalArgumentException("当前条件无法查到相关数据");
            }
            
            JSONArray dataArray = retrievalDatas.getJSONArray("data");
            if (dataArray == null || dataArray.isEmpty()) {
                throw new IllegalArgumentException("当前条件无法查到相关数据");
            }
            
            List<JSONObject> resultList = dataArray.toJavaList(JSONObject.class);
            
            // 构建包装对象
            JSONObject wrapperObj = new JSONObject();
            // A missing snapshotId becomes "" so the key is always present; e.g. a two-row data
            // array with no snapshotId yields [{"snapshotId":"","data":[row1,row2]}].
            wrapperObj.put("snapshotId", snapshotId != null ? snapshotId : "");
            wrapperObj.put("data", resultList);
            
            // 创建最终结果列表
            List<JSONObject> finalResult = new ArrayList<>();
            finalResult.add(wrapperObj);
            
            return ResultBean.ok(finalResult);
        } catch (Exception e) {
            return ResultBean.fail("取数失败: " + e.getMessage());
        }
    }


}
