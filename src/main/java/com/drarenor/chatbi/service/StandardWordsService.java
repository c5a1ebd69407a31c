/*
 * Finds standard terms and synonyms that match a user question, either for one tenant or for a set
 * of applications and a version. Each search sends the question to several Retrieve retrievers in
 * parallel, merges their JSON responses with mergeJsonObjects, then flattens the nested hits into
 * one result per matched entry. Each result holds the entity type, owner fields, standard name,
 * synonyms and the match and highlight word lists MatchFinder computes against the question. Both
 * searches return null when the merged response has no hits.
 */
package com.drarenor.chatbi.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.util.MatchFinder;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
public class StandardWordsService {

    public JSONArray synonymSearch4Tenant(String question, String tenantId) {

        List<String> tenantIds = new ArrayList<>();
        tenantIds.add(tenantId);
        JSONObject param = new JSONObject();
        // The retrievers receive the tenant as a one-element tenant_ids list.
        param.put("tenant_ids", tenantIds);

        // A pool sized to the three retrievers; running the parallel stream inside this submitted
        // task keeps its work in this pool instead of the common pool.
        ForkJoinPool pool = new ForkJoinPool(3);
        ForkJoinTask<JSONObject> task = pool.submit(() ->
                Arrays.asList(
                        Retrieve.WORDS,
                        Retrieve.WORDS_FOR_LONG,
                        Retrieve.WORDS_FOR_LOOOONG
                ).parallelStream().map(retrieve -> {
                    return retrieve.retrieveQuestion(question, param);
                }).reduce((resp1, resp) -> {
                    JSONObject mergeResponse = mergeJsonObjects(resp1, resp);
                   return mergeResponse;
                }).get()
        );
        JSONObject matchWResult;
        try {
            matchWResult = task.join();
        } finally {
            // Shut down in finally so the pool's threads end even when a retriever throws and join
            // rethrows.
            pool.shutdown();
        }
        // 提取出 hits.hits 的 source 数据
        if (Objects.nonNull(matchWResult) && !Objects.isNull(matchWResult.getJSONObject("hits")) && CollectionUtils.isNotEmpty(matchWResult.getJSONObject("hits").getJSONArray("hits"))) {
            // Expects an Elasticsearch-style response: each outer hit holds its entity type in
            // fields.entity_type[0] and its matched entries under
            // inner_hits.entity_collection.hits.hits.
            JSONArray hits = matchWResult.getJSONObject("hits").getJSONArray("hits");
            JSONArray results = new JSONArray();

            for (Object hitObj : hits) {
                JSONObject hit = (JSONObject) hitObj;
                JSONArray inner_hits = hit.getJSONObject("inner_hits").getJSONObject("entity_collection").getJSONObject("hits").getJSONArray("hits");
                String type = hit.getJSONObject("fields").getJSONArray("entity_type").get(0).toString();

                // An outer hit without inner hits adds nothing, so an empty array can be returned
                // as well as null.
                if (CollectionUtils.isNotEmpty(inner_hits)) {
                    for (Object o1 : inner_hits) {
                        JSONObject source = ((JSONObject) o1).getJSONObject("_source");
                        JSONObject res = new JSONObject();

                        res.put("entity_type", type);
                        res.put("tenant_id", source.get("tenant_id"));
                        res.put("synonyms", source.get("synonyms"));
                        res.put("standard_name", source.get("standard_name"));

                        // getOrDefault supplies an empty list only when the synonyms key is
                        // absent; element 0 of the result becomes match_words and element 1
                        // highlight_words.
                        List<String>[] matchesWithOverlap = MatchFinder.findMatchesWithOverlap(question, source.getString("standard_name"), (List<String>) source.getOrDefault("synonyms", new ArrayList<>()));

                        res.put("match_words", matchesWithOverlap[0]);
                        res.put("highlight_words",matchesWithOverlap[1]);

                        results.add(res);
                    }
                }
            }

            return results;
        }

        return null;
    }

