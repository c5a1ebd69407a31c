/*
 * Holds one text per locale, keyed by the zh_TW, en_US and zh_CN locale codes.
 */
package com.drarenor.chatbi.reasoning.boostEngine.logic.model;

import lombok.Data;

@Data
public class Title {
    private String zh_TW;
    private String en_US;
    private String zh_CN;
}
