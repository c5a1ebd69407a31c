/*
 * Names the databases behind knowledge storage, example boosting and prompts; each constant
 * carries only a database name, read with getDatabaseName.
 */
package com.drarenor.chatbi.common.enums;

import lombok.Getter;

@Getter
public enum KnowledgeDatabase {
    KM("km_lite"),
    EXAMPLE_BOOST_PLAN("plan"),
    EXAMPLE_BOOST_KM_FILTER("km_filter_example"),
    MODEL("dev_model_center_test"),
    PROMPTS("prompts");

    private final String databaseName;

    KnowledgeDatabase(final String databaseName) {
        this.databaseName = databaseName;
    }

}
