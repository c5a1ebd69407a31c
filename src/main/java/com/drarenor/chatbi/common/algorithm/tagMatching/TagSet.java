/*
 * Keeps two independent string sets, structure tags and element tags, and computes per-layer
 * intersections with another instance. Both constructors build their own HashSets, the add methods
 * skip null arguments, and the getters hand out copies, so outside code can change the contents
 * only through the add methods.
 */
package com.drarenor.chatbi.common.algorithm.tagMatching;

import java.util.HashSet;
import java.util.Set;

/**
 * TagSet数据结构类，用于存储和管理匹配标签
 */
public class TagSet {
    private Set<String> structureTags;
    private Set<String> elementTags;

    public TagSet() {
        this.structureTags = new HashSet<>();
        this.elementTags = new HashSet<>();
    }

    public TagSet(Set<String> structureTags, Set<String> elementTags) {
        // Copies the given sets, so later changes to the caller's sets do not leak in; null gives
        // an empty layer.
        this.structureTags = structureTags != null ? new HashSet<>(structureTags) : new HashSet<>();
        this.elementTags = elementTags != null ? new HashSet<>(elementTags) : new HashSet<>();
    }

    /**
     * 添加结构层标签
     */
    public void addStructureTag(String structureType) {
        if (structureType != null) {
            this.structureTags.add(structureType);
        }
    }

    /**
     * 添加元素层标签
     */
    public void addElementTag(String elementType) {
        if (elementType != null) {
            this.elementTags.add(elementType);
        }
    }

    /**
     * 添加多个结构层标签
     */
    public void addStructureTags(Set<String> structureTags) {
        if (structureTags != null) {
            // Only the set reference is checked, so a null element inside the given set is still
            // added.
            this.structureTags.addAll(structureTags);
        }
    }

    /**
     * 添加多个元素层标签
     */
    public void addElementTags(Set<String> elementTags) {
        if (elementTags != null) {
            this.elementTags.addAll(elementTags);
        }
    }

    /**
     * 获取结构层标签集合（返回副本）
     */
    public Set<String> getStructureTags() {
        return new HashSet<>(structureTags);
    }

    /**
     * 获取元素层标签集合（返回副本）
     */
    public Set<String> getElementTags() {
        return new HashSet<>(elementTags);
    }

    /**
     * 检查结构层标签是否为空
     */
    public boolean isStructureTagsEmpty() {
        return structureTags.isEmpty();
    }

    /**
     * 检查元素层标签是否为空
     */
    public boolean isElementTagsEmpty() {
        return elementTags.isEmpty();
    }

    /**
     * 计算与另一个TagSet的结构层标签交集
     */
    public Set<String> calculateStructureIntersection(TagSet other) {
        if (other == null) {
            return new HashSet<>();
        }
        // Starts from a copy of this layer and keeps what the other also holds, e.g. {同环比, 占比}
        // with {同环比} gives {同环比}; neither instance changes. A null other gives an empty set.
        Set<String> intersection = new HashSet<>(this.structureTags);
        intersection.retainAll(other.getStructureTags());
        return intersection;
    }

    /**
     * 计算与另一个TagSet的元素层标签交集
     */
    public Set<String> calculateElementIntersection(TagSet other) {
        if (other == null) {
            return new HashSet<>();
        }
        Set<String> intersection = new HashSet<>(this.elementTags);
        // Same steps as the structure version, applied to the element layer.
        intersection.retainAll(other.getElementTags());
        return intersection;
    }

    @Override
    public String toString() {
        return "TagSet{" +
                "structureTags=" + structureTags +
                ", elementTags=" + elementTags +
                '}';
    }
}
