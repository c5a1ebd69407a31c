/*
 * Writes personal-knowledge operation-log rows. Each method runs in its own new transaction, so a
 * log row commits or rolls back independently of the caller's transaction. The id that
 * savePendingLog returns is what updateLogStatus needs later to update the same row.
 */
package com.drarenor.chatbi.service;

import com.drarenor.chatbi.beans.entity.PersonalKnowledgeOpLogEntity;
import com.drarenor.chatbi.mapper.mysql.shardingSphere.readAndWrite.PersonalKnowledgeOperateLogMapper;

import java.time.LocalDateTime;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PersonalKnowledgeOpLogService {

    @Autowired
    private PersonalKnowledgeOperateLogMapper personalKnowledgeOperateLogMapper;

    /**
     * 保存待处理日志，独立事务
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Long savePendingLog(PersonalKnowledgeOpLogEntity opLog) {
        personalKnowledgeOperateLogMapper.insert(opLog);
        // The id is read back from the entity after the insert; it is whatever the mapper set on
        // it.
        return opLog.getId();
    }

    /**
     * 更新操作日志状态，独立事务，避免受主事务影响
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updateLogStatus(PersonalKnowledgeOpLogEntity opLog) {
        // 确保日志存在且有效
        if (Objects.isNull(opLog) || Objects.isNull(opLog.getId())) {
            // A null log or a log without an id is silently ignored, and no row is touched.
            return;
        }

        // 设置更新时间
        opLog.setUpdateTime(LocalDateTime.now());

        // 执行更新
        personalKnowledgeOperateLogMapper.updateById(opLog);
    }
}
