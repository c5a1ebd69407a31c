package com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule;

import lombok.Data;

import java.util.List;

/**
 * A numeric range rule. order lists the comparisons in the order their numbers appear, such as
 * ["lt", "gt"]; a single string in the JSON, such as "between", binds as a one-element list.
 */
@Data
public class RangeRule implements Rule {
    private final RuleType ruleType = RuleType.RANGE;
    private String pattern;
    private String parserType;
    private List<String> order;
}
