/*
 * Puts the datasource's "schemas" array into the output under "schemas", after removing "required"
 * and "hasDefault" from each entry; it runs only when a non-null datasource holds that key.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.Objects;

public class SchemasExtractExecutor implements Executor {

    /**
     * Used both as the key read from the datasource and as the key of the output.
     */
    private static final String OUTPUT_KEY = "schemas";

    @Override
    public boolean onCondition(JSONObject context) {
        // 检查datasource中是否存在schemas
        return context.containsKey("datasource") && Objects.nonNull(context.get("datasource")) && context.getJSONObject("datasource")
                .containsKey(OUTPUT_KEY);
    }

    @Override
    public Output doProcess(final JSONObject context) {
        final JSONArray schemas = context.getJSONObject("datasource").getJSONArray(OUTPUT_KEY);
        final JSONObject jsonObject = new JSONObject();
        // Removes the fields in place, so the array inside the context's datasource also loses
        // them. Any element that is not a JSONObject fails the cast.
        schemas.forEach(schema -> {
            ((JSONObject) schema).remove("required");
            ((JSONObject) schema).remove("hasDefault");
        });

        // Reads the same array again, which already has the fields removed.
        jsonObject.put(OUTPUT_KEY, context.getJSONObject("datasource").getJSONArray(OUTPUT_KEY));
        return Output.through(OUTPUT_KEY, jsonObject);
    }
}
