/*
 * Builds the final answer of the reasoning pipeline from the shared JSON context and publishes it
 * under OUTPUT_KEY. doProcess first returns early on a "requiredField" or "usageExcept" entry.
 * Otherwise it picks GRAPH when "have_scene_flag" is true and OTHER otherwise, then runs the
 * builder registered for that intent in the constructor. The GRAPH builder, ofKmModel, turns the
 * Filter, SortAndLimit and Having parts of the context into an ordered list of step objects, each
 * with name, technique and condition. On the way it rewrites and prunes filter items against the
 * schemas, synonyms and group-by dimensions. addToListWhenConditionNotBlank decides which steps
 * reach the list.
 */
package com.drarenor.chatbi.reasoning.executor.output;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.vos.ChatResultVo;
import com.drarenor.chatbi.common.enums.ChatResultCode;
import com.drarenor.chatbi.common.enums.IntentType;
import com.drarenor.chatbi.common.enums.KnowledgeDatabase;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.PipelineFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import groovy.lang.Tuple3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 最终结果输出
 *
 */
public class OutputDataExecutor implements Executor {
    public static final String OUTPUT_KEY = "finalResult";
    /**
     * Allowed values for a sort statistic's "type". List.contains compares with equals, so "DESC"
     * or "Asc" is dropped, not matched.
     */
    public static final List<String> RIGHT_SORT_WORDS = Arrays.asList("desc", "asc");
    /**
     * Keys that a limit statistic must carry, all three together, to survive the filter in
     * ofKmModel.
     */
    public static final List<String> LIMIT_REQUIRE_FIELDS = Arrays.asList("startPos", "endPos", "direction");
    public static final List<String> REMOVE_OP_FIELDS = Arrays.asList("ITEMNAME", "CUSTOMERNAME", "EMPLOYEENAME", "ADMINUNITNAME");
    private static final Logger log = LoggerFactory.getLogger(OutputDataExecutor.class);
    /**
     * Intent-to-builder table, written once in the constructor and read in doProcess.
     */
    private final EnumMap<IntentType, Function<JSONObject, Output>> intentMap = new EnumMap<>(IntentType.class);

    public OutputDataExecutor() {
        // GRAPH and PANEL share one builder: the reply is the step list from ofKmModel, with the
        // KNOWLEDGE_GRAPH code.
        intentMap.put(IntentType.GRAPH, context -> finishWithResultVo(context, this::ofKmModel, ChatResultCode.KNOWLEDGE_GRAPH));
        intentMap.put(IntentType.PANEL, context -> finishWithResultVo(context, this::ofKmModel, ChatResultCode.KNOWLEDGE_GRAPH));
        // The reply here is the flat query description assembled by ofModelCenter.
        intentMap.put(IntentType.MODEL_CENTER, context -> finishWithResultVo(context, this::ofModelCenter, ChatResultCode.MODEL_CENTER));
        // The string form of createResult is used, so a missing "reply" key yields an empty string
        // rather than null.
        intentMap.put(IntentType.OTHER, context -> Output.finish(OUTPUT_KEY,
                ChatResultVo.createResult(context, context.containsKey("reply") ? context.getString("reply") : "", ChatResultCode.OTHER_QUESTION)));
        intentMap.put(IntentType.NOT_AVAILABLE, context -> finishWithResultVo(context, msg -> msg.get("reply"), ChatResultCode.OTHER_QUESTION));
        intentMap.put(IntentType.UN_SPECIFIED, context -> finishWithResultVo(context, msg -> msg.get("reply"), ChatResultCode.OTHER_QUESTION));
        intentMap.put(IntentType.DATA_SOURCE_NOT_MATCH, context -> finishWithResultVo(context, msg -> msg.get("reply"), ChatResultCode.DATA_SOURCE_NOT_MATCH));
        // The reply is the enum's fixed description; nothing is read from the context.
        intentMap.put(IntentType.FILTER_IN_NOT_SUPPORT, context ->finishWithResultVo(context, msg -> IntentType.FILTER_IN_NOT_SUPPORT.getDesc(), ChatResultCode.OTHER_QUESTION));
        intentMap.put(IntentType.ERROR, context -> finishWithResultVo(context, msg -> msg.get("error"), ChatResultCode.SYSTEM_ERROR));


    }

