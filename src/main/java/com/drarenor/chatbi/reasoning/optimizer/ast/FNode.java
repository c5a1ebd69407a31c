package com.drarenor.chatbi.reasoning.optimizer.ast;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The from of a step or join: a metric, a sub-query, an earlier step or a table. Equality covers
 * all four, so two steps reading the same source compare equal.
 */
@EqualsAndHashCode
@ToString
public class FNode {

  @Getter @Setter private String metric;
  @Getter @Setter private SubQNode subQ;
  @Getter @Setter private String step;
  @Getter @Setter private String table;
}
