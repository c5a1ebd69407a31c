package com.drarenor.chatbi.beans.dtos.chart;

import lombok.Data;

/**
 * Field name and description in each language, as sent to the AI platform.
 */
@Data
public class FieldSchemaLang {
    private LangDto name;
    private LangDto desc;
}
