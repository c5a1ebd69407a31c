/*
 * Lombok data holder grouping a question with its intention, data source, schema, detail and chart
 * text.
 */
package com.drarenor.chatbi.beans;

import lombok.Data;

@Data
public class GptInformation {

    private String question;

    private String intention;

    private String dataSourceId;

    private String dataSourceName;

    private String schema;

    private String detail;

    private String chartBase;

}
