/*
 * Writes standard-word records to the search index, either on a Spring async executor or in the
 * caller's thread, with both entry points calling doPush. doPush optionally deletes the tenant's
 * company-name entries, then deletes records flagged as deleted or updated by id, then bulk
 * inserts every record in parallel batches. Deletes run one after another before any insert
 * starts.
 */
package com.drarenor.chatbi.async;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.OutStandardWordII;
import com.drarenor.chatbi.beans.pojos.StandardWordDataII;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.reasoning.search.dto.BulkDto;
import com.drarenor.chatbi.service.EocService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * 将标准词数据写入ES
 */
@Service
public class OperateESAsync {

    @Autowired
    private EocService eocService;

    /**
     * Runs on Spring's task executor only when called through the bean proxy; a call from inside
     * this class runs synchronously.
     */
    @Async
    public void pushStandardWordDataIIAsync(StandardWordDataII standardWordDataII,String token) {

        this.doPush(standardWordDataII);

    }

    /**
     * Same work as the async variant, but blocks the caller until every delete and insert has
     * returned.
     */
    public void pushStandardWordDataIISync(StandardWordDataII standardWordDataII,String token) {

        this.doPush(standardWordDataII);

    }

    private void doPush(StandardWordDataII standardWordDataII) {

        // A null or empty list skips all work, deletes included; the company-name delete targets
        // only the first record's tenant.
        if (CollectionUtil.isNotEmpty(standardWordDataII.getStandardWordDatas())){
            //1.按需删除该租户的公司名称数据
            String tenantId = standardWordDataII.getStandardWordDatas().get(0).getTenantId();
            if (standardWordDataII.isIfDelCompany()) {
                Map<String ,Object> conditions = new HashMap<>();
                conditions.put("entity_type","公司名称");
                conditions.put("tenant_id".concat(".keyword"),tenantId);
                Retrieve.WORDS.deleteByCondition(conditions, false);
            }
            //删除或更新的数据需要先删除原始数据
            List<String> delOrUpdateIds = standardWordDataII.getStandardWordDatas().stream().
                filter(s -> Objects.nonNull(s.getFlag()) && 1 == s.getFlag() ||
                    Objects.nonNull(s.getUpdateFlag()) && 1 == s.getUpdateFlag()).
                map(s -> s.getId()).collect(Collectors.toList());
            // Ids are deleted in at most five batches of size ceil(n/5): 12 ids give size 3 and
            // four delete calls.
            if (CollectionUtils.isNotEmpty(delOrUpdateIds)) {
                int subDelOrUpdateIdSize = (int) Math.ceil(delOrUpdateIds.size() / 5.0);
                for (int i = 0; i < delOrUpdateIds.size(); i += subDelOrUpdateIdSize) {
                    // 创建子列表
                    int endIndex = Math.min(i + subDelOrUpdateIdSize, delOrUpdateIds.size());
                    List<String> innerIds = delOrUpdateIds.subList(i, endIndex);
                    Map<String ,Object> conditions = new HashMap<>();
                    conditions.put("id",innerIds);
                    Retrieve.WORDS.deleteByCondition(conditions,true);
                }
            }

            //2.将新的整理好的标准词数据存入ES中
            List<OutStandardWordII> list = standardWordDataII.getStandardWordDatas();
            //拆分为最多10个子任务并行写入
            int subSize= (int) Math.ceil(list.size()/10.0);
            // Insert batches have size ceil(n/10), so there are at most ten: 25 records give size
            // 3 and nine batches, the last holding one record.
            List<List<BulkDto>> subLists = new ArrayList<>();
            for (int i = 0; i < list.size(); i += subSize) {
                // 创建子列表
                int endIndex = Math.min(i + subSize, list.size());
                List<OutStandardWordII> subList = list.subList(i, endIndex);
                List<BulkDto> bulkDtos = subList.stream().map(OutStandardWordII::transInStandard).map(in -> {
                    BulkDto bulkDto = new BulkDto();
                    //id使用base64编码处理(不使用用户原始id进行存储)
                    String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(in.getId().getBytes(StandardCharsets.UTF_8));
                    // Ids are URL-safe and unpadded, so an id of "ab" is stored as "YWI".
                    bulkDto.setId(encoded);
                    // The stored source is the record's JSON form without updateFlag, so that
                    // marker never reaches the index.
                    JSONObject word = (JSONObject)JSONObject.toJSON(in);
                    word.remove("updateFlag");
                    bulkDto.setSource(word);
                    return bulkDto;
                }).collect(Collectors.toList());
                subLists.add(bulkDtos);
            }
            // The collect call is what makes the parallel stream run the batch inserts on the
            // common fork-join pool; the responses are then discarded.
            subLists.parallelStream().map(bulkDtos -> this.bulkInsert(Retrieve.WORDS, bulkDtos)).filter(Objects::nonNull).collect(Collectors.toList());
        }
    }

    /**
     * Hands the bulk write to the given index constant.
     */
    JSONObject bulkInsert(Retrieve indexEnum, List<BulkDto> param){

        return indexEnum.bulkInsert(param);
    }

}
