/*
 * Request body shape for the Elasticsearch _aliases call: an ordered list of actions, each
 * wrapping an add or a remove that pairs one index with one alias name.
 */
package com.drarenor.chatbi.reasoning.search.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 别名设置(_aliases)请求体：{"actions":[{"add":{"index":"a","alias":"b"}},{"remove":{"index":"c","alias":"b"}}]}
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@ApiModel(value = "AliasesDto", description = "设置别名")
public class AliasesDto {

    @ApiModelProperty(value = "别名操作列表，按顺序原子执行")
    private List<Action> actions;

    /**
     * 单个操作，add 与 remove 二选一
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Action {
        @ApiModelProperty(value = "添加别名")
        private Alias add;
        @ApiModelProperty(value = "移除别名")
        private Alias remove;
    }

    /**
     * Shared by add and remove, so both directions carry the same index and alias pair.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Alias {
        @ApiModelProperty(value = "索引名称", example = "scrumbi_metric_v2")
        private String index;
        @ApiModelProperty(value = "别名", example = "scrumbi_metric")
        private String alias;
    }
}
