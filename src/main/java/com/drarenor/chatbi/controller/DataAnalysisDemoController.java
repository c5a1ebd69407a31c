/*
 * Exposes HTTP endpoints under scrumbi for a demo data analysis flow: a snapshot-based analysis
 * handled by ChatProcess, and a topic-based V2 flow handled by TopicService. Save stores a
 * TopicDto and returns its id. Run saves the same kind of payload, sets its status and starts the
 * run. Detail reads topics back by id. The token and routeKey headers are passed to the downstream
 * calls, but locale reaches only the snapshot analysis.
 */
package com.drarenor.chatbi.controller;

import com.drarenor.chatbi.beans.ResultBean;
import com.drarenor.chatbi.beans.dtos.chart.TopicDto;
import com.drarenor.chatbi.beans.dtos.chart.TopicPromptDto;
import com.drarenor.chatbi.beans.pojos.DataAnalysisReq;
import com.drarenor.chatbi.common.exception.BussinessException;
import com.drarenor.chatbi.reasoning.process.ChatProcess;
import com.drarenor.chatbi.service.TopicService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("scrumbi")
@Api(value = "DataAnalysisDemoController", tags = "demo演示")
public class DataAnalysisDemoController {
    private static final Logger log = LoggerFactory.getLogger(DataAnalysisDemoController.class);

    @Resource
    private TopicService topicService;

    @Resource
    private ChatProcess chatProcess;

    /**
     * Rejects the request before any processing when the token header is missing or empty, or when
     * the snapshot id is null, empty or whitespace; routeKey, locale and the prompt list may be
     * null and are passed on as they are.
     */
    @PostMapping("/dataAnalysisDemo")
    @ApiOperation("语义根据问数结果数据分析demo")
    public ResultBean dataAnalysisDemo(@RequestBody DataAnalysisReq req,
                                                 @RequestHeader(value = "token", required = false) String token,
                                                 @RequestHeader(value = "routeKey", required = false) String routeKey,
                                                 @RequestHeader(value = "locale", required = false) String locale) {
        List<String> userPromptList = req.getUserPromptList();
        String snapshotId = req.getSnapshotId();
        log.info("ScrumBIController#dataAnalysisDemo snapshotId: {},routeKey:{},locale:{},userPromptList:{}", snapshotId,routeKey,locale,userPromptList);
        // The token check uses isEmpty, not isBlank, so a token of " " passes here while a
        // snapshot id of " " is rejected below.
        if(StringUtils.isEmpty(token)) {
            log.error("查询快照信息token不能为空");
            return ResultBean.fail("查询快照信息token不能为空");
        }
        if(StringUtils.isBlank(snapshotId)) {
            return ResultBean.fail("查询快照信息快照ID不能为空");
        }
        return chatProcess.dataAnalysisDemo(snapshotId, token, routeKey, locale, userPromptList);
    }


    /**
     * Returns the id assigned by TopicService, or a failure result when the service gives back
     * null instead of an id.
     */
    @PostMapping("/dataAnalysisDemo/V2/save")
    @ApiOperation("数据分析V2保存")
    public ResultBean save(@RequestBody TopicDto topicDto) throws BussinessException {
        log.info("ScrumBIController#dataAnalysisDemoV2Save topicDto: {}", topicDto);
        if(Objects.isNull(topicDto)) {
            return ResultBean.fail("保存数据不能为空");
        }
        Long id = topicService.dataAnalysisDemoSave(topicDto);
        if(Objects.isNull(id)) {
            return ResultBean.fail("保存数据异常");
        }
        return ResultBean.ok(id);
    }

    @PostMapping("/dataAnalysisDemo/V2/run")
    @ApiOperation("数据分析V2运行")
    public ResultBean run(@RequestBody TopicDto topicDto,
                          @RequestHeader(value = "token", required = false) String token,
                          @RequestHeader(value = "routeKey", required = false) String routerKey,
                          @RequestHeader(value = "locale", required = false) String locale) throws BussinessException {
        log.info("ScrumBIController#dataAnalysisDemo topicDto: {},routerKey:{},locale:{}", topicDto, routerKey, locale);
        if(Objects.isNull(topicDto) || CollectionUtils.isEmpty(topicDto.getTopicDetailDtos())) {
            return ResultBean.fail("运行数据不能为空");
        }
        // Prompts from every detail are flattened into one list, so two details holding 2 and 1
        // prompts give 3 entries; run needs at least one.
        List<TopicPromptDto> collect = topicDto.getTopicDetailDtos().stream().flatMap(d -> d.getTopicPromptDtos().stream()).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(collect)) {
            return ResultBean.fail("提示词不能为空");
        }
        List<String> prompts = collect.stream().map(c -> c.getPrompt()).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(prompts)) {
            return ResultBean.fail("提示词不能为空");
        }
        // The topic is saved first so that its id exists before the status update and the run,
        // which both take that id.
        Long topicId = topicService.dataAnalysisDemoSave(topicDto);
        topicService.updateStatus(topicId, 2);
        topicService.dataAnalysisDemoRun(topicId, token, routerKey);
        // Success here only means the run call returned; no run output is put into the response.
        return ResultBean.ok();
    }

    @GetMapping("/dataAnalysisDemo/V2/detail")
    @ApiOperation("数据分析V2详情")
    public ResultBean<List<TopicDto>> detail(Long id) {
        log.info("ScrumBIController#dataAnalysisDemoV2Detail id: {}", id);
        return ResultBean.ok(topicService.dataAnalysisDemoDetail(id));
    }
}
