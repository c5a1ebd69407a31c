/*
 * Read-only MyBatis queries that inspect tables by name and run caller-built SELECT text. Every
 * ${} value is spliced verbatim into the SQL; only #{tableName} in queryTableStructureInfo is
 * bound as a parameter.
 */
package com.drarenor.chatbi.mapper.mysql.onlyRead;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface ReportReadMapper {
    @Select("SHOW COLUMNS FROM ${tableName}")
    List<Map<String, Object>> getTableSchema(@Param("tableName") String tableName);

    /**
     * sampleIndexs follows IN as raw text, so it must carry its own parentheses, e.g. "(1,5,9)".
     */
    @Select("SELECT * FROM ${tableName} WHERE ID IN ${sampleIndexs}")
    List<LinkedHashMap<String, Object>> getExampleData(@Param("tableName") String tableName , @Param("sampleIndexs") String sampleIndexs);

    @Select("${dml}")
    List<LinkedHashMap<String, Object>> selectByGpt(@Param("dml") String dml);

    /**
     * Filters on TABLE_NAME alone, so same-named tables in other schemas add rows.
     */
    @Select("SELECT COLUMN_NAME as field,COLUMN_TYPE as type, COLUMN_COMMENT as comment FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = #{tableName}")
    List<LinkedHashMap<String, Object>> queryTableStructureInfo(@Param("tableName") String tableName);

    @Select("SHOW CREATE TABLE  ${tableName}")
    Map<String, String> getCreatTableSQL(@Param("tableName") String tableName);

    @Select("SELECT count(*) FROM ${tableName}")
    Integer getCount(@Param("tableName") String tableName);
}
