/*
 * Records that the personal knowledge entries in this request were used. For each entry in
 * personalKnowledges it sets the last-used and update times through the knowledge base service. It
 * then raises a usage count per id through a separate usage service, and passes through with no
 * outputs.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.entity.PersonalKnowledgeEntity;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.PersonalKnowledgeBaseService;
import com.drarenor.chatbi.service.PersonalKnowledgeUsageService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatePersonalKnowledgeUsageExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(UpdatePersonalKnowledgeUsageExecutor.class);

    @Override
    public Output doProcess(JSONObject inputs) {
        List<JSONObject> personalKnowledges = (List<JSONObject>) inputs.getOrDefault("personalKnowledges", new ArrayList<>());
        // Nothing was used, so neither service is looked up.
        if (CollectionUtils.isEmpty(personalKnowledges)) {
            return Output.through();
        }
        // 获取出ids
        List<String> ids = personalKnowledges.stream().map(personalKnowledge -> personalKnowledge.getString("kgId")).collect(Collectors.toList());

        PersonalKnowledgeBaseService bean = SpringContextUtil.getBean(PersonalKnowledgeBaseService.class);
        for (JSONObject personalKnowledge : personalKnowledges) {
            // Only the id, owner fields and the two timestamps are set on this entity.
            PersonalKnowledgeEntity personalKnowledgeEntity = new PersonalKnowledgeEntity();
            personalKnowledgeEntity.setKgId(personalKnowledge.getString("kgId"));
            personalKnowledgeEntity.setUserId(personalKnowledge.getString("userId"));
            personalKnowledgeEntity.setTenantId(personalKnowledge.getString("tenantId"));
            personalKnowledgeEntity.setUpdateTime(new Date());
            personalKnowledgeEntity.setUpdateBy("AI");
            personalKnowledgeEntity.setLastUsedTime(new Date());
            // Failures here are not caught and end the step before any usage count is touched.
            bean.updateKnowledge(personalKnowledgeEntity);
        }

        PersonalKnowledgeUsageService personalKnowledgeUsageService = SpringContextUtil.getBean(PersonalKnowledgeUsageService.class);
        for (String id : ids) {
            // A failed usage count update is logged with the id only, and the loop goes on to the
            // next id.
            try {
                personalKnowledgeUsageService.updateUsageCount(id);
            } catch (Exception e) {
                log.error("插入或更新该知识id的使用次数失败：{}", id);
            }
        }
        return Output.through();
    }
}
