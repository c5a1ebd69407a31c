/*
 * Names the logical connectives by their lowercase text and compares text or other constants
 * against them case-insensitively, with UNKNOWN as the fallback.
 */
package com.drarenor.chatbi.reasoning.boostEngine.logic.model.fator.condition;

import lombok.Getter;

import java.util.Arrays;

public enum LogicOperator {
    UNKNOWN("unknown"),
    AND("and"),
    OR("or"),
    NOT("not");

    @Getter
    private String operator;

    LogicOperator(final String operator){
        this.operator = operator;
    }

    /**
     * Scans constants in declaration order and returns the first whose text matches, so "AND"
     * gives AND and "xor" gives UNKNOWN.
     */
    public LogicOperator of(String operator){
        return Arrays.stream(values())
                .filter(o -> o.operator.equalsIgnoreCase(operator))
                .findFirst()
                .orElse(UNKNOWN);
    }

    public boolean is(String operator){
        return this.operator.equalsIgnoreCase(operator);
    }

    public boolean is(LogicOperator operator){
        return this.operator.equalsIgnoreCase(operator.operator);
    }
}
