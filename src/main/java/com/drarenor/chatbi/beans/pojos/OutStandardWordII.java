/*
 * Holds a second-generation standard word with separate simplified and traditional Chinese synonym
 * lists, and turns it into the nested input shape through transInStandard. The conversion trims
 * both lists, treats a null list as empty, and merges the two into one synonyms collection. The
 * remaining fields are copied across under snake_case names: properNoun becomes standard_name and
 * flag becomes del_flag. updateFlag has no counterpart in the input shape, and ext_info is left
 * unset.
 */
package com.drarenor.chatbi.beans.pojos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.collections.CollectionUtils;

/**
 * 二代标准词
 */
@Data
public class OutStandardWordII {
    private String id;
    private String tenantId;
    private List<String> simChinese;
    private List<String> traChinese;
    private String properNoun;
    private String description;
    private Integer flag;
    private String entityTypeName;
    private Integer updateFlag;

    /**
     * 转换成二代标准词入参
     */
    public InStandardWordII transInStandard() {
        new InStandardWordII();
        // Each non-empty list is trimmed element by element, so every element must be non-null; a
        // null list passes through the ternary and Optional replaces it with an empty list.
        // CollectionUtils.union keeps each value as many times as the larger of its two counts, so
        // trimming first lets " 笔记" and "笔记" merge: simplified [" 笔记", "笔记型"] and traditional
        // ["笔记"] give one 笔记 and one 笔记型.
        return InStandardWordII.builder().id(id).tenant_id(tenantId).
                synonyms((Collection<String>) CollectionUtils.
                        union(Optional.ofNullable(CollectionUtils.
                                isEmpty(simChinese) ? simChinese :
                                simChinese.stream().
                                        map(String::trim).
                                        collect(Collectors.
                                                toList())).orElse(new ArrayList<>()),
                                Optional.ofNullable(CollectionUtils.isEmpty(traChinese) ?
                                        traChinese : traChinese.stream().
                                        map(String::trim).collect(Collectors.
                                                toList())).
                                        orElse(new ArrayList<>())))
                .standard_name(properNoun).
                        entity_type(entityTypeName).
                        description(description).del_flag(flag).
                        build();
    }

    /**
     * 定义的二代标准词入参
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class InStandardWordII {
        private String id;
        private String tenant_id;
        /**
         * Built by union, so the order of its elements should not be relied on.
         */
        private Collection<String> synonyms;
        private String standard_name;
        private String description;
        private Integer del_flag;
        private String entity_type;
        private String ext_info;
    }
}
