/*
 * Document-level writes against Elasticsearch through the shared EsClient, each returning the
 * parsed response body. Single-document calls map straight to one REST endpoint. The three bulk
 * variants share one private builder that turns a list of BulkDto into NDJSON. A per-method
 * function picks the body line: the raw source for index, or a doc wrapper, optionally with
 * doc_as_upsert, for update.
 */
package com.drarenor.chatbi.reasoning.search.facade;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.search.client.EsClient;
import com.drarenor.chatbi.reasoning.search.dto.BulkDto;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * ES文档写入、更新与删除，返回es响应的JSON
 */
@Component
public class EsIndexFacade {

    @Resource
    private EsClient esRestClient;

    /**
     * POST /{index}/_doc，id由es生成
     */
    public JSONObject insert(String indexName, JSONObject data) {
        // Each call creates a new document with a fresh id, so repeating it duplicates data.
        return JSONObject.parseObject(esRestClient.doPost("/" + indexName + "/_doc", data.toJSONString()));
    }

    /**
     * 指定id写入：overwrite 为 true 时 PUT /{index}/_doc/{id}(存在则整体覆盖)，
     * 否则 PUT /{index}/_create/{id}(已存在时es返回409冲突)
     */
    public JSONObject insertById(String indexName, String id, JSONObject data, boolean overwrite) {
        // For example, index m, id 42 and overwrite false give /m/_create/42, while overwrite true
        // gives /m/_doc/42.
        String url = "/" + indexName + (overwrite ? "/_doc/" : "/_create/") + id;
        return JSONObject.parseObject(esRestClient.doPut(url, data.toJSONString()));
    }

    /**
     * 批量写入(index)，同id文档整体覆盖
     */
    public JSONObject bulkInsert(String indexName, List<BulkDto> list) {
        return bulk(indexName, list, "index", BulkDto::getSource);
    }

    /**
     * 批量局部更新(update)，id不存在的条目在响应的items中报错
     */
    public JSONObject bulkUpdate(String indexName, List<BulkDto> list) {
        return bulk(indexName, list, "update", dto -> doc(dto.getSource(), false));
    }

    /**
     * 批量合并(update + doc_as_upsert)：id不存在则写入，否则只更新给定字段
     */
    public JSONObject bulkMerge(String indexName, List<BulkDto> list) {
        return bulk(indexName, list, "update", dto -> doc(dto.getSource(), true));
    }

    /**
     * POST /{index}/_update/{id} {"doc":data}
     */
    public JSONObject updateById(String indexName, String id, JSONObject data) {
        // Only the given fields change. A missing id makes Elasticsearch return a document-missing
        // error rather than create the document.
        return JSONObject.parseObject(esRestClient.doPost("/" + indexName + "/_update/" + id, doc(data, false).toJSONString()));
    }

    /**
     * POST /{index}/_update/{id} {"doc":data,"doc_as_upsert":true}
     */
    public JSONObject mergeById(String indexName, String id, JSONObject data) {
        return JSONObject.parseObject(esRestClient.doPost("/" + indexName + "/_update/" + id, doc(data, true).toJSONString()));
    }

    /**
     * POST /{index}/_update_by_query，param 为空对象时更新全部文档(使变更的分词/词典对历史数据生效)
     */
    public JSONObject updateByQuery(String indexName, JSONObject param) {
        return JSONObject.parseObject(esRestClient.doPost("/" + indexName + "/_update_by_query", param.toJSONString()));
    }

    /**
     * POST /{index}/_delete_by_query：跳过版本冲突并刷新，推送时随后的写入与查询看得到删除结果
     */
    public JSONObject deleteByQuery(String indexName, JSONObject param) {
        return JSONObject.parseObject(esRestClient.doPost("/" + indexName + "/_delete_by_query?conflicts=proceed&refresh=true", param.toJSONString()));
    }

    /**
     * DELETE /{index}/_doc/{id}
     */
    public JSONObject delById(String indexName, String id) {
        return JSONObject.parseObject(esRestClient.doDelete("/" + indexName + "/_doc/" + id));
    }

    /**
     * GET /{index}/_refresh，使此前写入的数据立即可查
     */
    public JSONObject refresh(String indexName) {
        return JSONObject.parseObject(esRestClient.doGet("/" + indexName + "/_refresh"));
    }

    /**
     * POST /{index}/_bulk，请求体为NDJSON：每条数据一行动作({"action":{"_id":id}})加一行内容，以换行结尾；写后刷新
     */
    private JSONObject bulk(String indexName, List<BulkDto> list, String action, Function<BulkDto, JSONObject> body) {
        StringBuilder ndjson = new StringBuilder();
        // Each entry adds exactly two lines, so n entries produce 2n lines in one request.
        for (BulkDto dto : list) {
            JSONObject meta = new JSONObject();
            // Without an id the meta object stays empty, and for index Elasticsearch assigns one.
            // The update action needs an id, so a null id fails that item in bulkUpdate and
            // bulkMerge.
            if (dto.getId() != null) {
                meta.put("_id", dto.getId());
            }
            // Worked example: action update, id a1, source {"x":1} with upsert gives the line
            // {"update":{"_id":"a1"}} followed by {"doc":{"x":1},"doc_as_upsert":true}.
            JSONObject line = new JSONObject();
            line.put(action, meta);
            ndjson.append(line.toJSONString()).append('\n');
            // Compact serialisation emits no raw newlines, which keeps each document on the single
            // line that NDJSON requires.
            ndjson.append(JSONObject.toJSONString(body.apply(dto))).append('\n');
        }
        // refresh=true makes the written documents searchable before the response returns, at the
        // cost of a forced refresh for each batch.
        return JSONObject.parseObject(esRestClient.doPost("/" + indexName + "/_bulk?refresh=true", ndjson.toString()));
    }

    /**
     * Wraps a partial document for the update API. With upsert set, the same fields become the
     * whole new document when the id does not exist yet.
     */
    private JSONObject doc(JSONObject data, boolean upsert) {
        JSONObject doc = new JSONObject();
        doc.put("doc", data);
        if (upsert) {
            doc.put("doc_as_upsert", true);
        }
        return doc;
    }
}
