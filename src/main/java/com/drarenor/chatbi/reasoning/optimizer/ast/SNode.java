package com.drarenor.chatbi.reasoning.optimizer.ast;

import java.util.List;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The select of a step: the "field" entries in order, each "field", "field#alias" or
 * "field#alias#title".
 */
@EqualsAndHashCode
@ToString
public class SNode {

  @Getter @Setter private List<String> field;
}
