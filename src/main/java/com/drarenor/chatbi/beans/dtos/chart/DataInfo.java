package com.drarenor.chatbi.beans.dtos.chart;

import lombok.Data;

import java.util.List;

/**
 * One application version and its datasets, as sent to the AI platform.
 */
@Data
public class DataInfo {
    private String applicationCode;
    private String applicationName;
    private String version;
    private List<Dataset> dataset;
}
