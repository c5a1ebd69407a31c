package com.drarenor.chatbi.beans.pojos;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A field selected by a solution step and the alias it is selected as; the setters chain.
 */
@Data
@Accessors(chain = true)
public class StepFieldInfo {

    private String fieldName;

    private String aliasName;
}
