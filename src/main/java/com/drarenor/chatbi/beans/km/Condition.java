/*
 * Lombok data bean for one query condition: the dimension field names plus the list of measure
 * statistics to compute over them.
 */
package com.drarenor.chatbi.beans.km;

import lombok.Data;

import java.util.List;

@Data
public class Condition {
    /**
     * 拖入表头维度字段
     */
    private List<String> fields;

    /**
     * 右侧度量字段列表
     */
    private List<Statistics> statistics;
}
