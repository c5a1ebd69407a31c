/*
 * MyBatis-Plus mapper for user report rows, with a bulk insert, a full listing and a per-user,
 * per-tenant lookup.
 */
package com.drarenor.chatbi.mapper.mysql.readAndWrite;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.chatbi.beans.entity.UserReportsEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface UserReportsMapper extends BaseMapper<UserReportsEntity> {
    void batchInsert(List<UserReportsEntity> userReports);

    List<UserReportsEntity> selectAll();


    List<UserReportsEntity> getUserReportsByUseIdAndTenantId(@Param("userId") String userId, @Param("tenantId") String tenantId);
}
