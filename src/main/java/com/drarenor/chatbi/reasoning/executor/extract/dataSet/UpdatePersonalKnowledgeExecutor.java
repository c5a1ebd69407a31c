/*
 * Writes knowledge extraction results back to the personal knowledge base. It reads the extraction
 * result under KnowledgeExtraction and inserts each new_knowledge entry as a new record for the
 * requesting user, tenant and app. An update_operations entry is applied only when its target id
 * appears among the personalKnowledges already in the inputs. Storage goes through
 * PersonalKnowledgeBaseService, looked up from the Spring context, and the step passes through
 * without adding outputs.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.chart.PersonalKnowledgeCollectReqDto;
import com.drarenor.chatbi.beans.entity.PersonalKnowledgeEntity;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.PersonalKnowledgeBaseService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatePersonalKnowledgeExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(UpdatePersonalKnowledgeExecutor.class);

    @Override
    public Output doProcess(JSONObject inputs) {
        PersonalKnowledgeCollectReqDto req = inputs.getObject("personalKnowledgeCollectReq", PersonalKnowledgeCollectReqDto.class);
        JSONObject personalKnowledgesCollectRes = inputs.getJSONObject("KnowledgeExtraction");
        // With no extraction result there is nothing to insert or update, so the service is not
        // looked up.
        if (MapUtils.isEmpty(personalKnowledgesCollectRes)) {
            return Output.through();
        }
        PersonalKnowledgeBaseService bean = SpringContextUtil.getBean(PersonalKnowledgeBaseService.class);
        if (CollectionUtils.isNotEmpty(personalKnowledgesCollectRes.getJSONArray("new_knowledge"))) {
            // 1. 新增新的知识
            List<PersonalKnowledgeEntity> addEntities = personalKnowledgesCollectRes.getJSONArray("new_knowledge").stream()
                    .map(JSONObject.class::cast)
                    .map(json -> {
                        PersonalKnowledgeEntity personalKnowledgeEntity = new PersonalKnowledgeEntity();
                        // New records take app, user and tenant from the collect request and are
                        // stamped as created by AI at the current time.
                        personalKnowledgeEntity.setApplicationCode(req.getAppCode());
                        personalKnowledgeEntity.setCreateTime(new Date());
                        personalKnowledgeEntity.setCreateBy("AI");
                        personalKnowledgeEntity.setUserId(req.getUserId());
                        personalKnowledgeEntity.setTenantId(req.getTenantId());
                        personalKnowledgeEntity.setKgContent(json.getString("kgContent"));
                        // A missing kgKeywords becomes an empty list rather than null.
                        personalKnowledgeEntity.setKgKeywords((List) json.getOrDefault("kgKeywords", new ArrayList<>()));
                        personalKnowledgeEntity.setKgTitle(json.getString("kgTitle"));
                        return personalKnowledgeEntity;
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            for (PersonalKnowledgeEntity addEntity : addEntities) {
                // Inserts run one at a time; an exception from the service ends the step before
                // the update section runs.
                bean.addKnowledge(addEntity);
            }
        }
        // These are the records the user already has. An update is accepted only for one of them,
        // and its creation fields and last-used time are copied from it so the update keeps them.
        List<JSONObject> personalKnowledges = (List<JSONObject>) inputs.getOrDefault("personalKnowledges", new ArrayList<>());
        if (CollectionUtils.isNotEmpty(personalKnowledgesCollectRes.getJSONArray("update_operations"))) {
            // 2. 更新需要更新的知识
            List<PersonalKnowledgeEntity> updateEntities = personalKnowledgesCollectRes.getJSONArray("update_operations").stream()
                    .map(JSONObject.class::cast)
                    .map(json -> json.getJSONObject("updated"))
                    .filter(up -> personalKnowledges.stream().map(p -> p.getString("kgId")).collect(Collectors.toList())
                            .contains(up.getString("kgCode")))
                    .map(json -> {
                        // get() cannot fail here because the filter above kept only codes present
                        // in personalKnowledges; if kgIds repeat, the first match wins.
                        JSONObject oldPersonalKnowledge = personalKnowledges.stream().filter(p -> p.getString("kgId").equals(json.getString("kgCode"))).findFirst().get();
                        PersonalKnowledgeEntity personalKnowledgeEntity = new PersonalKnowledgeEntity();
                        personalKnowledgeEntity.setApplicationCode(req.getAppCode());
                        personalKnowledgeEntity.setKgId(json.getString("kgCode"));
                        personalKnowledgeEntity.setCreateTime(oldPersonalKnowledge.getDate("createTime"));
                        personalKnowledgeEntity.setCreateBy(oldPersonalKnowledge.getString("createBy"));
                        personalKnowledgeEntity.setUserId(oldPersonalKnowledge.getString("userId"));
                        personalKnowledgeEntity.setTenantId(oldPersonalKnowledge.getString("tenantId"));
                        // Content, keywords and title come from the extraction, while owner fields
                        // come from the stored record, not from the request.
                        personalKnowledgeEntity.setKgContent(json.getString("kgContent"));
                        personalKnowledgeEntity.setKgKeywords((List) json.getOrDefault("kgKeywords", new ArrayList<>()));
                        personalKnowledgeEntity.setKgTitle(json.getString("kgTitle"));
                        personalKnowledgeEntity.setUpdateTime(new Date());
                        personalKnowledgeEntity.setUpdateBy("AI");
                        personalKnowledgeEntity.setLastUsedTime(oldPersonalKnowledge.getDate("lastUsedTime"));
                        return personalKnowledgeEntity;
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            // Updates are applied one by one; an exception from the service stops the rest.
            for (PersonalKnowledgeEntity updateEntity : updateEntities) {
                bean.updateKnowledge(updateEntity);
            }
        }
        return Output.through();
    }
}
