package com.drarenor.chatbi.beans.pojos.gpt;

import java.util.List;

import lombok.Data;

/**
 * A table of the model center, written into the vector knowledge base.
 */
@Data
public class ModelAI {

    private String tableName;

    private String datasourceId;

    private List<FieldModelAI> schema;
}
