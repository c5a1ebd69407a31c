/*
 * Lombok data bean describing one measure: the source fields to aggregate, the aggregation method,
 * the new field name for the result, and a title.
 */
package com.drarenor.chatbi.beans.km;

import lombok.Data;

import java.util.List;

@Data
public class Statistics {
    /**
     * 统计字段
     */
    private List<String> statisticalFields;

    /**
     * 新统计字段名
     */
    private String newField;

    /**
     * 统计方式
     */
    private String statisticalMethod;

    /**
     * 全局度量数据的标题
     */
    private String title;

}