    @Override
    public Output doProcess(JSONObject context) {

        // 如果输出必要字段不存在
        if (context.containsKey("requiredField")) {
            return Output.finish(OUTPUT_KEY, ChatResultVo.createResult(context,
                    msg -> context.get("requiredField"),
                    ChatResultCode.MODEL_CENTER_FAIL));
        }
        if (context.containsKey("usageExcept")) {
            return Output.finish(OUTPUT_KEY, ChatResultVo.createResult(context,
                    msg -> context.get("usageExcept"),
                    ChatResultCode.USAGE_EXCEPT));
        }

        IntentType intentType = IntentType.OTHER;
        // Any context without a true "have_scene_flag" falls to OTHER and so returns only the
        // "reply" text.
        if (context.containsKey("have_scene_flag") && context.getBoolean("have_scene_flag")) {
            intentType = IntentType.GRAPH;
        }
        // Used only for an intent without an entry: the whole context becomes the reply, with the
        // UNKNOWN code.
        Function<JSONObject, Output> action = intentMap.getOrDefault(intentType,
                data -> finishWithResultVo(data, msg -> msg, ChatResultCode.UNKNOWN));
        return action.apply(context);
    }

    /**
     * Emits steps in a fixed order: filter, limit, sort, having. A step appears only when its
     * context key exists and its condition passes addToListWhenConditionNotBlank. A context with
     * none of those keys yields an empty list.
     */
    private List<JSONObject> ofKmModel(JSONObject context) {
        List<JSONObject> result = new ArrayList<>();
        if (context.containsKey("Filter")) {
            JSONObject filterJsonObject = new JSONObject();
            filterJsonObject.put("name", "filter");
            filterJsonObject.put("technique", "filter");
            // A "Filter" key holding null leaves this step without a condition, and the step is
            // then left out.
            if (!Objects.isNull(context.getJSONObject("Filter"))) {
                filterJsonObject.put("condition", Optional.ofNullable(context.getJSONObject("Filter").get("condition"))
                        .map(item -> {
                            JSONObject conJ = (JSONObject) item;
                            // Once a filter condition exists, "schemasNames" and
                            // "schemas"."Schemas" are read directly, so both must be in the
                            // context.
                            JSONArray schemasNames = context.getJSONArray("schemasNames");
                            JSONArray schemas = context.getJSONObject("schemas").getJSONArray("Schemas");
                            // Without "synonymsMap" an empty map is used, so no item is rewritten.
                            // In each triple, the first element replaces an item's right value and
                            // the second must equal the item's left field.
                            Map<String, Tuple3<String, String, String>> synon2Detail =
                                    context.containsKey("synonymsMap") ?
                                            (Map<String, Tuple3<String, String, String>>) context.get("synonymsMap") :
                                            Collections.<String, Tuple3<String, String, String>>emptyMap();
                            // The "group_by" array of "Dimension", or a fresh empty array when
                            // Dimension or group_by is missing; in that case the pruning below
                            // changes nothing in the context.
                            JSONArray dimensionArr = (JSONArray) Optional.ofNullable(context.getJSONObject("Dimension"))
                                    .map(e -> e.getJSONArray("group_by"))
                                    .orElse(new JSONArray());

                            Optional.ofNullable(conJ.getJSONArray("items"))
                                    .ifPresent(jsonArray -> {
                                        for (Iterator<Object> iterator = jsonArray.iterator(); iterator.hasNext(); ) {
                                            // Reset for each item. It is set once the item is
                                            // removed, so a removed item never prunes group_by.
                                            AtomicBoolean isDone = new AtomicBoolean(false);
                                            JSONObject itemJson = (JSONObject) iterator.next();
                                            //维度过滤
                                            if (schemasNames.contains(itemJson.getString("right"))) {
                                                itemJson.put("type", "column");
                                            }
                                            // Synonym rewrite. With left "CITY", right "BJ" and a
                                            // map entry "BJ" -> ("Beijing", "CITY", ...), the
                                            // second element equals left, so right becomes
                                            // "Beijing". If the second element were "AREA", the
                                            // item would stay unchanged.
                                            if (schemasNames.contains(itemJson.getString("left")) && synon2Detail.keySet().contains(itemJson.getString("right"))) {
                                                String standardName = synon2Detail.get(itemJson.getString("right")).getV1();
                                                String field_name_en = synon2Detail.get(itemJson.getString("right")).getV2();
                                                if (!Objects.isNull(field_name_en) && field_name_en.equals(itemJson.getString("left"))) {
                                                    itemJson.put("right", standardName);
                                                }
                                            }

                                            // Runs after the rewrite, so the standard name is what
                                            // gets compared with a schema title. An item whose
                                            // left equals a schema's name and whose right equals
                                            // that schema's title is dropped from "items". Removal
                                            // goes through the iterator so the surrounding loop
                                            // can keep going.
                                            schemas.stream().forEach(json -> {
                                                JSONObject scheJSON = (JSONObject) json;
                                                if (StringUtils.equals(scheJSON.getString("name"),
                                                        itemJson.getString("left")) &&
                                                        StringUtils.equals(scheJSON.getString("title"),
                                                                itemJson.getString("right"))) {
                                                    iterator.remove();
                                                    isDone.set(true);
                                                }
                                            });

                                            // For an item that was kept and whose op is not "nin",
                                            // the left field name is removed from group_by as an
                                            // object, so only an equal string entry goes.
                                            if (!isDone.get() && CollectionUtils.isNotEmpty(dimensionArr)
                                                    && !"nin".equals(itemJson.getString("op"))) {
                                                dimensionArr.remove(itemJson.getString("left"));
                                            }
                                        }
                                    });
                            return conJ;
                        }).orElse(null));
            }
            // The filter step is skipped when its condition has no "items" or an empty list. For
            // example, every item may have matched a schema above and been removed.
            addToListWhenConditionNotBlank(result, filterJsonObject, con -> con instanceof JSONObject &&
                    CollectionUtils.isEmpty(((JSONObject) con).getJSONArray("items")));
        }





        // One SortAndLimit entry yields two steps, limit before sort, both with technique "group".
        if (context.containsKey("SortAndLimit")) {
            JSONObject limitJsonObject = new JSONObject();
            limitJsonObject.put("name", "limit");
            limitJsonObject.put("technique", "group");
            if (!Objects.isNull(context.getJSONObject("SortAndLimit"))) {
                limitJsonObject.put("condition", Optional.ofNullable(context.getJSONObject("SortAndLimit").get("limit"))
                        .map(j -> {
                            JSONObject conJ = (JSONObject) j;
                            if (!conJ.containsKey("statistics")) {
                                return conJ;
                            }
                            // Keeps only statistics that have startPos, endPos and direction. For
                            // [{startPos:0,endPos:10,direction:"desc"},{startPos:0}], only the
                            // first remains.
                            List<Object> statistics = conJ.getJSONArray("statistics")
                                    .stream()
                                    .filter(item -> ((JSONObject) item).keySet()
                                            .containsAll(LIMIT_REQUIRE_FIELDS))
                                    .collect(Collectors.toList());
                            conJ.put("statistics", statistics);
                            return conJ;
                        })
                        .orElse(new JSONObject()));
            }
            // The limit step is kept only with at least one complete statistic. A condition that
            // was returned unchanged for lacking "statistics" is rejected too, since getJSONArray
            // then gives null.
            addToListWhenConditionNotBlank(result, limitJsonObject, con -> con instanceof JSONObject &&
                    CollectionUtils.isEmpty(((JSONObject) con).getJSONArray("statistics")));

            JSONObject sortJsonObject = new JSONObject();
            sortJsonObject.put("name", "sort");
            sortJsonObject.put("technique", "group");
            if (!Objects.isNull(context.getJSONObject("SortAndLimit"))) {
                sortJsonObject.put("condition", Optional.ofNullable(context.getJSONObject("SortAndLimit").get("sort"))
                        .map(j -> {
                            JSONObject conJ = (JSONObject) j;
                            if (!conJ.containsKey("statistics")) {
                                return conJ;
                            }
                            // Keeps statistics whose "type" is exactly "desc" or "asc". For
                            // [{type:"desc"},{type:"up"}], only the first remains; if none pass,
                            // the sort step is dropped below.
                            List<Object> checkSortCol = conJ.getJSONArray("statistics")
                                    .stream()
                                    .filter(sta -> {
                                        String typeValue = ((JSONObject) sta).getString("type");
                                        return RIGHT_SORT_WORDS.contains(typeValue);
                                    })
                                    .collect(Collectors.toList());
                            conJ.put("statistics", checkSortCol);
                            return conJ;
                        })
                        .orElse(new JSONObject()));
            }
            addToListWhenConditionNotBlank(result, sortJsonObject, con -> con instanceof JSONObject &&
                    CollectionUtils.isEmpty(((JSONObject) con).getJSONArray("statistics")));
        }
        if (context.containsKey("Having")) {
            JSONObject havingJsonObject = new JSONObject();
            havingJsonObject.put("name", "having");
            havingJsonObject.put("technique", "filter");
            // The Having value is copied as is, with no rewriting.
            havingJsonObject.put("condition", context.get("Having"));
            // The predicate always passes, so only the null and emptiness checks by type decide
            // whether having is added.
            addToListWhenConditionNotBlank(result, havingJsonObject, con -> false);
        }
        return result;
    }

