/*
 * Condition implementation that holds no state; Lombok's @Data supplies its equals, hashCode and
 * toString.
 */
package com.drarenor.chatbi.reasoning.boostEngine.logic.model.fator.condition;

import lombok.Data;

@Data
public class EntityCondition implements Condition{
}
