package com.drarenor.chatbi.reasoning.boostEngine.logic.model;

import lombok.Data;

/**
 * One entry of a metric's fieldSchema. dataType is "numeric", "date" or "string"; defaultDate is
 * "true" on the date field used by default.
 */
@Data
public class Field {
    private String name;
    private String title;
    private String dataType;
    private String defaultDate;
}
