package com.drarenor.chatbi.reasoning.prompt;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One loaded template, registered by type and name. getContent fills its ${key} placeholders; the
 * FreeMarker template loaders read the raw text through getTemplate and cast what the brokers hold
 * to Prompt, which Dsl extends.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PROTECTED)
public class Prompt implements TemplateFormatter {

    private final String name;

    private final String type;

    private final String template;

    public static Prompt New(String name, String type, String content) {
        return new Prompt(name, type, content);
    }
}
