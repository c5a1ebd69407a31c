/*
 * Contract shared by parsing rules for their pattern, parser type and rule type; format replaces
 * ${...} placeholders in the pattern with values from a JSON object and stores the result.
 */
package com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.text.StringSubstitutor;

public interface Rule {
    String getPattern();

    String getParserType();

    void setPattern(String pattern);

    void setParserType(String parserType);

    RuleType getRuleType();

    default void format(JSONObject format) {
        String content = new StringSubstitutor(format).replace(getPattern());
        setPattern(content);
    }
}
