package com.drarenor.chatbi.reasoning.boostEngine.logic.model.fator.condition;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.model.Token;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * The bounds of one RANGE token. {"and": {"gte": 100, "lte": 500}} gives logic AND and
 * {gte=100, lte=500}; a single bound such as {"lt": 500} gives logic UNKNOWN and {lt=500}.
 */
@Data
public class ValueCondition implements Condition {
    private LogicOperator logic;
    private Map<String, Long> compares = new LinkedHashMap<>();

    public ValueCondition(Token token) {
        JSONObject content = (JSONObject) token.getParseContent();
        String key = content.keySet().iterator().next();
        this.logic = LogicOperator.UNKNOWN.of(key);
        JSONObject compareObject = logic == LogicOperator.UNKNOWN ? content : content.getJSONObject(key);
        for (String operator : compareObject.keySet()) {
            compares.put(operator, compareObject.getLong(operator));
        }
    }
}
