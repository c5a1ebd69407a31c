/*
 * Lists the element-layer tag kinds, each with a Chinese description, and filters raw tag strings
 * down to those that equal one of these descriptions, so tag matching compares only known element
 * tags.
 */
package com.drarenor.chatbi.common.algorithm.tagMatching;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * 要素类型枚举
 */
public enum ElementType {
    GROUP("分组"),
    SORT("排序"),
    SUM("求和"),
    AVERAGE("平均值"),
    EXTREME("最值"),
    CONDITION("条件"),
    DISTINCT("去重"),
    ARITHMETIC("算数计算"),
    TREND("趋势"),
    ACCUMULATE("累计"),
    DETAIL("明细");

    private final String description;

    ElementType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Matching is by exact description text, not by constant name: {"求和", "SUM", "foo"} yields
     * {"求和"}. A null or empty input is returned as is, so null stays null.
     */
    public static Set<String> filter(Set<String> elementTypes) {
        List<String> descriptions = Arrays.stream(ElementType.values())
                .map(type -> type.getDescription())
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(elementTypes)) {
            return elementTypes;
        }
        return elementTypes.stream().filter(type -> descriptions.contains(type)).collect(Collectors.toSet());
    }

}
