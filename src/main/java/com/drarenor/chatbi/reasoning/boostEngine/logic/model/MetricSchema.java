/*
 * Describes one metric with its localized title and field list; MetricParse splits fieldSchema
 * into metric, date and entity fields by data type.
 */
package com.drarenor.chatbi.reasoning.boostEngine.logic.model;

import lombok.Data;

import java.util.List;

@Data
public class MetricSchema {
    private String metricId;
    private String metricName;
    private String prod;
    private String businessType;
    private String applicationCode;
    private String applicationName;
    private String version;
    private Title lang;
    private List<Field> fieldSchema;
}
