/*
 * Bean holding one localized title, with Lombok-generated accessors, equals and toString.
 */
package com.drarenor.chatbi.reasoning.boostEngine.logic.model;

import lombok.Data;

@Data
public class FieldLang {
    private Title lang;
}
