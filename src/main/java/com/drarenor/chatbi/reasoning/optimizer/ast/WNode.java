/*
 * Mutable holder for a conditions map from strings to arbitrary values, with Lombok equality
 * comparing that map.
 */
package com.drarenor.chatbi.reasoning.optimizer.ast;

import java.util.Map;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class WNode {

  @Getter @Setter private Map<String, Object> conditions;
}
