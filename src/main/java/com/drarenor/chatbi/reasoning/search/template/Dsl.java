package com.drarenor.chatbi.reasoning.search.template;

import com.drarenor.chatbi.reasoning.prompt.Prompt;

/**
 * A template loaded from a file or assembled from components. It is a Prompt, so
 * PromptTemplateLoader can cast the entries of TemplateLocalFileBroker.
 */
public class Dsl extends Prompt {

    private Dsl(String name, String type, String template) {
        super(name, type, template);
    }

    public static Dsl New(String name, String type, String content) {
        return new Dsl(name, type, content);
    }
}
