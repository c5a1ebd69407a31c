/*
 * String-to-string-list map that also carries a separate calculations map.
 */
package com.drarenor.chatbi.reasoning.optimizer.ast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok's equality and toString use only calculations, not the inherited map entries.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class CNode extends HashMap<String, List<String>> {

  @Getter @Setter private Map<String, List<String>> calculations;
}
