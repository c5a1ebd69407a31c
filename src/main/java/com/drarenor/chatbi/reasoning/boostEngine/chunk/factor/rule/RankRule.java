package com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule;

import lombok.Data;

/**
 * A ranking rule: order is "asc" or "desc"; the count is either the fixed limit or read from the
 * capture group limitGroup ("limit_group" in the JSON).
 */
@Data
public class RankRule implements Rule {
    private final RuleType ruleType = RuleType.RANK;
    private String pattern;
    private String parserType;
    private String order;
    private Integer limit;
    private Integer limitGroup;
}
