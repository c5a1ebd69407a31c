/*
 * Searches synonym hits for the question directly through several Retrieve sources and reshapes
 * the search responses into context entries; SearchStandardWords4MetricExecutor delegates here
 * when synonym.old.switch is on. doProcess runs three tenant-scoped retrievals and two app-scoped
 * retrievals as ForkJoinPool tasks and merges each set's responses with mergeJsonObjects. The
 * combined hits.hits entries are grouped by their first entity_type, flattened to the _source of
 * their inner hits and narrowed to the current tenant when tenant and universal entries mix. Each
 * group then goes to its WordType constant, whose JSONObject is kept in the Output.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SearchStandardWords4MetricRollBackExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(SearchStandardWords4MetricRollBackExecutor.class);
    /**
     * Two-argument format patterns joining a subject and a value with 是; the special form wraps
     * the first argument in 「」 brackets.
     */
    public static final String FILTER_APPEND_EX = "%s是%s";
    public static final String FILTER_APPEND_EX_SPECIAL = "「%s」是%s";

    @Override
    public Output doProcess(JSONObject context) {
        Output output = Output.through();
        final String question = context.getObject("question", Question.class).getMessage().replace("explain:", "");
        List<String> tenantIds = new ArrayList<>();
        tenantIds.add(context.getString("tenantId"));
        JSONObject param = new JSONObject();
        // Tenant searches receive the current tenant id as a one-element tenant_ids list.
        param.put("tenant_ids", tenantIds);
        ForkJoinPool pool = new ForkJoinPool(3);
        // A parallel stream started from inside a ForkJoinPool task runs on that pool's threads.
        // reduce over three responses always has a value, so get() has a result to return.
        ForkJoinTask<JSONObject> task = pool.submit(() -> Arrays.asList(Retrieve.WORDS, Retrieve.WORDS_FOR_LONG, Retrieve.WORDS_FOR_LOOOONG).parallelStream()
                .map(retrieve -> retrieve.retrieveQuestion(question, param))
                .reduce((resp1, resp) ->
                        mergeJsonObjects(resp1, resp)
                ).get());
        JSONObject applicationCodes = new JSONObject();
        // App searches are scoped by the applicationCodes and version copied from the context.
        applicationCodes.put("applicationCodes", context.get("applicationCodes"));
        applicationCodes.put("version", context.get("version"));
        ForkJoinPool appPool = new ForkJoinPool(2);
        ForkJoinTask<JSONObject> appTask = pool.submit(() -> Arrays.asList(Retrieve.APP_WORDS, Retrieve.APP_WORDS_FOR_LONG).parallelStream()
                .map(retrieve -> retrieve.retrieveQuestion(question, applicationCodes))
                .reduce((resp1, resp) ->
                        mergeJsonObjects(resp1, resp)
                ).get());
        JSONObject matchWResult;
        JSONObject appMatchWResult;
        // Both tasks are joined before shutdown, and finally shuts the pools down even when a
        // retrieval throws.
        try {
            matchWResult = task.join();
            appMatchWResult =  appTask.join();
        } finally {
            pool.shutdown();
            appPool.shutdown();
        }
        // With no hits on either side, the Output is returned with nothing kept.
        if (volidateKey(matchWResult, appMatchWResult)) {
            return output;
        }
        JSONArray allMatchResult = getAllMatchResult(matchWResult, appMatchWResult);
        final Map<WordType, List<JSONObject>> groupBy = allMatchResult.stream()
                .map(JSONObject.class::cast)
                .collect(Collectors.groupingBy(hit -> WordType.of(Optional.ofNullable(hit.getJSONObject("fields"))
                        .map(e -> e.getJSONArray("entity_type").get(0).toString()).orElse("entity"))));
        groupBy.entrySet().stream().map(entry -> {
                    List<JSONObject> objects = new ArrayList<>();
                    for (JSONObject e : entry.getValue()) {
                        // Each outer hit carries its matched entries under
                        // inner_hits.entity_collection.hits.hits; only their _source objects are
                        // kept, stamped with the outer entity_type and with their own _score as
                        // score.
                        JSONArray jsonArray = e.getJSONObject("inner_hits").getJSONObject("entity_collection").getJSONObject("hits").getJSONArray("hits");
                        String type = Optional.ofNullable(e.getJSONObject("fields"))
                                .map(f -> f.getJSONArray("entity_type").get(0).toString()).orElse("entity");
                        if (CollectionUtils.isNotEmpty(jsonArray)) {
                            for (Object innerHit : jsonArray) {
                                JSONObject source = ((JSONObject)innerHit).getJSONObject("_source");
                                source.put("entity_type", type);
                                source.put("score", ((JSONObject)innerHit).getBigDecimal("_score"));
                                objects.add(source);
                            }
                        }
                    }
                    // Sources without tenant_id are grouped as "universal". Example: sources from
                    // "t1" plus universal ones form two groups, so only the current tenant's list
                    // is kept; if all are universal, or all come from one tenant, the list is kept
                    // whole.
                    Map<String, List<JSONObject>> map = objects.stream()
                            .collect(Collectors.groupingBy(j -> Objects.isNull(j.get("tenant_id")) ? "universal" : j.getString("tenant_id")));
                    if (map.size() > 1) {
                        objects = map.get(context.get("tenantId").toString());
                    }
                    return entry.getKey().pickKeepData(question, objects, context);
                })
                 .forEach(output::keep);
        return output;
    }

    /**
     * 合并匹配结果
     * @param matchWResult
     * @param appMatchWResult
     * @return
     */
    private JSONArray getAllMatchResult(JSONObject matchWResult, JSONObject appMatchWResult) {
        JSONArray allMatchWResult = new JSONArray();
        // App hits are added before tenant hits; a response without hits, or with an empty
        // hits.hits array, adds nothing.
        if (!Objects.isNull(appMatchWResult.getJSONObject("hits")) && CollectionUtils.isNotEmpty(appMatchWResult.getJSONObject("hits").getJSONArray("hits"))) {
            allMatchWResult.addAll(appMatchWResult.getJSONObject("hits").getJSONArray("hits"));
        }
        if (!Objects.isNull(matchWResult.getJSONObject("hits")) && CollectionUtils.isNotEmpty(matchWResult.getJSONObject("hits").getJSONArray("hits"))) {
            allMatchWResult.addAll(matchWResult.getJSONObject("hits").getJSONArray("hits"));
        }
        return allMatchWResult;
    }

    //校验是否能走下一步
    private boolean volidateKey(JSONObject matchWResult, JSONObject appMatchWResult) {
        // Returns false as soon as either response has a non-empty hits.hits array, so true means
        // nothing matched.
        if ((matchWResult.containsKey("hits") && !CollectionUtils.isEmpty(matchWResult.getJSONObject("hits").getJSONArray("hits")))
                || (appMatchWResult.containsKey("hits") && !CollectionUtils.isEmpty(appMatchWResult.getJSONObject("hits").getJSONArray("hits")))) {
            return false;
        }
        return true;
    }

    /**
     * Objects on both sides merge recursively, arrays on both sides are concatenated by appending
     * the second into the first array, and any other value from the second replaces the first. For
     * {"hits":{"total":1,"hits":[a]}} and {"hits":{"total":2,"hits":[b]}} the result is
     * {"hits":{"total":2,"hits":[a,b]}}.
     */
    public static JSONObject mergeJsonObjects(JSONObject jsonObject1, JSONObject jsonObject2) {
        JSONObject mergedJson = new JSONObject(jsonObject1);
        Set<String> keys = jsonObject2.keySet();

        for (String key : keys) {
            Object value1 = mergedJson.get(key);
            Object value2 = jsonObject2.get(key);

            if (value1 instanceof JSONObject && value2 instanceof JSONObject) {
                // 递归合并嵌套的JSONObject
                mergedJson.put(key, mergeJsonObjects((JSONObject) value1, (JSONObject) value2));
            } else if (value1 instanceof JSONArray && value2 instanceof JSONArray) {
                // 合并JSONArray
                JSONArray array1 = (JSONArray) value1;
                JSONArray array2 = (JSONArray) value2;
                for (int i = 0; i < array2.size(); i++) {
                    array1.add(array2.get(i));
                }
                mergedJson.put(key, array1);
            }else{
                // 其他情况直接覆盖
                mergedJson.put(key, value2);
            }
        }

        return mergedJson;
    }

    enum WordType {

        ENTITY("entity") {
            @Override
            public JSONObject pickKeepData(String question, List<JSONObject> standardWords, JSONObject context) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("originalStandardWords", standardWords);
                return jsonObject;
            }
        },
        METRIC("目标") {
            @Override
            public JSONObject pickKeepData(String question, List<JSONObject> standardWords, JSONObject context) {
                final List<JSONObject> finalStandardWords = standardWords;
                JSONObject jsonObject = new JSONObject();
                // metric_standard_name is every standard name joined by single spaces, duplicates
                // included.
                jsonObject.put("metric_standard_name", finalStandardWords.stream().map(source -> source.getString("standard_name")).collect(Collectors.joining(" ")));
                // Entries sharing a standard_name collapse into the first one, whose synonyms
                // become the distinct union of both; [x,y] and [y,z] give [x,y,z].
                jsonObject.put("metricsAndSynonyms", finalStandardWords.stream().collect(Collectors.toMap(
                        json -> json.getString("standard_name"),
                        json -> json,
                        (existing, replacement) -> {
                            JSONArray jsonArray = CollectionUtils.isEmpty(existing.getJSONArray("synonyms")) ? new JSONArray() : existing.getJSONArray("synonyms");
                            if (CollectionUtils.isNotEmpty(replacement.getJSONArray("synonyms"))) {
                                jsonArray.addAll(replacement.getJSONArray("synonyms"));
                            }
                            existing.put("synonyms", jsonArray.stream().distinct().collect(Collectors.toList()));
                            return existing;
                        })));
                return jsonObject;
            }
        },
        DIMENSION("维度") {
            @Override
            public JSONObject pickKeepData(String question, List<JSONObject> list, JSONObject context) {
                JSONObject jsonObject = new JSONObject();
                final String collect = list.stream().map(source -> source.getString("standard_name"))
                        .collect(Collectors.joining("\",\""));
                jsonObject.put("originalDimensionWords", list);
                // Standard names become a quoted comma-joined list such as "A","B"; empty input
                // gives an empty string. No dimension_standard_synonyms_words key is written here.
                jsonObject.put("dimension_words", StringUtils.isNotEmpty(collect) ? "\"" + collect + "\"" : collect);
                return jsonObject;
            }
        };
        private final String name;

        /**
         * "目标" maps to METRIC and "维度" to DIMENSION; "entity" and any unknown value map to ENTITY.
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
         * Fallback body; each constant above overrides it.
         */
        public JSONObject pickKeepData(String question, List<JSONObject> list, JSONObject context) {
            throw new UnsupportedOperationException();
        }

        WordType(final String name) {
            this.name = name;
        }
    }
}
