package com.drarenor.chatbi.beans;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * A MySQL table designed by the model from sample sheet data (prompts CreateDDL / ReCreateDDL).
 * The model replies with JSON of this shape:
 * <pre>
 * {"tableName": "sales_order", "tableComment": "销售订单",
 *  "columns": [{"name": "order_no", "type": "VARCHAR(64)", "comment": "订单号"}, ...]}
 * </pre>
 * The columns follow the order of the sheet columns and the comment holds the original header.
 * The DDL adds an auto-increment "id" primary key first, which the report readers rely on (sample
 * rows are read by id, and inserts list every column but id).
 */
@Data
public class TableSchema {

    private String tableName;

    private String tableComment;

    private List<ColumnSchema> columns;

    @Data
    public static class ColumnSchema {
        private String name;
        /**
         * MySQL column type, e.g. VARCHAR(255), INT, DECIMAL(18,2), DATE
         */
        private String type;
        private String comment;
    }

    /**
     * Reads the model's reply.
     */
    public static TableSchema createDDL(String ddlJson) {
        return JSONObject.parseObject(ddlJson, TableSchema.class);
    }

    /**
     * Reads the model's reply for the given table name and returns {ddl, types}: the CREATE TABLE
     * statement and the upper-case type of each sheet column in order (the id column excluded).
     */
    public static JSONObject createDDL(String ddlJson, String tableName) {
        TableSchema tableSchema = createDDL(ddlJson);
        tableSchema.setTableName(tableName);
        JSONObject result = new JSONObject();
        result.put("ddl", tableSchema.getDdl());
        result.put("types", tableSchema.getColumns().stream()
                .map(column -> column.getType().trim().toUpperCase())
                .collect(Collectors.toList()));
        return result;
    }

    /**
     * The CREATE TABLE statement for the current table name and columns; it is also serialized as
     * "ddl".
     */
    public String getDdl() {
        StringBuilder ddl = new StringBuilder("CREATE TABLE `").append(identifier(tableName)).append("` (\n")
                .append("  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY");
        for (ColumnSchema column : columns) {
            ddl.append(",\n  `").append(identifier(column.getName())).append("` ").append(column.getType().trim());
            if (StringUtils.isNotBlank(column.getComment())) {
                ddl.append(" COMMENT '").append(literal(column.getComment())).append("'");
            }
        }
        ddl.append("\n)");
        if (StringUtils.isNotBlank(tableComment)) {
            ddl.append(" COMMENT='").append(literal(tableComment)).append("'");
        }
        return ddl.append(";").toString();
    }

    private static String identifier(String name) {
        return name.trim().replace("`", "");
    }

    private static String literal(String text) {
        return text.replace("\\", "\\\\").replace("'", "''");
    }
}
