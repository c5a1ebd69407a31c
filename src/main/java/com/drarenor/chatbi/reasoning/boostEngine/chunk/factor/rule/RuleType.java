/*
 * Lists the rule kinds; is matches a string against a constant's name, ignoring case.
 */
package com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule;

public enum RuleType {
    MANUAL, DATE, RANGE, RANK, CALCULATE;

    public boolean is(String ruleType) {
        return name().equalsIgnoreCase(ruleType);
    }

}
