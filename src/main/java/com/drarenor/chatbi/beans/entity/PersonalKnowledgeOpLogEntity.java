/*
 * Row of the personal knowledge operation log: who touched which entry, the operation type and
 * status, JSON snapshots before and after, and the tenant and application scope. @Builder needs
 * the all-args constructor here, because the explicit no-args constructor stops Lombok from
 * generating one itself.
 */
package com.drarenor.chatbi.beans.entity;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 个人知识操作日志 (scrumbi_personal_knowledge_op_log, split into monthly tables by create_time).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PersonalKnowledgeOpLogEntity {

    private Long id;

    // 知识库条目唯一标识
    private String kgId;

    private String userId;

    // OperationType value
    private String operationType;

    // OperationStatus value
    private String operationStatus;

    // 操作前内容(JSON)
    private String oldContent;

    // 操作后内容(JSON)
    private String newContent;

    private String errorMessage;

    private String applicationCode;

    private String tenantId;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
