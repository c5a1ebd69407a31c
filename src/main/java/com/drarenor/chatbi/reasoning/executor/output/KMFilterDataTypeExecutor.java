/*
 * Annotates the edition-keyed filter condition with value types from the dataset schemas, then
 * widens date equality into a range. doProcess indexes the schemas by name. setDataType walks the
 * condition tree, setting left_value_type from the schema of each node's left field and a
 * yyyy-MM-dd format on date-typed sides. modEqToRank then rewrites top-level datetime eq items
 * into a gte/lte pair, so it must run after setDataType, whose left_value_type it reads.
 */
package com.drarenor.chatbi.reasoning.executor.output;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import groovy.lang.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class KMFilterDataTypeExecutor implements KMFilterOutputExecutor {

    private static final String LEFT_VALUE_TYPE = "left_value_type";
    private static final String RIGHT_VALUE_TYPE = "right_value_type";
    private static final String LEFT_DATE_FORMAT = "left_date_format";
    private static final String RIGHT_DATE_FORMAT = "right_date_format";

    /**
     * Each pair links a value-type key to the date-format key that is filled when that type is a
     * date.
     */
    private static final Tuple2<String,String> LEFT_VALUE_TYPE_DATE_FORMAT = new Tuple2<>(LEFT_VALUE_TYPE, LEFT_DATE_FORMAT);
    private static final Tuple2<String,String> RIGHT_VALUE_TYPE_DATE_FORMAT = new Tuple2<>(RIGHT_VALUE_TYPE, RIGHT_DATE_FORMAT);

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Maps schema types, with the first letter lower-cased, to the names the filter uses; types
     * not listed pass through as they are.
     */
    private static final Map<String, String> DATA_TYPE_MAP = new HashMap<String, String>() {{
    }};

    static {
        DATA_TYPE_MAP.put("date", "datetime");
        DATA_TYPE_MAP.put("numeric", "number");
    }

    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_scene") || context.containsKey("scelect_scene_metric_mix");
    }

    @Override
    public Output doProcess(JSONObject context) {
        // When two schemas share a name, the first one seen is kept.
        Map<String, JSONObject> schemaMap = context.getJSONObject("schemas").getJSONArray("Schemas")
                .stream()
                .collect(Collectors.toMap(schema -> ((JSONObject) schema).getString("name"),
                        schema -> (JSONObject) schema,
                        (oldValue, newValue) -> oldValue));
        String name = "Filter";
        String productVersion = context.getObject("question", Question.class).getProductVersion();

        // The filter key carries a suffix depending on the product edition
        if (context.containsKey("scelect_dataSet") && ProductVersionEnum.STANDARD_EDITION.getCode().equals(productVersion)) {
            name = name + "_V1";
        } else if (context.containsKey("scelect_dataSet") && ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)) {
            name = name + "_V2";
        }
        JSONObject kmFilter = context.getJSONObject(name);
        JSONObject condition = kmFilter.getJSONObject(CONDITION);

        // Types must be set first, because modEqToRank only recognises items whose left_value_type
        // is already datetime.
        kmFilter.put(CONDITION, setDataType(condition, schemaMap));
        kmFilter.put(CONDITION, modEqToRank(kmFilter.getJSONObject(CONDITION)));
        return Output.through(name, kmFilter);
    }

    /**
     * Turns each datetime "eq" item into a "gte" item and appends a matching "lte" copy.
     */
    private JSONObject modEqToRank(JSONObject condition) {
        // Only the direct items are examined, not nested ones.
        if (condition.containsKey("items")) {
            JSONArray items = condition.getJSONArray("items");
            List<String> itemStrs = new ArrayList<>();
            for (Object obj : items) {
                JSONObject item = (JSONObject)obj;
                if ("eq".equals(item.getString("op"))) {
                    if ("datetime".equals(item.getString(LEFT_VALUE_TYPE))) {
                        // The item is changed to gte in place and serialised after that change, so
                        // each copy parsed below differs from it only by op.
                        item.put("op", "gte");
                        String itemStr =  item.toJSONString();
                        itemStrs.add(itemStr);
                    }
                }
            }
            // Copies are appended after the loop so the iteration never visits them. Example:
            // items [{left:d, op:eq, left_value_type:datetime}] become [{left:d, op:gte, ...},
            // {left:d, op:lte, ...}].
            if (CollectionUtils.isNotEmpty(itemStrs)) {
                itemStrs.forEach(itemJson -> {
                    JSONObject itemLte = JSONObject.parseObject(itemJson);
                    itemLte.put("op", "lte");
                    items.add(itemLte);
                });
            }
            condition.put("items", items);
        }
        return condition;
    }

    private JSONObject setDataType(JSONObject condition, Map<String, JSONObject> schemaMap) {
        if (condition.containsKey("left") && schemaMap.containsKey(condition.getString("left"))) {
            // Example: dataType "Date" becomes "date" and maps to "datetime"; "Numeric" becomes
            // "number"; "String" stays "string".
            String schemaType = schemaMap.get(condition.getString("left")).getString("dataType");
            // 首字母小写
            schemaType = schemaType.substring(0,1).toLowerCase() + schemaType.substring(1);
            condition.put(LEFT_VALUE_TYPE, DATA_TYPE_MAP.getOrDefault(schemaType, schemaType));
        }
        // This runs on every node. A right_value_type already present also gets right_date_format,
        // and any side typed date or datetime, in any case, gets yyyy-MM-dd.
        setDateFormat(condition, LEFT_VALUE_TYPE_DATE_FORMAT, RIGHT_VALUE_TYPE_DATE_FORMAT);
        if (condition.containsKey("items")) {
            // Nested items are handled recursively, and the processed list replaces the array.
            condition.put("items", condition.getJSONArray("items").stream()
                    .map(item -> (JSONObject) item)
                    .map(item -> setDataType(item, schemaMap))
                    .collect(Collectors.toList()));
        }
        return condition;
    }


    @SafeVarargs
    private final void setDateFormat(JSONObject condition, Tuple2<String,String> ... keys) {
        Arrays.stream(keys).forEach(key -> {
            if (isDateType(condition, key.getV1())) {
                condition.put(key.getV2(), DATE_FORMAT);
            }
        });
    }

    /**
     * A missing, blank or non-date value gives false.
     */
    private boolean isDateType(JSONObject condition, String key) {
        if (!condition.containsKey(key)) {
            return false;
        }
        String type = condition.getString(key);
        if (StringUtils.isBlank(type)) {
            return false;
        }
        return "date".equalsIgnoreCase(type) || "datetime".equalsIgnoreCase(type);
    }
}
