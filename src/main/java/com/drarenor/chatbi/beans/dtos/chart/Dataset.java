/*
 * Plain dataset record with description, id, name, field schema list and language bundle. Lombok
 * @Data adds equals, hashCode and toString, while the hand-written getters and setters take the
 * place of the ones it would generate.
 */
package com.drarenor.chatbi.beans.dtos.chart;

import lombok.Data;

import java.util.List;

@Data
public class Dataset {

    private String datasetDesc;
    private String datasetId;
    private String datasetName;
    /**
     * The getter and setter pass this list reference through unchanged, so a caller's edits to the
     * returned list show up here.
     */
    private List<FieldSchema> fieldSchema;
    private DatasetLang lang;

    // Getters and Setters
    public String getDatasetDesc() {
        return datasetDesc;
    }

    public void setDatasetDesc(String datasetDesc) {
        this.datasetDesc = datasetDesc;
    }

    public String getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    public String getDatasetName() {
        return datasetName;
    }

    public void setDatasetName(String datasetName) {
        this.datasetName = datasetName;
    }

    public List<FieldSchema> getFieldSchema() {
        return fieldSchema;
    }

    public void setFieldSchema(List<FieldSchema> fieldSchema) {
        this.fieldSchema = fieldSchema;
    }

    public DatasetLang getLang() {
        return lang;
    }

    public void setLang(DatasetLang lang) {
        this.lang = lang;
    }
}
