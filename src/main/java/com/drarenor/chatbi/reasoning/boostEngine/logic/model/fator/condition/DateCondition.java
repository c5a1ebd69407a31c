package com.drarenor.chatbi.reasoning.boostEngine.logic.model.fator.condition;

import com.alibaba.fastjson.JSONArray;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The dates of one DATE token, as its parser wrote them, e.g. ["2024-01-01", "2024-12-31"].
 */
@Data
@AllArgsConstructor
public class DateCondition implements Condition {
    private JSONArray content;
}
