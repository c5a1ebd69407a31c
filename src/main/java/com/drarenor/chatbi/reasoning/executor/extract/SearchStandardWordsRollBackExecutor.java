/*
 * Finds standard words for the user's question by running retrievals directly; this is the path
 * taken when synonym.old.switch is on. Two tasks run on separate thread pools: one merges three
 * tenant-scoped Retrieve variants and the other merges two application-scoped ones, each combined
 * with mergeJsonObjects. doProcess waits for both and treats a failed task as an empty response.
 * It then flattens the nested hits into source records tagged with entity_type and score, and
 * groups, tenant-filters and shapes them through WordType in the same way as the service-based
 * executor. It writes no LogCheckDto records, and when nothing is found it returns the
 * pass-through output with nothing kept.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.ttl.TtlCallable;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.config.ThreadPoolManager;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SearchStandardWordsRollBackExecutor implements Executor {

    /**
     * Two-placeholder templates with the same text as those in SearchStandardWordsExecutor.
     */
    public static final String FILTER_APPEND_EX = "%s是%s";
    public static final String FILTER_APPEND_EX_SPECIAL = "「%s」是%s";

    @Override
    public Output doProcess(JSONObject context) {
        Output output = Output.through();
        // Every explain: prefix is stripped before retrieval, as in the service path.
        String question = context.getObject("question", Question.class).getMessage().replace("explain:","");

        // Tenant retrieval is filtered by a tenant_ids list holding only the current tenant.
        List<String> tenantIds = new ArrayList<>();
        tenantIds.add(context.getString("tenantId"));
        JSONObject param = new JSONObject();
        param.put("tenant_ids",tenantIds);
        // TtlCallable carries the caller's TransmittableThreadLocal values into the pool thread.
        // Inside, the three retrievals run on a parallel stream and their responses are folded
        // pairwise; the stream has three elements, so the reduce result always holds a value.
        Future<JSONObject> task = (Future<JSONObject>)ThreadPoolManager.getStandardWordsPool()
                .submit(TtlCallable.get(() -> Stream.of(Retrieve.WORDS, Retrieve.WORDS_FOR_LONG,
                                        Retrieve.WORDS_FOR_LOOOONG)
                        .parallel().map(retrieve -> retrieve.retrieveQuestion(question, param))
                        .reduce((resp1, resp) -> mergeJsonObjects(resp1, resp)).get()));
        // The application retrievals get the request's applicationCodes and version instead of a
        // tenant filter.
        JSONObject applicationCodes = new JSONObject();
        applicationCodes.put("applicationCodes", context.get("applicationCodes"));
        applicationCodes.put("version", context.get("version"));
        Future<JSONObject> appTask = (Future<JSONObject>)ThreadPoolManager.getAppStandardWordsPool()
                .submit(TtlCallable.get(() -> Stream.of(Retrieve.APP_WORDS, Retrieve.APP_WORDS_FOR_LONG)
                        .parallel().map(retrieve -> retrieve.retrieveQuestion(question, applicationCodes))
                        .reduce((resp1, resp) -> mergeJsonObjects(resp1, resp)).get()));
        // These defaults stay empty objects if a task throws, so a failure on one side still lets
        // the other side's hits through.
        JSONObject matchWResult = new JSONObject();
        try {
            // get blocks until the task finishes; both tasks were submitted before either wait, so
            // they run at the same time.
            matchWResult = task.get();
        } catch (Exception e) {
            log.error("搜索租户同义词失败：{}", e);
        }
        JSONObject appMatchWResult = new JSONObject();
        try {
            appMatchWResult = appTask.get();
        } catch (Exception e) {
            log.error("搜索app同义词失败:{}", e);
        }
        // Continues only if at least one response has a non-empty hits.hits array; otherwise the
        // untouched pass-through output is returned.
        if ((matchWResult.containsKey("hits") && !CollectionUtils.isEmpty(matchWResult.getJSONObject("hits").getJSONArray("hits"))) ||
                (appMatchWResult.containsKey("hits") && !CollectionUtils.isEmpty(appMatchWResult.getJSONObject("hits").getJSONArray("hits")))) {
            // Application hits are added before tenant hits, which is the reverse of the
            // service-based executor.
            JSONArray allMatchWResult = new JSONArray();
            if (!Objects.isNull(appMatchWResult.getJSONObject("hits"))&&CollectionUtils.isNotEmpty(appMatchWResult.getJSONObject("hits").getJSONArray("hits"))) {
                allMatchWResult.addAll(appMatchWResult.getJSONObject("hits").getJSONArray("hits"));
            }
            if (!Objects.isNull(matchWResult.getJSONObject("hits"))&&CollectionUtils.isNotEmpty(matchWResult.getJSONObject("hits").getJSONArray("hits"))) {
                allMatchWResult.addAll(matchWResult.getJSONObject("hits").getJSONArray("hits"));
            }
            // Buckets hits by the first element of fields.entity_type; a hit without fields counts
            // as entity, and unknown values fall back to ENTITY through WordType.of.
            new ArrayList<>(allMatchWResult.stream().map(JSONObject.class::cast)
                    .collect(Collectors.groupingBy(hit -> WordType.of(Optional.ofNullable(hit.getJSONObject("fields"))
                            .map(e -> e.getJSONArray("entity_type").get(0).toString()).orElse("entity")))).entrySet())
                    .stream()
                    .map(entry -> {
                        List<JSONObject> objects = new ArrayList<>();
                        for (JSONObject e : entry.getValue()) {
                            // Each outer hit carries its matching words as inner hits under
                            // entity_collection; their _source records are what the WordType
                            // builders receive.
                            JSONArray jsonArray = e.getJSONObject("inner_hits").getJSONObject("entity_collection").getJSONObject("hits").getJSONArray("hits");
                            String type = Optional.ofNullable(e.getJSONObject("fields"))
                                    .map(f -> f.getJSONArray("entity_type").get(0).toString()).orElse("entity");
                            if (CollectionUtils.isNotEmpty(jsonArray)) {
                                for (Object o : jsonArray) {
                                    JSONObject source = ((JSONObject) o).getJSONObject("_source");
                                    // entity_type and score are copied onto each source so
                                    // builders can read them from the record itself, e.g. an inner
                                    // hit with _score 3.2 yields a source with score 3.2.
                                    source.put("entity_type", type);
                                    source.put("score", ((JSONObject) o).getBigDecimal("_score"));
                                    objects.add(source);
                                }
                            }
                        }
                        // Sources without tenant_id are keyed universal; when a bucket holds more
                        // than one key, only the current tenant's records are kept.
                        Map<String, List<JSONObject>> map = objects.stream().collect(Collectors.groupingBy(
                                j -> Objects.isNull(j.get("tenant_id")) ? "universal" : j.getString("tenant_id")));
                        if (map.size() > 1) {
                            objects = map.get(context.get("tenantId").toString());
                        }
                        return entry.getKey().pickKeepData(question, objects, context);
                    }).forEach(output::keep);
            return output;
        }
        return output;
    }

    /**
     * Deep-merges two retrieval responses. Nested objects merge recursively, arrays under the same
     * key are concatenated, and any other value from the second object wins, even when the types
     * differ. Keys found only in the first are kept. Example: {hits:{hits:[a]},took:1} and
     * {hits:{hits:[b]},took:2} give {hits:{hits:[a,b]},took:2}.
     */
    public static JSONObject mergeJsonObjects(JSONObject jsonObject1, JSONObject jsonObject2) {
        JSONObject mergedJson = new JSONObject(jsonObject1);

        Set<String> keys = jsonObject2.keySet();
        for (String key : keys) {
            Object value1 = mergedJson.get(key);
            Object value2 = jsonObject2.get(key);
            // 如果两个值都是对象，递归合并
            if (value1 instanceof JSONObject && value2 instanceof JSONObject) {
                mergedJson.put(key, mergeJsonObjects((JSONObject) value1, (JSONObject) value2));
            } else if (value1 instanceof JSONArray && value2 instanceof JSONArray) {
                // 如果两个值是数组，合并数组
                JSONArray array1 = (JSONArray) value1;
                JSONArray array2 = (JSONArray) value2;
                // The array taken from the first object is extended in place with the second
                // array's items.
                for (int i = 0; i < array2.size(); i++) {
                    array1.add(array2.get(i));
                }
                mergedJson.put(key, array1);
            } else {
                // 直接用第二个JSON对象的值覆盖
                mergedJson.put(key, value2);
            }
        }
        return mergedJson;
    }


    /**
     * Kept separate from the enum with the same content in SearchStandardWordsExecutor, so a
     * change to one does not reach the other.
     */
    enum WordType {

        ENTITY("entity") {
            @Override
            public JSONObject pickKeepData(String question, List<JSONObject> standardWords, JSONObject context) {
                JSONObject jsonObject =new JSONObject();
                // Entity records go out as given under originalStandardWords, including the added
                // entity_type and score.
                jsonObject.put("originalStandardWords", standardWords);
                return jsonObject;
            }
        },
        TARGET("目标") {
            @Override
            public JSONObject pickKeepData(String question, List<JSONObject> standardWords, JSONObject context) {
                List<JSONObject> finalStandardWords = standardWords;
                JSONObject jsonObject = new JSONObject();
                // Standard names are joined with spaces and duplicates are kept.
                jsonObject.put("target_standard_name",finalStandardWords.stream().map(
                                source -> (source.getString("standard_name")))
                        .collect(Collectors.joining(" ")));
                jsonObject.put("targetsAndSynonyms",finalStandardWords.stream().collect(
                        Collectors.toMap(json -> (json.getString("standard_name")), // key是 standard_name
                        json -> json, // value 是原来的值
                        (existing, replacement) -> { // 当 key 冲突时合并两个 JSONObject
                            // Records with the same standard_name collapse into the first one,
                            // whose synonyms become the union of both without repeats, e.g. [x]
                            // and [x,y] give [x,y].
                            JSONArray jsonArray = CollectionUtils.isEmpty(existing.getJSONArray("synonyms")) ?
                                    new JSONArray() : existing.getJSONArray("synonyms");
                            if (CollectionUtils.isNotEmpty(replacement.getJSONArray("synonyms"))) {
                                jsonArray.addAll(replacement.getJSONArray("synonyms"));
                            }
                            existing.put("synonyms",jsonArray.stream().distinct().collect(Collectors.toList()));
                            return existing;
                        })));
                return jsonObject;
            }
        },
        DIMENSION("维度") {
            @Override
            public JSONObject pickKeepData(String question, List<JSONObject> list, JSONObject context) {
                JSONObject jsonObject = new JSONObject();
                // dimension_words quotes each name and separates them with commas, e.g. region and
                // city give "region","city"; an empty list gives an empty string.
                String collect = list.stream().map(
                                source -> (source.getString("standard_name")))
                        .collect(Collectors.joining("\",\""));
                jsonObject.put("originalDimensionWords",list);
                jsonObject.put("dimension_words", StringUtils.isNotEmpty(collect) ?
                        "\"" + collect + "\"": collect);
                return jsonObject;
            }
        };

        private final String name;

        /**
         * Exact match on name; unmatched values map to ENTITY.
         */
        public static WordType of(String name) {
            for (WordType type : values()) {
                if (type.name.equals(name)) {
                    return type;
                }
            }
            return ENTITY;
        }

        /**
         * Fallback body that throws; every constant here overrides it.
         */
        public JSONObject pickKeepData(String question, List<JSONObject> list, JSONObject context) {
            throw new UnsupportedOperationException();
        }

        WordType(final String name) {
            this.name = name;
        }
    }


}
