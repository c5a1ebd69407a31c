/*
 * Wraps two MyBatis-Plus mappers: one over report relation rows, which carry a report type, user,
 * tenant and lock fields, and one over report rows that point back to a relation through a
 * relation id. Relations are listed by file URL for common reports or by user and tenant for a
 * user's own reports. A relation is locked or released by setting its lock fields and writing it
 * back by id. Report rows are batch inserted, listed or deleted by relation id, and looked up by
 * table name to get a sheet name.
 */
package com.drarenor.chatbi.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.drarenor.chatbi.beans.entity.UserReportRelationEntity;
import com.drarenor.chatbi.beans.entity.UserReportsEntity;
import com.drarenor.chatbi.common.enums.ReportTypeEnum;
import com.drarenor.chatbi.mapper.mysql.readAndWrite.UserReportRelationMapper;
import com.drarenor.chatbi.mapper.mysql.readAndWrite.UserReportsMapper;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReportService {
    private static final Logger log = LoggerFactory.getLogger(ReportService.class);
    /**
     * Mapper for relation rows; every relation query and both lock updates go through it.
     */
    @Autowired
    private UserReportRelationMapper userReportRelationMapper;
    /**
     * Mapper for report rows, tied to a relation through their relation id column.
     */
    @Autowired
    private UserReportsMapper userReportsMapper;

    /**
     * @description: 获取平台的报告列表
     */
    public List<UserReportRelationEntity> selectCommonReport(String url) {
        // Filters only on file URL and the common report type, with no user or tenant condition,
        // so every caller asking for the same URL gets the same rows.
        LambdaQueryWrapper<UserReportRelationEntity> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper
                .eq(UserReportRelationEntity::getFileUrl, url)
                .eq(UserReportRelationEntity::getReportType, ReportTypeEnum.COMMON.getCode());
        return userReportRelationMapper.selectList(queryWrapper);
    }

    /**
     * @description: 获取用户自己的报告列表
     */
    public List<UserReportRelationEntity> selectUserReport(String userId, String tenantId) {
        // The three conditions are ANDed: only the user's USER-type rows within this one tenant,
        // so the same user's rows in another tenant are not returned.
        LambdaQueryWrapper<UserReportRelationEntity> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(UserReportRelationEntity::getUserId, userId)
                .eq(UserReportRelationEntity::getTenantId, tenantId)
                .eq(UserReportRelationEntity::getReportType, ReportTypeEnum.USER.getCode());
        List<UserReportRelationEntity> userReportRelationEntities = null;
        userReportRelationEntities = userReportRelationMapper.selectList(queryWrapper);
        return userReportRelationEntities;
    }

    /**
     * @description: 保存报告
     */
    public void insertReportRelation(UserReportRelationEntity userReportRelationEntity) {
        userReportRelationMapper.insert(userReportRelationEntity);
    }

    public String selectByUserIdAndTenantId(String userId, String tenantId) {
        return userReportRelationMapper.selectByUserIdAndTenantId(userId, tenantId);
    }

    public int updateById(UserReportRelationEntity userReportRelationEntity) {
        return userReportRelationMapper.updateById(userReportRelationEntity);
    }

    /**
     * Sets status "0" on the caller's own object before writing it by id, so the passed entity is
     * changed as well; its lock time is left untouched.
     */
    public int releaseLock(UserReportRelationEntity userReportRelationEntity) {
        userReportRelationEntity.setLockStatus("0");
        return userReportRelationMapper.updateById(userReportRelationEntity);
    }

    /**
     * @description: 加锁
     */
    public int lock(UserReportRelationEntity userReportRelationEntity) {
        // Sets status "1" and the current time on the passed entity, then writes it by id; the
        // lock status already in the table is not checked, and the result is the row count from
        // updateById.
        userReportRelationEntity.setLockStatus("1");
        userReportRelationEntity.setLockTime(new Date());
        return userReportRelationMapper.updateById(userReportRelationEntity);
    }

    public void batchInsertReport(List<UserReportsEntity> userReportsEntitys) {
        // Null or empty input returns without calling the batch insert.
        if (CollectionUtils.isEmpty(userReportsEntitys)) {
            return;
        }

        userReportsMapper.batchInsert(userReportsEntitys);
    }

    public void deleteByRelationId(Integer relationId) {
        // A null relation id deletes nothing.
        if (Objects.isNull(relationId)) {
            return;
        }

        LambdaQueryWrapper<UserReportsEntity> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(UserReportsEntity::getRelationId, relationId);
        // Rows are read first only to collect their primary keys, which are then deleted by id;
        // the empty check skips the delete call when the relation has no reports.
        List<UserReportsEntity> list = userReportsMapper.selectList(queryWrapper);
        if (CollectionUtils.isNotEmpty(list)) {
            userReportsMapper.deleteBatchIds(list.stream().map(UserReportsEntity::getId).collect(Collectors.toList()));
        }
    }

    public List<UserReportsEntity> getUserReportsByUseIdAndTenantId(String userId, String tenantId) {
        return userReportsMapper.getUserReportsByUseIdAndTenantId(userId, tenantId);
    }

    public List<UserReportsEntity> selectReportByRelationId(Integer relationId) {
        if (Objects.isNull(relationId)) {
            // Returns null rather than an empty list for a null id, so callers must check for null
            // as well as for an empty result.
            return null;
        }

        LambdaQueryWrapper<UserReportsEntity> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(UserReportsEntity::getRelationId, relationId);
        return userReportsMapper.selectList(queryWrapper);
    }

    public List<UserReportsEntity> selectReportByRelationIds(List<Integer> relationIds) {
        if (CollectionUtils.isEmpty(relationIds)) {
            // A null or empty id list also gives null; otherwise one IN query returns the reports
            // of all given relations together.
            return null;
        }

        LambdaQueryWrapper<UserReportsEntity> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.in(UserReportsEntity::getRelationId, relationIds);
        return userReportsMapper.selectList(queryWrapper);
    }

    public String getSheetNameByTableName(String tableName) {
        LambdaQueryWrapper<UserReportsEntity> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(UserReportsEntity::getTableName, tableName);
        // selectOne expects at most one row per table name; MyBatis-Plus raises an exception when
        // several match, and null is returned when none does.
        UserReportsEntity userReportsEntity = userReportsMapper.selectOne(queryWrapper);
        if (null != userReportsEntity) {
            return userReportsEntity.getSheetName();
        }

        return null;
    }
}
