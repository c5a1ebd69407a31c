/*
 * Static helpers that adjust the date conditions of a filter item array, where each item is a
 * JSONObject with left, op, right and right_value_type keys. getSchemasBySceneCode collects the
 * date-typed field names of a scene, keeping only names also found by the dictionary retrieval.
 * replaceItemArrayDate points the left field of datetime conditions at those names.
 * buidNewItemArray narrows four datetime conditions on one field down to one lte and one gte.
 * replaceItemArrayDate edits the item objects in place.
 */
package com.drarenor.chatbi.beans.vos;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.service.KnowledgemapsService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;

@Slf4j
public class FilterDateFieldDelegate {

    /**
     * 选择合适的日期
     * 同一字段存在四个日期条件时，各保留一个right值最大的小于等于和大于等于条件
     * @param itemArray
     * @return
     */
    static JSONArray buidNewItemArray(JSONArray itemArray) {
        // Non-datetime items go straight into the result; datetime items are held apart so they
        // can be counted and filtered.
        JSONArray itemArrayDate = new JSONArray();
        JSONArray itemArrayResult = new JSONArray();
        itemArray.forEach(item -> {
            JSONObject temp = (JSONObject) item;
            if ("datetime".equals(temp.getString("right_value_type"))) {
                itemArrayDate.add(item);
            } else {
                itemArrayResult.add(item);
            }
        });
        // Only exactly four datetime conditions are reduced; any other count returns the input
        // array unchanged.
        if (4 == itemArrayDate.size()) {
            Set<String> leftSet = new HashSet<>();
            itemArrayDate.forEach(item -> {
                JSONObject temp = (JSONObject) item;
                leftSet.add(temp.getString("left"));
            });
            // All four must share one left field; conditions spread over several fields are left
            // untouched.
            if (leftSet.size() == 1) {
                JSONArray lteItem = new JSONArray();
                JSONArray gteItem = new JSONArray();
                itemArrayDate.forEach(item -> {
                    JSONObject temp = (JSONObject) item;
                    if ("lte".equals(temp.getString("op"))) {
                        lteItem.add(item);
                    }
                    if ("gte".equals(temp.getString("op"))) {
                        gteItem.add(item);
                    }
                });
                // Sorting descending by right as strings puts the lexically greatest value at
                // index 0, so for lte rights "b" and "a" the "b" item is kept; the gte list below
                // uses the same order.
                if (CollectionUtils.isNotEmpty(lteItem)) {
                    lteItem.sort((o1, o2) -> {
                        JSONObject temp1 = (JSONObject) o1;
                        JSONObject temp2 = (JSONObject) o2;
                        return temp2.getString("right").compareTo(temp1.getString("right"));
                    });
                    itemArrayResult.add(lteItem.get(0));
                }
                if (CollectionUtils.isNotEmpty(gteItem)) {
                    gteItem.sort((o1, o2) -> {
                        JSONObject temp1 = (JSONObject) o1;
                        JSONObject temp2 = (JSONObject) o2;
                        return temp2.getString("right").compareTo(temp1.getString("right"));
                    });
                    itemArrayResult.add(gteItem.get(0));
                }
                // The result holds the non-datetime items first, then at most one lte and one gte
                // item; datetime items with any other op are dropped.
                return itemArrayResult;
            }
        }
        return itemArray;
    }

