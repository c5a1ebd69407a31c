/*
 * A registry of prompt templates: implementations fill it in loadPrompts through put, and callers
 * read entries back with get(type, name), both keyed as type + "_" + name. Interface fields are
 * implicitly static, so every implementation shares one HashMap, and a later put under an equal
 * key replaces the earlier template.
 */
package com.drarenor.chatbi.common.util;

import com.drarenor.chatbi.reasoning.prompt.TemplateFormatter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface TemplateBroker{

    String nameConcat = "_";

    Map<String, TemplateFormatter> template = new HashMap<>();

    void loadPrompts();


    default TemplateFormatter get(final String type,final String name){
        return template.get(createKey(type,name));
    }


    default void put(List<TemplateFormatter> templateFormatter){
        templateFormatter.forEach(this::put);
    }

    default void put(final TemplateFormatter templateFormatter){
        template.put(createKey(templateFormatter.getType(),templateFormatter.getName()),templateFormatter);
        Logger.info("template "+templateFormatter.getName()+" loaded by "+this.getClass().getSimpleName());
    }

    /**
     * The "_" join can collide: ("sql", "gen_v") and ("sql_gen", "v") both give "sql_gen_v".
     */
    default String createKey(final String type, final String name) {
        return type + nameConcat + name;
    }

    default  Map<String, TemplateFormatter> allTemplate() { return template; }

}
