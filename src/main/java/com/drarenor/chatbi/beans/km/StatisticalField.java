/*
 * Lombok data bean that has the same fields as Statistics, minus the title, naming which fields to
 * aggregate, how, and under what output name.
 */
package com.drarenor.chatbi.beans.km;

import lombok.Data;

import java.util.List;

@Data
public class StatisticalField {
    private List<String> statisticalFields;
    private String newField;
    private String statisticalMethod;
}
