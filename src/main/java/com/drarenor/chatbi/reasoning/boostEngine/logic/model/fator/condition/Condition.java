/*
 * Marker type with no methods; EntityCondition implements it to count as a condition.
 */
package com.drarenor.chatbi.reasoning.boostEngine.logic.model.fator.condition;

public interface Condition {
}
