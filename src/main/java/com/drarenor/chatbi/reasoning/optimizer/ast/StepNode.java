/*
 * Mutable bean of ten fields: an as string, a CNode, a JNode list, WNode and HNode condition
 * holders, string lists G and O, integer list L, and FNode and SNode fields.
 */
package com.drarenor.chatbi.reasoning.optimizer.ast;

import java.util.List;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class StepNode {

  @Getter @Setter private String as;
  @Getter @Setter private FNode F;
  @Getter @Setter private CNode C;
  @Getter @Setter private List<JNode> J;
  @Getter @Setter private List<String> G;
  @Getter @Setter private WNode W;
  @Getter @Setter private HNode H;
  @Getter @Setter private List<String> O;
  @Getter @Setter private List<Integer> L;
  @Getter @Setter private SNode S;
}
