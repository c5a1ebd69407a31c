package com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule;

import lombok.Data;

/**
 * An aggregation keyword rule; parserType names the aggregation, such as SUM or AVG.
 */
@Data
public class CalculateRule implements Rule {
    private final RuleType ruleType = RuleType.CALCULATE;
    private String pattern;
    private String parserType;
}
