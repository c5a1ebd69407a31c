/*
 * Describes a named, typed prompt template and renders it by replacing ${key} placeholders with
 * values from an argument map.
 */
package com.drarenor.chatbi.reasoning.prompt;

import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public interface TemplateFormatter {

    String getName();

    String getType();

    String getTemplate();

    default String getContent(Map<String, Object> args) {
        return new StringSubstitutor(args).replace(getTemplate());
    }


}