    /**
     * 获取场景code下的时间字段列表
     * @param sceneCode
     * @param token
     * @return
     */
    static Set<String> getSchemasBySceneCode(String sceneCode,String token, JSONObject context){
        KnowledgemapsService bean = SpringContextUtil.getBean(KnowledgemapsService.class);
        try {
            (context.getObject("question", Question.class)).getRouterKey();
            // A null response is treated as an empty schema list, and an empty list returns null
            // rather than an empty set.
            JSONObject schemasBySceneCode = bean.getSchemasBySceneCode(sceneCode, context);
            JSONArray schemas = Objects.isNull(schemasBySceneCode)?new JSONArray(): schemasBySceneCode.getJSONArray("schemas");

            if (!CollectionUtils.isNotEmpty(schemas)) {
                return null;
            }
            //获取所有维度名称
            List<String> allSchemas =   Optional.ofNullable(Retrieve.DICTIONARY.retrieve(context))
                    .map(temps -> temps.getJSONObject("hits")
                    .getJSONArray("hits").stream()
                    .map(hit -> ((JSONObject) hit).getJSONObject("_source")
                            .getOrDefault("name", "")
                            .toString())
                    .collect(Collectors.toList()))
                    .orElse(new ArrayList<>());

            //过滤
            List<Object> objects = schemas.stream().filter(s -> allSchemas.contains(((JSONObject) s).getString("name"))).collect(Collectors.toList());
            // The schemas array is emptied and refilled so it keeps only entries whose name
            // appears among the dictionary hit names.
            schemas.clear();
            for (Object object : objects) {
                schemas.add(object);
            }

            Set<String> dateSchemaSet = new HashSet<>();
            if (CollectionUtils.isNotEmpty(schemas)) {
                for(Object t:schemas){
                    JSONObject e = (JSONObject)t;
                    String name = e.getString("name");
                    String type = e.getString("dataType");
                    // Only fields with dataType date are kept, except the one named MONTH.
                    if ("date".equals(type) && !"MONTH".equals(name)) {
                        dateSchemaSet.add(name);
                    }
                }
            }
            // The set may be empty when no matching date field exists; callers must also handle
            // null from the empty-schema and exception paths.
            return dateSchemaSet;
        } catch (Exception e) {
            // Any exception during lookup or filtering is logged and the method returns null.
            log.error("获取场景失败",e);
        }
        return null;
    }

    /**
     * 替换时间维度字段
     * @param itemArray
     * @param dateFiledSet
     * @return
     */
    static JSONArray replaceItemArrayDate(JSONArray itemArray,Set<String> dateFiledSet) {
        Set<String> leftDateValueSet = new HashSet<>();
        itemArray.forEach(item -> {
            JSONObject temp = (JSONObject) item;
            if ("datetime".equals(temp.getString("right_value_type"))) {
                leftDateValueSet.add(temp.getString("left"));
            }
        });
        // When no item is a datetime condition the array comes back unchanged.
        if (CollectionUtils.isNotEmpty(leftDateValueSet)) {
            // With a single date field every datetime condition is pointed at it, whatever its
            // current left value; dateFiledSet must be non-null.
            if (dateFiledSet.size() == 1) {
                itemArray.stream().forEach(itemJson -> {
                    JSONObject itemObj = (JSONObject) itemJson;
                    if (itemObj.containsKey("left") && "datetime".equals(itemObj.getString("right_value_type"))) {
                        itemObj.put("left", dateFiledSet.iterator().next());
                    }
                });
            } else {
                // If the current left fields already cover every date field nothing is rewritten;
                // an empty dateFiledSet also lands here and changes nothing.
                if (!leftDateValueSet.containsAll(dateFiledSet)) {
                    List<String> lastValueList = new ArrayList<>();
                    List<String> notLastValueList = new ArrayList<>();
                    for (String name : dateFiledSet) {
                        if (name.endsWith("Last")) {
                            lastValueList.add(name);
                        } else {
                            notLastValueList.add(name);
                        }
                    }
                    // Each datetime item keeps its Last suffix: with fields {payDate,
                    // payDateLast}, left createDateLast becomes payDateLast and left createDate
                    // becomes payDate; among several candidates the first in the set's iteration
                    // order wins.
                    itemArray.stream().forEach(itemJson -> {
                        JSONObject itemObj = (JSONObject) itemJson;
                        if (itemObj.containsKey("left") && "datetime".equals(itemObj.getString("right_value_type"))) {
                            if (itemObj.getString("left").endsWith("Last")) {
                                if (CollectionUtils.isNotEmpty(lastValueList)) {
                                    itemObj.put("left", lastValueList.get(0));
                                }
                            } else {
                                if (CollectionUtils.isNotEmpty(notLastValueList)) {
                                    itemObj.put("left", notLastValueList.get(0));
                                }
                            }
                        }
                    });
                }
            }
        }
        // The same array instance is returned, its items possibly modified.
        return itemArray;
    }
}
