/*
 * Writes the personal knowledge operation log and manages its monthly physical tables. insert and
 * updateById use the logical table name and include create_time; insert writes the generated key
 * back into entity.id. updateById matches on both id and create_time and changes only non-null
 * fields, so at least one field must be set or the SET clause is empty. createCurrentMonthTable
 * clones the base table's structure with LIKE, so it must run before dropSourceTable removes that
 * base table. batchInsertMonthTable sends one multi-row INSERT to a named physical table and needs
 * a non-empty list.
 */
package com.drarenor.chatbi.mapper.mysql.shardingSphere.readAndWrite;

import com.drarenor.chatbi.beans.entity.PersonalKnowledgeOpLogEntity;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

/**
 * 个人知识操作日志Mapper（适配分库分表）
 */
public interface PersonalKnowledgeOperateLogMapper {

    /**
     * 新增日志记录（手动指定create_time，供ShardingSphere路由）
     * @param logEntity 日志实体
     * @return 影响行数
     */
    @Insert({
            "INSERT INTO scrumbi_personal_knowledge_op_log (",
            "  kg_id, user_id, operation_type, operation_status,",
            "  old_content, new_content, error_message,",
            "  application_code, tenant_id, create_time, update_time",
            ") VALUES (",
            "  #{entity.kgId}, #{entity.userId}, #{entity.operationType}, #{entity.operationStatus},",
            "  #{entity.oldContent}, #{entity.newContent}, #{entity.errorMessage},",
            "  #{entity.applicationCode}, #{entity.tenantId}, #{entity.createTime}, #{entity.updateTime}",           ")"
    })
    @Options(useGeneratedKeys = true, keyProperty = "entity.id", keyColumn = "id")
    int insert(@Param("entity") PersonalKnowledgeOpLogEntity logEntity);

    /**
     * 更新日志记录（必须传create_time，ShardingSphere会自动路由到正确分片）
     * @param logEntity 日志实体
     * @return 影响行数
     */
    @Update({
            "<script>",
            "UPDATE scrumbi_personal_knowledge_op_log",
            "<set>",
            "  <if test='entity.kgId != null'>kg_id = #{entity.kgId},</if>",
            "  <if test='entity.userId != null'>user_id = #{entity.userId},</if>",
            "  <if test='entity.operationType != null'>operation_type = #{entity.operationType},</if>",
            "  <if test='entity.operationStatus != null'>operation_status = #{entity.operationStatus},</if>",
            "  <if test='entity.oldContent != null'>old_content = #{entity.oldContent},</if>",
            "  <if test='entity.newContent != null'>new_content = #{entity.newContent},</if>",
            "  <if test='entity.errorMessage != null'>error_message = #{entity.errorMessage},</if>",
            "  <if test='entity.applicationCode != null'>application_code = #{entity.applicationCode},</if>",
            "  <if test='entity.tenantId != null'>tenant_id = #{entity.tenantId},</if>",
            "</set>",
            "WHERE id = #{entity.id} AND create_time = #{entity.createTime}",
            "</script>"
    })
    int updateById(@Param("entity") PersonalKnowledgeOpLogEntity logEntity);


    /**
     * 仅创建数据库当前月分表
     * @param tableName 分表名
     */
    @Update("CREATE TABLE IF NOT EXISTS ${tableName} LIKE `scrumbi_personal_knowledge_op_log`")
    void createCurrentMonthTable(@Param("tableName")String tableName);

    /**
     * 批量INSERT数据到数据库当月分表
     * @param tableName 分表名
     * @param logEntities 待插入日志列表
     * @return 插入影响行数
     */
    @Insert({
            "<script>",
            "INSERT INTO ${tableName} (",
            "  kg_id, user_id, operation_type, operation_status,",
            "  old_content, new_content, error_message, application_code, tenant_id, create_time, update_time",
            ") VALUES ",
            "<foreach collection='list' item='item' separator=','>",
            "  (",
            "    #{item.kgId}, #{item.userId}, #{item.operationType}, #{item.operationStatus}," +
                    "     #{item.oldContent}, #{item.newContent}, #{item.errorMessage}," +
                    " #{item.applicationCode}, #{item.tenantId}, #{item.createTime}, #{item.updateTime}",
            "  )",
            "</foreach>",
            "</script>"
    })
    int batchInsertMonthTable(@Param("tableName") String tableName,
                              @Param("list") List<PersonalKnowledgeOpLogEntity> logEntities);


    /**
     * 仅删除源表（不存在时忽略）
     */
    @Update("DROP TABLE IF EXISTS scrumbi_personal_knowledge_op_log")
    void dropSourceTable();

    /**
     * The monthly cleanup calls this with a name such as scrumbi_personal_knowledge_op_log_ plus a
     * yyyyMM suffix. The name is spliced verbatim because identifiers cannot be bound as
     * parameters. IF EXISTS makes dropping an already absent month a no-op rather than an error.
     */
    @Update("DROP TABLE IF EXISTS ${tableName}")
    void dropTable(@Param("tableName") String tableName);
}
