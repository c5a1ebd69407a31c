package com.drarenor.chatbi.reasoning.boostEngine.logic.model.logicform;

import lombok.Data;

/**
 * What MetricParse reads from the query tokens: the metric part and the date part.
 */
@Data
public class LogicForm {
    private Metric metric;
    private DateDimension date;
}
