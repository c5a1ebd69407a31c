/*
 * Mutable bean with the same ten field names and types as StepNode in a different order, so its
 * Lombok toString lists them in that order, and DataSetNode nests one.
 */
package com.drarenor.chatbi.reasoning.optimizer.ast;

import java.util.List;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class SubQNode {

  @Getter @Setter private String as;
  @Getter @Setter private FNode F;
  @Getter @Setter private SNode S;
  @Getter @Setter private List<JNode> J;
  @Getter @Setter private WNode W;
  @Getter @Setter private List<String> G;
  @Getter @Setter private HNode H;
  @Getter @Setter private List<String> O;
  @Getter @Setter private List<Integer> L;
  @Getter @Setter private CNode C;
}
