/*
 * Builds rule objects of one RuleType from documents held in a search index. loadRulesByIndex
 * queries Retrieve.Match_Rule_Pattern with an empty request and the lower-cased string form of the
 * type, and extractSources keeps each hit's _source. Those sources are wrapped as {"rules": [...]}
 * and handed to a RuleLoader for the rule class that RuleMap registers for the type.
 */
package com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.loader;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.CalculateRule;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.DateRule;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.RangeRule;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.RankRule;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.Rule;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.RuleType;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleFactory {

    /**
     * Maps each of the four rule types to the concrete class that rule JSON is converted into; a
     * type without an entry gives RuleLoader a null class.
     */
    private static final Map<RuleType, Class<? extends Rule>> RuleMap = new HashMap<>();

    static {
        RuleMap.put(RuleType.CALCULATE, CalculateRule.class);
        RuleMap.put(RuleType.DATE, DateRule.class);
        RuleMap.put(RuleType.RANK, RankRule.class);
        RuleMap.put(RuleType.RANGE, RangeRule.class);
    }


    public static List<Rule> loadRulesFromEs(RuleType ruleType) {
        // Copies the loaded rules into a new ArrayList before returning them.
        return new ArrayList<>(new RuleLoader(RuleMap.get(ruleType)).getRules(loadRulesByIndex(ruleType)));
    }


    private static JSONObject loadRulesByIndex(RuleType ruleType) {
        JSONObject rulesData = Retrieve.Match_Rule_Pattern.retrieve(new JSONObject(), ruleType.toString().toLowerCase());
        List<JSONObject> rules = extractSources(rulesData);
        JSONObject result = new JSONObject();
        // The "rules" key matches what RuleLoader.getRules reads; no "format" key is set, so no
        // rule is formatted on this path.
        result.put("rules", rules);
        return result;
    }

    public static List<JSONObject> extractSources(JSONObject responseObject) {
        // Expects the response to hold a "hits" object containing a "hits" array.
        JSONArray hitsArray = responseObject.getJSONObject("hits").getJSONArray("hits");
        List<JSONObject> sourceList = new ArrayList<>();

        for (int i = 0; i < hitsArray.size(); i++) {
            JSONObject hitObject = hitsArray.getJSONObject(i);
            JSONObject sourceObject = hitObject.getJSONObject("_source");
            // Hits without a _source object are skipped, so the result can be shorter than the hit
            // count.
            if (sourceObject != null) {
                sourceList.add(sourceObject);
            }
        }
        return sourceList;
    }
}
