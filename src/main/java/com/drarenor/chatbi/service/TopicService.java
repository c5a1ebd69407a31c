/*
 * Saves topics with their question details and prompts, reads them back, and runs every question
 * through a snapshot engine and an analysis call. dataAnalysisDemoSave inserts or updates the
 * topic and deletes details the caller dropped. It then batch-saves the details, gives new ones
 * consecutive ids counted from the first saved row, and batch-saves all prompts linked to those
 * ids. dataAnalysisDemoRun reloads the topic through dataAnalysisDemoDetail and processes each
 * detail in parallel on demoV2Executor. Each task writes the snapshot id, report JSON and analysis
 * back to its detail row, and the topic's status is set to 3 only after every task has finished.
 */
package com.drarenor.chatbi.service;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.drarenor.chatbi.beans.ResultBean;
import com.drarenor.chatbi.beans.dtos.chart.TopicDetailDto;
import com.drarenor.chatbi.beans.dtos.chart.TopicDto;
import com.drarenor.chatbi.beans.dtos.chart.TopicPromptDto;
import com.drarenor.chatbi.beans.entity.TopicDetailEntity;
import com.drarenor.chatbi.beans.entity.TopicEntity;
import com.drarenor.chatbi.beans.entity.TopicPromptEntity;
import com.drarenor.chatbi.common.exception.BussinessException;
import com.drarenor.chatbi.mapper.mysql.readAndWrite.TopicDetailMapper;
import com.drarenor.chatbi.mapper.mysql.readAndWrite.TopicMapper;
import com.drarenor.chatbi.mapper.mysql.readAndWrite.TopicPromptMapper;
import com.drarenor.chatbi.reasoning.process.ChatProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class TopicService {
    private static final Logger log = LoggerFactory.getLogger(TopicService.class);
    /**
     * Lock shared by every call on this service instance; it serializes detail batch saves, which
     * the consecutive-id step in dataAnalysisDemoSave depends on.
     */
    private final Object lock = new Object[0];
    @Autowired
    private TopicMapper topicMapper;
    @Autowired
    private TopicDetailMapper topicDetailMapper;
    @Autowired
    private TopicPromptMapper topicPromptMapper;
    @Autowired
    private AdtService adtService;
    @Autowired
    private UibotService uibotService;

    @Resource
    private Executor demoV2Executor;
    @Resource
    private ChatProcess chatProcess;

    /**
     * Returns the topic id; throws when the topic has no details. A null topic id means insert,
     * otherwise update.
     */
    public Long dataAnalysisDemoSave(TopicDto topicDto) throws BussinessException{
        TopicEntity topicEntity = TopicDto.dtoToEntity(topicDto);
        List<TopicDetailEntity> topicDetailEntities = topicEntity.getTopicDetailEntities();
        if (CollectionUtils.isEmpty(topicDetailEntities)){
            throw new BussinessException("请输入问句");
        }
        //保存时状态默认设为编辑状态
        List<Long> reserveDetailIds = topicDetailEntities.stream().filter(d -> Objects.nonNull(d.getId())).map(d -> d.getId()).collect(Collectors.toList());//保存的
        List<Long> oldDetailIds = new ArrayList<>();
        topicEntity.setStatus(1);
        if (Objects.isNull(topicDto.getId())){//新建topic
            // Later steps read topicEntity.getId(), so they rely on insert filling in the
            // generated key.
            topicMapper.insert(topicEntity);
        }else {
            topicMapper.updateById(topicEntity);
            LambdaQueryWrapper<TopicDetailEntity> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(TopicDetailEntity::getTopicId, topicDto.getId());
            // Loads the currently stored details of this topic only to learn which ids the caller
            // removed.
            List<TopicDetailEntity> oldTopicDetailEntities = topicDetailMapper.selectList(queryWrapper);
            if (CollectionUtils.isNotEmpty(oldTopicDetailEntities)){
                oldDetailIds = oldTopicDetailEntities.stream().map(d -> d.getId()).collect(Collectors.toList());//已存储到数据库的
            }
        }
        // E.g. stored [1,2,3] and kept [1,3] gives [2] to delete; for a new topic oldDetailIds is
        // empty and nothing is deleted.
        List<Long> delDetailIds = oldDetailIds.stream().filter(o -> !reserveDetailIds.contains(o)).collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(delDetailIds)){
            topicDetailMapper.deleteBatchIds(delDetailIds);
        }
        // Positions of details with no id (new rows), recorded in list order before saving.
        List<Integer> addTypeIndex = new ArrayList<>();
        for (int i = 0; i < topicDetailEntities.size(); i++) {
            topicDetailEntities.get(i).setTopicId(topicEntity.getId());
            if (Objects.isNull(topicDetailEntities.get(i).getId())){
                addTypeIndex.add(i);
            }
        }
        // Saves the first detail's pre-save id (null if it is new) so it can be restored after the
        // batch save overwrites it.
        Long oldId = topicDetailEntities.get(0).getId();//保存数据前的id
        topicDetailEntities = this.batchSaveDetails(topicDetailEntities);
        // Taken as the first id generated by the batch save; the ids of the other new rows are
        // derived from it.
        Long firstId = topicDetailEntities.get(0).getId();//保存数据后的第一条数据的id
        topicDetailEntities.get(0).setId(oldId);
        //新增的明细依次递增一个id
        if (addTypeIndex.size() >0){
            for (int i = 0; i < addTypeIndex.size(); i++) {
                // New details get firstId, firstId+1, … in list order, e.g. firstId 100 with new
                // rows at positions 1 and 3 gives 100 and 101.
                topicDetailEntities.get(addTypeIndex.get(i)).setId(firstId + i);
            }
        }
        //汇总各明细的提示词并批量保存
        List<TopicPromptEntity> topicPromptSaveEntities = new ArrayList<>();
        for (TopicDetailEntity topicDetailEntity : topicDetailEntities) {
            // The prompt list is iterated directly, so every detail must carry a non-null list.
            for (TopicPromptEntity topicPromptEntity : topicDetailEntity.getTopicPromptEntities()) {
                // Prompts that already have a detail id keep it; the others are bound to the id
                // their detail holds at this point.
                if (Objects.isNull(topicPromptEntity.getDetailId())){
                    topicPromptEntity.setDetailId(topicDetailEntity.getId());
                }
               topicPromptSaveEntities.add(topicPromptEntity);
            }
        }
        // All prompts of all details, old and new, go through one batch call.
        topicPromptMapper.batchSave(topicPromptSaveEntities);
        return topicEntity.getId();
    }

    /**
     * Returns the same list instance it was given, after the mapper's batch save runs under the
     * shared lock.
     */
    public List<TopicDetailEntity> batchSaveDetails(List<TopicDetailEntity> topicDetailEntities) {
        synchronized (lock) {
            topicDetailMapper.batchSave(topicDetailEntities);
        }
        return topicDetailEntities;
    }

    public List<TopicDto> dataAnalysisDemoDetail(Long id) {
        // Returns null when the query finds no rows; otherwise one DTO per returned entity.
        List<TopicEntity> topicEntities = topicMapper.selectAll(id);
        if(CollectionUtils.isEmpty(topicEntities)){
            return null;
        }
        List<TopicDto> topicDtos = new ArrayList<>();
        for (TopicEntity topicEntity : topicEntities) {
            TopicDto topicDto = TopicDto.entityToDto(topicEntity);
            topicDtos.add(topicDto);
        }
        return topicDtos.stream()
                .peek(topicDto -> {
                if(CollectionUtils.isNotEmpty(topicDto.getTopicDetailDtos())) {
                    //过滤掉id为空的明细和提示词
                    topicDto.setTopicDetailDtos(topicDto.getTopicDetailDtos().stream()
                        .filter(detailDto -> detailDto.getId() != null)
                        .peek(detailDto -> {
                            if (CollectionUtils.isNotEmpty(detailDto.getTopicPromptDtos())){
                                detailDto.setTopicPromptDtos(detailDto.getTopicPromptDtos().stream()
                                        .filter(promptDto -> promptDto.getId() != null)
                                        .collect(Collectors.toList()));
                            }
                        })
                        .collect(Collectors.toList()));
                }
            })
                .collect(Collectors.toList());

    }

    /**
     * Partial update: only the id and status are set, and the remaining null fields are by default
     * not written by updateById.
     */
    public void updateStatus(Long topicId, Integer status){
        TopicEntity topicEntity = new TopicEntity();
        topicEntity.setId(topicId);
        topicEntity.setStatus(status);
        topicMapper.updateById(topicEntity);
    }

    /**
     * Spring runs this on its async executor when it is called through the bean proxy, so the
     * caller does not wait; a thrown exception does not reach the caller.
     */
    @Async
    public void  dataAnalysisDemoRun(Long topicId, String token, String routerKey) throws BussinessException {
        // The topic must exist; a missing topic yields null here, and only the first returned
        // topic is used.
        List<TopicDto> topicDtos = this.dataAnalysisDemoDetail(topicId);
        TopicDto queryRes = topicDtos.get(0);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (TopicDetailDto topicDetailDto : queryRes.getTopicDetailDtos()) {
            Long detailId = topicDetailDto.getId();
            String question = topicDetailDto.getQuestion();
            List<TopicPromptDto> topicPromptDtos = topicDetailDto.getTopicPromptDtos();

           // Details without a question or prompts are logged and skipped; they get no snapshot,
           // and the topic can still reach status 3.
           if (StringUtils.isEmpty(question) || CollectionUtils.isEmpty(topicPromptDtos)){
               log.error("detailId:{}问句或提示词为空",detailId);
               continue;
           }
            // Each detail becomes its own task on demoV2Executor; the lambda captures that
            // detail's question, prompts and DTO.
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                //将问句给到快照引擎
                String snapshotId = adtService.processMessage(question, token, routerKey);
                // With no snapshot id, the task ends normally without touching the detail row.
                if (StringUtils.isEmpty(snapshotId)) {
                    log.info("快照id为空");
                    return;
                }
                List<String> userPromptList = topicPromptDtos.stream().map(t -> t.getPrompt()).collect(Collectors.toList());
                String analysis = "";
                if (CollectionUtils.isNotEmpty(userPromptList)){
                    ResultBean<JSONObject> res = chatProcess.dataAnalysisDemo(snapshotId ,token, routerKey, null, userPromptList);
                    JSONObject resData = res.getData();
                    // The analysis text is read from the "data" field of the response payload.
                    analysis = resData.getString("data");
                }
                //获取快照、可能有表格和文字数据
                JSONObject report = uibotService.showReport(token,routerKey, snapshotId);
                TopicDetailEntity topicDetailEntity = new TopicDetailEntity();
                // Starts from a copy of the loaded DTO's fields, then overwrites snapshot id,
                // report JSON and analysis before updating by detail id.
                BeanUtils.copyProperties(topicDetailDto,topicDetailEntity);
                topicDetailEntity.setSnapshotId(snapshotId);
                topicDetailEntity.setUibotData(JSONObject.toJSONString(report));
                topicDetailEntity.setAnalysis(analysis);
                topicDetailMapper.updateById(topicDetailEntity);
            }, demoV2Executor);
            futures.add(future);
        }
        // allOf completes when every task is done; with no tasks it is already complete.
        CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        try {
            // Blocks this async thread until all tasks end; a failed task surfaces as an
            // ExecutionException.
            allFutures.get(); //阻塞
        } catch (Exception e){
            //恢复中断状态
            if(e instanceof InterruptedException){
                // Restores the interrupt flag that InterruptedException cleared before rethrowing.
                Thread.currentThread().interrupt();
            }
            log.error("执行失败，异常原因:{}", e.getMessage());
            // On failure the method exits here, so the topic's status is not set to 3.
            throw new BussinessException("任务执行失败", e);
        }
        //更新主题状态
        TopicEntity topicEntity = new TopicEntity();
        topicEntity.setId(topicId);
        // Status 3 is written only after every started task completed without an exception.
        topicEntity.setStatus(3);
        topicMapper.updateById(topicEntity);
    }
}
