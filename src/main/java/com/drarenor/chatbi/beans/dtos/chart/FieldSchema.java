/*
 * Lombok data holder for a field schema, with language variants kept in FieldSchemaLang.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import lombok.Data;

@Data
public class FieldSchema {
    private String fieldDesc;
    private String fieldName;
    private String fieldTitle;
    private String fieldType;
    private FieldSchemaLang lang;
}
