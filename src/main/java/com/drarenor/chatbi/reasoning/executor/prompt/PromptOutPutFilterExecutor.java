/*
 * Post-processes the Filter step's result, turning its compact condition "f" into a "condition"
 * object that is written back into the same Filter JSON. onCondition lets the step run only when
 * the context holds one of the two scene keys, and doProcess passes the possibly updated Filter
 * object on under the same key. buildNewFilter copies the logic operator "lo" to "logitype" and
 * turns each child's "co" array into one condition item, except "btw", which becomes a gte item
 * followed by an lte item. All generated items are typed "constant" with logitype "single", and
 * date formats are set only on the btw pair.
 */
package com.drarenor.chatbi.reasoning.executor.prompt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PromptOutPutFilterExecutor implements Executor {
    private static final Logger log =
            LoggerFactory.getLogger(PromptOutPutFilterExecutor.class);

    /**
     * Both the key read from the context and the key of the Output, so the rewritten Filter
     * replaces the original under the same name.
     */
    String OUTPUT_KEY = "Filter";

    @Override
    public boolean onCondition(JSONObject context) {
        // Only the presence of either key matters; its value is not examined, so a key mapped to
        // null still enables the step.
        return context.containsKey("scelect_scene")
                || context.containsKey("scelect_scene_metric_mix");
    }

    @Override
    public Output doProcess(JSONObject context) {
        // With no Filter object in the context nothing is built, and the Output carries null under
        // the Filter key.
        JSONObject promptsFilter = context.getJSONObject(OUTPUT_KEY);
        if (!Objects.isNull(promptsFilter)) {
            JSONObject jsonObject = buildNewFilter(promptsFilter);
            // A null result means the filter had no "f" key; the Filter object is then passed on
            // unchanged.
            if (!Objects.isNull(jsonObject)) {
                promptsFilter.put("condition", jsonObject);
            }
        }
        return Output.through(OUTPUT_KEY, promptsFilter);
    }

    private JSONObject buildNewFilter(JSONObject context) {
        log.info("PromptOutPutFilterExecutor analysis result {}", context);
        // Without "f" there is nothing to translate, and null tells doProcess to leave "condition"
        // unset.
        if (context.containsKey("f")) {
            JSONObject condition = new JSONObject();
            JSONObject filter = context.getJSONObject("f");
            // 赋值逻辑运算method
            if (filter.containsKey("lo")) {
                condition.put("logitype", filter.get("lo"));
            }
            // 构建子条件集合
            JSONArray chdArray = filter.getJSONArray("chd");
            JSONArray items = new JSONArray();
            // When "chd" is missing or empty the condition gets no "items" key, so it may hold
            // only logitype or be empty.
            if (CollectionUtils.isNotEmpty(chdArray)) {
                chdArray.forEach(
                        item -> {
                            // Each child must be a JSON object; any other element type makes this
                            // cast throw.
                            JSONObject temp = (JSONObject) item;
                            //   "co":[left,operator,right,fieldtype]
                            if (temp.containsKey("co")) {
                                JSONArray coArr = temp.getJSONArray("co");
                                // The array is read by position: 0 left field, 1 operator, 2 right
                                // value, 3 value type, so a non-empty array needs at least four
                                // entries; the type at index 3 is used for both the left and right
                                // value types.
                                if (CollectionUtils.isNotEmpty(coArr)) {
                                    String operator = coArr.getString(1);
                                    String leftValueType = coArr.getString(3);
                                    String left = coArr.getString(0);
                                    // btw 拆分为开始日期和结束日期两个条件
                                    if ("btw".equals(operator)) {
                                        JSONObject lteDate = new JSONObject();
                                        lteDate.put("op", "lte");
                                        lteDate.put("left", left);
                                        lteDate.put("left_date_format", "yyyy-MM-dd");
                                        lteDate.put("right_value_type", leftValueType);
                                        lteDate.put("type", "constant");
                                        lteDate.put("logitype", "single");
                                        lteDate.put("right_date_format", "yyyy-MM-dd");
                                        lteDate.put("left_value_type", leftValueType);

                                        JSONObject gteDate = new JSONObject();
                                        gteDate.put("op", "gte");
                                        gteDate.put("left", left);
                                        gteDate.put("left_date_format", "yyyy-MM-dd");
                                        gteDate.put("right_value_type", leftValueType);
                                        gteDate.put("type", "constant");
                                        gteDate.put("logitype", "single");
                                        gteDate.put("right_date_format", "yyyy-MM-dd");
                                        gteDate.put("left_value_type", leftValueType);

                                        // The right side holds two values joined by "#". For
                                        // example, "A#B" gives gte "A" and lte "B", and a single "A"
                                        // gives gte "A" and lte "A". A blank right side leaves both
                                        // conditions without "right".
                                        if (StringUtils.isNotBlank(coArr.getString(2))) {
                                            String[] dateArr = coArr.getString(2).split("#");
                                            lteDate.put("right", dateArr[dateArr.length - 1]);
                                            gteDate.put("right", dateArr[0]);
                                        }
                                        // The pair is added gte first, then lte, so the range's
                                        // start precedes its end in items.
                                        items.add(gteDate);
                                        items.add(lteDate);
                                    } else { // 其它操作符
                                        // Any other operator is passed through as-is with the
                                        // right value unchanged; e.g.
                                        // ["region","eq","north","string"] gives op "eq", left
                                        // "region" and right "north", with no date formats.
                                        JSONObject eqObject = new JSONObject();
                                        eqObject.put("op", operator);
                                        eqObject.put("left", left);
                                        eqObject.put("right_value_type", leftValueType);
                                        eqObject.put("right", coArr.getString(2));
                                        eqObject.put("type", "constant");
                                        eqObject.put("logitype", "single");
                                        eqObject.put("left_value_type", leftValueType);
                                        items.add(eqObject);
                                    }
                                }
                            }
                        });
                // The items array is built fresh and replaces nothing in the input; children
                // without a usable "co" simply add no entry.
                condition.put("items", items);
            }
            return condition;
        }
        return null;
    }
}