    /**
     * Copies fields from four sub-objects whose keys start with the MODEL prefix: Filter, DM,
     * DistinctAndSort and Computed. get is called on each directly, so all four must be present.
     * modelId comes from the pipeline's datasource-id key.
     */
    private JSONObject ofModelCenter(JSONObject context) {
        String prefix = KnowledgeDatabase.MODEL.toString();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("filter", context.getJSONObject(prefix + "Filter").get("filter"));
        jsonObject.put("measures", context.getJSONObject(prefix + "DM").get("measures"));
        jsonObject.put("dimensions", context.getJSONObject(prefix + "DM").get("dimensions"));
        jsonObject.put("dataType", context.getJSONObject(prefix + "DM").get("dataType"));
        jsonObject.put("chartType", context.getJSONObject(prefix + "DM").get("chartType"));
        jsonObject.put("sortFields", context.getJSONObject(prefix + "DistinctAndSort").get("sortFields"));
        jsonObject.put("distinct", context.getJSONObject(prefix + "DistinctAndSort").get("distinct"));
        jsonObject.put("computedFields", context.getJSONObject(prefix + "Computed").get("computedFields"));
        jsonObject.put("modelId", context.get(PipelineFactory.PipelineKey.DATASOURCE_ID.getKey()));
        return jsonObject;
    }

