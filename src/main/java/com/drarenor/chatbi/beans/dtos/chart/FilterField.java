package com.drarenor.chatbi.beans.dtos.chart;

/**
 * @Description: 筛选字段
 **/
public class FilterField extends Field {
}
