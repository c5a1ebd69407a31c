package com.drarenor.chatbi.reasoning.prompt;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One row of a prompt csv: a prompt fragment with its sort number, module, dynamic-load flag
 * ("否" means always included), tags and version (empty means any version).
 */
@Getter
@AllArgsConstructor
public class PromptNode {

    private final int sortId;

    private final String module;

    private final String content;

    private final String dynamicLoadEnabled;

    private final Set<String> tags;

    private final String version;
}