    public JSONArray synonymSearch4App(String question, JSONArray applicationArray, String version) {

        JSONObject applicationCodes = new JSONObject();
        applicationCodes.put("applicationCodes", applicationArray);
        applicationCodes.put("version", version);

        // Two retrievers, hence a two-thread pool; their request carries the application code
        // array and the version.
        ForkJoinPool appPool = new ForkJoinPool(2);
        ForkJoinTask<JSONObject> appTask = appPool.submit(() ->
                Arrays.asList(
                        Retrieve.APP_WORDS,
                        Retrieve.APP_WORDS_FOR_LONG
                ).parallelStream().map(retrieve -> {
                    return retrieve.retrieveQuestion(question, applicationCodes);
                }).reduce((resp1, resp) -> {
                    return mergeJsonObjects(resp1, resp);
                }).get()
        );
        JSONObject appMatchWResult;
        try {
            appMatchWResult = appTask.join();
        } finally {
            appPool.shutdown();
        }

        if (Objects.nonNull(appMatchWResult) && !Objects.isNull(appMatchWResult.getJSONObject("hits")) && CollectionUtils.isNotEmpty(appMatchWResult.getJSONObject("hits").getJSONArray("hits"))) {
            JSONArray hits = appMatchWResult.getJSONObject("hits").getJSONArray("hits");
            JSONArray results = new JSONArray();

            for (Object hitObj : hits) {
                JSONObject hit = (JSONObject) hitObj;
                JSONArray inner_hits = hit.getJSONObject("inner_hits").getJSONObject("entity_collection").getJSONObject("hits").getJSONArray("hits");
                String type = hit.getJSONObject("fields").getJSONArray("entity_type").get(0).toString();

                if (CollectionUtils.isNotEmpty(inner_hits)) {
                    for (Object o2 : inner_hits) {
                        JSONObject source = ((JSONObject) o2).getJSONObject("_source");
                        JSONObject res = new JSONObject();

                        res.put("entity_type", type);
                        // The document's application_code is returned under the key assistant_id.
                        res.put("assistant_id", source.get("application_code"));
                        res.put("version", source.get("version"));
                        res.put("synonyms", source.get("synonyms"));
                        res.put("standard_name", source.get("standard_name"));

                        List<String>[] matchesWithOverlap = MatchFinder.findMatchesWithOverlap(question, source.getString("standard_name"), (List<String>) source.getOrDefault("synonyms", new ArrayList<>()));

                        res.put("match_words", matchesWithOverlap[0]);
                        res.put("highlight_words", matchesWithOverlap[1]);

                        results.add(res);
                    }
                }
            }
            return results;
        }
        return null;
    }

    /**
     * Deep-merges the second object into a new JSONObject built from the first: objects on both
     * sides merge recursively, arrays on both sides are concatenated, and any other value from the
     * second replaces the first. For example {hits:{total:2,hits:[a,b]}} with
     * {hits:{total:1,hits:[c]}} gives {hits:{total:1,hits:[a,b,c]}}.
     */
    public static JSONObject mergeJsonObjects(JSONObject jsonObject1, JSONObject jsonObject2) {
        JSONObject mergedJson = new JSONObject(jsonObject1);
        Set<String> keys = jsonObject2.keySet();

        for (String key : keys) {
            Object value1 = mergedJson.get(key);
            Object value2 = jsonObject2.get(key);

            if (value1 instanceof JSONObject && value2 instanceof JSONObject) {
                // 如果两个值都是Json对象，则合并它们
                mergedJson.put(key, mergeJsonObjects((JSONObject) value1, (JSONObject) value2));
            } else if (value1 instanceof JSONArray && value2 instanceof JSONArray) {
                // 如果两个值都是JsonArray，则将它们合并
                JSONArray array1 = (JSONArray) value1;
                // Elements of the second array are appended to the first side's array object
                // itself, and that same array is then stored under the key.
                JSONArray array2 = (JSONArray) value2;
                for (int i = 0; i < array2.size(); i++) {
                    array1.add(array2.get(i));
                }
                mergedJson.put(key, array1);
            } else {
                // 否则，替换原来的值
                mergedJson.put(key, value2);
            }
        }
        return mergedJson;
    }
}
