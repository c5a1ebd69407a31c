/*
 * Lists the structure-layer tag kinds with their Chinese descriptions and keeps only the raw tags
 * that equal one of them, mirroring the element enum.
 */
package com.drarenor.chatbi.common.algorithm.tagMatching;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * 结构类型枚举
 */
public enum  StructureType {
    NESTED("嵌套"),
    YOY_YTD("同环比"),
    ACCUMULATE("累计"),
    COMPARE("对比"),
    PROPORTION("占比");

    private final String description;

    StructureType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * '累计' is also an element description, so that one tag passes both filters. Null or empty
     * input comes back unchanged.
     */
    public static Set<String> filter(Set<String> structureTypes) {
        List<String> descriptions = Arrays.stream(StructureType.values())
                .map(type -> type.getDescription())
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(structureTypes)) {
            return structureTypes;
        }
        return structureTypes.stream().filter(type -> descriptions.contains(type)).collect(Collectors.toSet());
    }
}
