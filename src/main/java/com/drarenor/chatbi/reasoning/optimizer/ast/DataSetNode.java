/*
 * Package-private mutable bean holding a metric string, a nested SubQNode, a step string and an as
 * string, created empty and then filled through its setters.
 */
package com.drarenor.chatbi.reasoning.optimizer.ast;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@EqualsAndHashCode
@ToString
class DataSetNode {

  @Getter @Setter private String metric;
  @Getter @Setter private SubQNode subQ;
  @Getter @Setter private String step;
  @Getter @Setter private String as;
}
