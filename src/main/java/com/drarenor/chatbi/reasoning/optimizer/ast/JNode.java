/*
 * Mutable bean of a joinType string, an FNode, an on string list and a WNode, with Lombok
 * accessors and field-by-field equality.
 */
package com.drarenor.chatbi.reasoning.optimizer.ast;

import java.util.List;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class JNode {

  @Getter @Setter private String joinType;
  @Getter @Setter private FNode f;
  @Getter @Setter private List<String> on;
  @Getter @Setter private WNode w;
}
