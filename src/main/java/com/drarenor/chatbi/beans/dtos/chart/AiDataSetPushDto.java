package com.drarenor.chatbi.beans.dtos.chart;

/**
 * Dataset schema push to the AI platform. The Lombok annotation is written out in full because
 * this package has its own Data class, which is the type of the data field.
 */
@lombok.Data
public class AiDataSetPushDto {
    private Data data;
    /**
     * 数据来源, e.g. "scrumbi"
     */
    private String dataSource;
}
