/*
 * Converts JSON shaped as a "rules" array plus an optional "format" object into instances of the
 * rule class given at construction. The Supplier and String overloads parse text into a JSONObject
 * and delegate to the JSONObject overload, which maps the array and, when "format" exists, calls
 * format on each rule with it.
 */
package com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.loader;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.Rule;

import java.util.List;
import java.util.function.Supplier;

public class RuleLoader<T extends Rule> {

    private final Class<T> ruleType;

    public RuleLoader(Class<T> ruleType) {
        this.ruleType = ruleType;
    }

    public List<T> getRules(Supplier<String> ruleSupplier) {
        return getRules(JSONObject.parseObject(ruleSupplier.get()));
    }

    public List<T> getRules(String rulesJsonStr) {
        return getRules(JSONObject.parseObject(rulesJsonStr));
    }

    public List<T> getRules(JSONObject rulesJsonObject) {
        // The "rules" array must be present; each element is mapped to the class held in ruleType.
        List<T> rules = rulesJsonObject.getJSONArray("rules").toJavaList(ruleType);

        if(rulesJsonObject.containsKey("format")) {
            JSONObject format = rulesJsonObject.getJSONObject("format");
            rules.stream().forEach(rule -> rule.format(format));
        }

        return rules;
    }
}
