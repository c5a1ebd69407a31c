/*
 * Marks every item in the filter condition held in the context as a single constant condition, in
 * place, and passes the filter object on under its key. The key is "Filter" by default,
 * "Filter_V1" or "Filter_V2" when scelect_dataSet is present and the question's product version
 * equals the standard or flagship edition code.
 */
package com.drarenor.chatbi.reasoning.executor.output;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class KMFilterConstantFieldExecutor implements KMFilterOutputExecutor {

    @Override
    public boolean onCondition(JSONObject context) {
        // The executor runs when either scene flag is present; whether the filter object exists is
        // not checked here.
        return context.containsKey("scelect_scene") || context.containsKey("scelect_scene_metric_mix");
    }

    @Override
    public Output doProcess(JSONObject context) {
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

        // A condition with no items key or a null items array is passed on unchanged.
        if (!condition.containsKey("items") || Objects.isNull(condition.getJSONArray("items"))) {
            return Output.through(name, kmFilter);
        }

        // The marked list is written back into the condition below, so the output carries the
        // marked items whatever toJavaList returns.
        List<JSONObject> items = condition.getJSONArray("items").toJavaList(JSONObject.class).stream()
                .peek(this::addExtraFields)
                .collect(Collectors.toList());

        condition.put("items", items);


        return Output.through(name, kmFilter);
    }

    /**
     * This overwrites any existing logitype and type. Only the direct items of the condition are
     * marked, not nested ones.
     */
    private void addExtraFields(JSONObject condition) {
        condition.put("logitype", "single");
        condition.put("type", "constant");
    }
}
