/*
 * Implements the template broker contract with no behaviour: loading does nothing and every lookup
 * returns null.
 */
package com.drarenor.chatbi.reasoning.prompt;

import com.drarenor.chatbi.common.util.TemplateBroker;

import org.springframework.stereotype.Component;

@Component
public class TemplateDataBaseBroker implements TemplateBroker {

    @Override
    public void loadPrompts() {
        // 当前无实现
    }

    @Override
    public Prompt get(
            String type,
            String name
    ) {
        return null;
    }
}
