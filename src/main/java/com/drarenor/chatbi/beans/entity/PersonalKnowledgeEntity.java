/*
 * Holds one knowledge entry scoped by user, tenant and application code; Lombok generates
 * accessors, equals/hashCode, toString, a builder and both constructors.
 */
package com.drarenor.chatbi.beans.entity;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes the fields in declaration order, so reordering fields changes its
 * parameter order.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PersonalKnowledgeEntity {
    // 知识库条目唯一标识
    private String kgId;

    // 所属用户ID
    private String userId;

    // 所属租户ID
    private String tenantId;

    // 所属应用编码
    private String applicationCode;

    // 知识库条目标题
    private String kgTitle;

    // 知识库条目关键字
    private List<String> kgKeywords;

    // 知识库内容
    private String kgContent;

    // 创建时间
    private Date createTime;

    // 更新时间
    private Date updateTime;

    // 最后一次被使用的时间
    private Date lastUsedTime;

    // 创建人
    private String createBy;

    // 更新人
    private String updateBy;
}