    private Output finishWithResultVo(JSONObject context, Function<JSONObject, ?> replyGetter, ChatResultCode resultCode) {
        return Output.finish(OUTPUT_KEY, ChatResultVo.createResult(context, replyGetter, resultCode));
    }

    /**
     * Adds obj when its condition is non-null, is not rejected by the predicate, and is not blank
     * for its type. A JSONArray or JSONObject must be non-empty and a String must not be blank;
     * any other type, such as a number, is added as is.
     */
    private <T> void addToListWhenConditionNotBlank(List<JSONObject> result, JSONObject obj, Predicate<T> predicate) {
        Object checkObject = obj.get("condition");
        // The cast to T is unchecked. Each caller's predicate tests the type itself with
        // instanceof before casting, and a null condition never reaches the predicate.
        if (!Objects.isNull(checkObject) && !predicate.test((T) checkObject)) {
            if (checkObject instanceof JSONArray) {
                if (CollectionUtils.isNotEmpty((JSONArray) checkObject)) {
                    result.add(obj);
                }
            } else if (checkObject instanceof JSONObject) {
                if (!((JSONObject) checkObject).isEmpty()) {
                    result.add(obj);
                }
            } else if (checkObject instanceof String) {
                if (StringUtils.isNotBlank((String) checkObject)) {
                    result.add(obj);
                }
            } else {
                result.add(obj);
            }
        }
    }
}
