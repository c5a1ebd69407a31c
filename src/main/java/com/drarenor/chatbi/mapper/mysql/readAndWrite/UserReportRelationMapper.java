/*
 * Looks up the id of the user-report relation for one user within one tenant.
 */
package com.drarenor.chatbi.mapper.mysql.readAndWrite;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.chatbi.beans.entity.UserReportRelationEntity;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface UserReportRelationMapper extends BaseMapper<UserReportRelationEntity> {
    /**
     * A single String result yields null when no row matches, and MyBatis throws if more than one
     * row matches.
     */
    @Select("SELECT id FROM scrumbi_user_report_relation WHERE user_id = #{userId} AND tenant_id = #{tenantId}")
    String selectByUserIdAndTenantId(@Param("userId") String userId,
                                     @Param("tenantId") String tenantId);

}
