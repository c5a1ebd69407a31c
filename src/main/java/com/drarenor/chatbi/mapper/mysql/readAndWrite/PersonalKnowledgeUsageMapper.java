/*
 * Counts how often each personal knowledge item is used, on top of the generic MyBatis-Plus CRUD
 * methods.
 */
package com.drarenor.chatbi.mapper.mysql.readAndWrite;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.chatbi.beans.entity.PersonalKnowledgeUsageEntity;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface PersonalKnowledgeUsageMapper extends BaseMapper<PersonalKnowledgeUsageEntity> {
    /**
     * The first call for a kgId inserts a count of 1; later calls hit the duplicate key and add 1
     * to the stored count.
     */
    @Insert("INSERT INTO scrumbi_personal_knowledge_usage (kg_id, usage_count) VALUES (#{kgId}, 1) ON DUPLICATE KEY UPDATE usage_count = usage_count + 1 ")
    Integer updateUsageCount(@Param("kgId") String kgId  );
}
