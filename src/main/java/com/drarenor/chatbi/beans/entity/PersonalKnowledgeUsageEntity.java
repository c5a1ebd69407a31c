package com.drarenor.chatbi.beans.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 个人知识使用次数, one row per knowledge entry (kg_id is the unique key).
 */
@Data
@TableName("scrumbi_personal_knowledge_usage")
public class PersonalKnowledgeUsageEntity {

    @TableId(value = "kg_id", type = IdType.INPUT)
    private String kgId;

    private Integer usageCount;
}
