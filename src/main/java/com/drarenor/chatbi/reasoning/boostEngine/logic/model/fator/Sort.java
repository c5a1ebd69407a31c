package com.drarenor.chatbi.reasoning.boostEngine.logic.model.fator;

import lombok.Data;

/**
 * A ranking read from a RANK token, e.g. {"sort": "desc", "limit": 10} for "前10名".
 */
@Data
public class Sort {
    private String sort;
    private Integer limit;
}
