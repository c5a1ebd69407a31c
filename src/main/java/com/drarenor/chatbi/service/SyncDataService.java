/*
 * Keeps Elasticsearch indexes reached through Retrieve in step with application data.
 * addApplicationName reads application codes from the SCENE_AGG aggregation, fetches their names
 * from KnowledgemapsService and writes each name onto that application's SCENE documents with an
 * update-by-query. The relation methods replace one application and version's table relationship
 * or table relation documents by deleting old ones by condition and bulk inserting new ones.
 */
package com.drarenor.chatbi.service;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.chart.TableRelationsDto;
import com.drarenor.chatbi.beans.dtos.chart.TableRelationshipsDto;
import com.drarenor.chatbi.reasoning.pipeline.Pipeline;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.reasoning.search.dto.BulkDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SyncDataService {
    private static final Logger log = LoggerFactory.getLogger(SyncDataService.class);
    @Autowired
    private KnowledgemapsService knowledgemapsService;
    public void addApplicationName() throws Exception {
        //aggregations param
        JSONObject aggregationsParam = new JSONObject();

        //获取所有的aggregations
        JSONObject aggregationsRes = Retrieve.SCENE_AGG.retrieve(aggregationsParam);
        // Each level of aggregations.applicationCode_agg.buckets is checked in turn; if any is
        // missing or there are no buckets, nothing is updated.
        if(Objects.isNull(aggregationsRes) || Objects.isNull(aggregationsRes.getJSONObject("aggregations")) || Objects.isNull(aggregationsRes.getJSONObject("aggregations").getJSONObject("applicationCode_agg")) || CollectionUtils.isEmpty(aggregationsRes.getJSONObject("aggregations").getJSONObject("applicationCode_agg").getJSONArray("buckets"))){
            log.info("新增应用名称无应用");
            return;
        }
        // Each bucket's key is one application code, e.g. buckets [{key:A},{key:B}] give [A, B].
        List<String> applicationCodes = aggregationsRes.getJSONObject("aggregations").getJSONObject("applicationCode_agg").getJSONArray("buckets")
                .stream().map(bucket-> ((JSONObject) bucket).getString("key"))
                .collect(Collectors.toList());
        List<JSONObject> jsonObjects = knowledgemapsService.queryApplicationName(Pipeline.getUserToken(), applicationCodes);
        if(CollectionUtils.isEmpty(jsonObjects)){
            // An empty name result is only logged; the method carries on, and every code is then
            // skipped below for having no name.
            log.error("km未查询应用名称结果为空");
        }
        JSONObject application = new JSONObject();
        // Builds a code-to-name map from the code and name fields; if a code appears twice, the
        // later name wins.
        for (JSONObject jsonObject : jsonObjects) {
            application.put(jsonObject.getString("code"),jsonObject.getString("name"));
        }

        //更新
        for (String applicationCode : applicationCodes) {
            String applicationName = application.getString(applicationCode);
            // Codes without a name are logged and skipped, so names returned for A only update A's
            // documents and leave B's as they are.
            if(StringUtils.isEmpty(applicationName)){
                log.error("km未查询到{}的应用名称",applicationCode);
                continue;
            }
            //增加到es中
            JSONObject updateParam = new JSONObject();
            //script部分
            JSONObject script = new JSONObject();
            // Builds the body
            // {script:{source,params:{applicationName}},query:{term:{applicationCode}}}: a script
            // setting applicationName from params, limited by a term query on the code.
            script.put("source","ctx._source.applicationName = params.applicationName");
            JSONObject param = new JSONObject();
            param.put("applicationName",applicationName);
            script.put("params",param);
            updateParam.put("script",script);
            //query
            JSONObject query = new JSONObject();
            JSONObject term = new JSONObject();
            term.put("applicationCode",applicationCode);
            query.put("term",term);
            updateParam.put("query",query);

            // One update request is sent per named application code.
            Retrieve.SCENE.updateByQuery(updateParam);
        }


    }

    public void deleteAllRelations(String applicationCode,String version) {
        // Both values must be non-empty, otherwise nothing is deleted; when given, both the
        // relationship and the relation documents of that application and version are removed.
        if(StringUtils.isEmpty(applicationCode) || StringUtils.isEmpty(version)){
            return;
        }
        Map<String,Object> map = new HashMap<>();
        map.put("applicationCode",applicationCode);
        map.put("version",version);
        Retrieve.MATCH_TABLE_RELATIONSHIPS.deleteByCondition(map,true);
        Retrieve.MATCH_TABLE_RELATIONS.deleteByCondition(map,true);

    }


    public void pushTableRelationships(List<TableRelationshipsDto> tableRelationshipsDtos) {
        // The list must be non-empty, since get(0) throws otherwise; only the first item's
        // application code and version decide which old documents are deleted, so all items are
        // expected to share them.
        String application_code = tableRelationshipsDtos.get(0).getApplicationCode();
        String version = tableRelationshipsDtos.get(0).getVersion();
        Map<String,Object> map = new HashMap<>();
        map.put("applicationCode",application_code);
        map.put("version",version);
        Retrieve.MATCH_TABLE_RELATIONSHIPS.deleteByCondition(map,true);

        List<BulkDto> bulkDtos = tableRelationshipsDtos.stream().map(tableRelationship -> {
            BulkDto bulkDto = new BulkDto();
            // Each document gets a fresh id made of the dashless UUID, an underscore and the
            // item's version, so a re-push never overwrites by id and relies on the delete above.
            String id = UUID.randomUUID().toString().replace("-", "")+"_"+tableRelationship.getVersion();
            bulkDto.setId(id);
            // The DTO is serialised and parsed back into a JSONObject, which becomes the document
            // source.
            bulkDto.setSource(JSONObject.parseObject(JSONObject.toJSONString(tableRelationship)));
            return bulkDto;
        }).filter(Objects::nonNull)
                .collect(Collectors.toList());

        Retrieve.MATCH_TABLE_RELATIONSHIPS.bulkInsert(bulkDtos);

    }

    public void pushTableRelations(List<TableRelationsDto> tableRelationsDtos) {
        // Same delete-then-bulk-insert replacement as pushTableRelationships, on the table
        // relations index, with the same non-empty list requirement.
        String application_code = tableRelationsDtos.get(0).getApplicationCode();
        String version = tableRelationsDtos.get(0).getVersion();
        Map<String,Object> map = new HashMap<>();
        map.put("applicationCode",application_code);
        map.put("version",version);
        Retrieve.MATCH_TABLE_RELATIONS.deleteByCondition(map,true);

        List<BulkDto> bulkDtos = tableRelationsDtos.stream().map(dto -> {
            BulkDto bulkDto = new BulkDto();
            String id = UUID.randomUUID().toString().replace("-", "")+"_"+dto.getVersion();
            bulkDto.setId(id);
            bulkDto.setSource(JSONObject.parseObject(JSONObject.toJSONString(dto)));
            return bulkDto;
        }).filter(Objects::nonNull)
                .collect(Collectors.toList());

        Retrieve.MATCH_TABLE_RELATIONS.bulkInsert(bulkDtos);
    }
}
