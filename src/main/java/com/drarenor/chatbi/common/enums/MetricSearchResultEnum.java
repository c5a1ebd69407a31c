/*
 * Outcomes of searching for metrics: none, one, several in one app, or several across apps. Each
 * has a flag key, a numeric string value from "1" to "4" and a description; no lookup method is
 * defined.
 */
package com.drarenor.chatbi.common.enums;

import lombok.Getter;

/**
 * @Description 找指标的表情况
 */
@Getter
public enum MetricSearchResultEnum {
    NO_METRIC("no_metric_flag","1","无指标"),
    ONE_METRIC("one_metric_flag","2","单指标"),
    ONE_APP_MORE_METRIC("one_app_more_metric_flag","3","一个应用多个指标"),
    MORE_APP_MORE_METRIC("more_app_more_metric_flag","4","多个应用多个指标"),
    ;

    private final String key;
    private final String value;
    private final String desc;

    MetricSearchResultEnum(final String key, final String value, final String desc) {
        this.key = key;
        this.value = value;
        this.desc = desc;
    }
}
