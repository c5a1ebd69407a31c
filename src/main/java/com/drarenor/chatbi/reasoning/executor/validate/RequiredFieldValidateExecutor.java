/*
 * Reports required schema fields that have no default value and are used by neither a measure nor
 * a dimension. Candidate names come from datasource.schema, usage comes from the measure and
 * dimension field lists under KMDM, and any names left over are returned under "requiredField".
 */
package com.drarenor.chatbi.reasoning.executor.validate;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

// 校验metric中必填且无默认值的字段已出现在度量或维度中
public class RequiredFieldValidateExecutor implements Executor {

    @Override
    public Output doProcess(JSONObject context) {
        // Keeps only entries with required true and with hasDefault present and false; an entry
        // lacking hasDefault is not collected, so it is never reported.
        List<String> schemas = context.getJSONObject("datasource").getJSONArray("schema").stream().map(schema -> (JSONObject) schema)
                .filter(schema -> schema.containsKey("required"))
                .filter(schema -> schema.getBoolean("required"))
                .filter(schema -> schema.containsKey("hasDefault") && !schema.getBoolean("hasDefault"))
                .map(schema -> schema.getString("name")).collect(Collectors.toList());
        // With no required field lacking a default there is nothing to compare, so the context
        // passes unchanged.
        if (CollectionUtils.isEmpty(schemas)) {
            return Output.through();
        }


        // Without KMDM both field lists are empty, so every collected name ends up reported.
        List<String> measureFields = context.containsKey("KMDM") ?
                context.getJSONObject("KMDM").getJSONArray("measures").stream().map(measure -> ((JSONObject)measure).getString("field")).collect(Collectors.toList()) :
                Collections.emptyList();

        List<String> dimensionFields = context.containsKey("KMDM") ?
                context.getJSONObject("KMDM").getJSONArray("dimensions").stream().map(dimension -> ((JSONObject)dimension).getString("field")).collect(Collectors.toList()) :
                Collections.emptyList();
        // Example: collected names [a, b], measure fields [a] and dimension fields [] leave [b].
        List<String> checkField = schemas.stream().filter(schema -> !measureFields.contains(schema) && !dimensionFields.contains(schema)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(checkField)) {
            return Output.through();
        }

        return Output.through("requiredField", checkField);
    }
}
