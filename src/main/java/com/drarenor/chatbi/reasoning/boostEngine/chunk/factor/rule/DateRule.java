/*
 * Plain settings holder for a date rule, with Lombok @Data generating the accessors; ruleType is
 * final and always DATE.
 */
package com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule;

import lombok.Data;

import java.util.Map;

@Data
public class DateRule implements Rule {
    private final RuleType ruleType = RuleType.DATE;
    private String pattern;
    private String parserType;
    private Integer offset;
    private Map<String, Integer> yearMap;
    private Map<String, String> halfMap;

}
