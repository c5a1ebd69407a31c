/*
 * Keeps the monthly physical tables of the personal knowledge operation log rolling. On the 25th
 * at 02:00 it creates next month's table, and on the 1st at 02:00 it drops the table from six
 * months back. Both tasks build the table name by appending a yyyyMM suffix to the same base name,
 * and they send all DDL through PersonalKnowledgeOperateLogMapper.
 */
package com.drarenor.chatbi.corn;

import cn.hutool.core.date.DateUtil;

import com.drarenor.chatbi.aop.KnowledgeOperationLogAspect;
import com.drarenor.chatbi.mapper.mysql.shardingSphere.readAndWrite.PersonalKnowledgeOperateLogMapper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class PersonalKnowledgeOperateLogScheduledTask {

    private static final Logger log = LoggerFactory.getLogger(PersonalKnowledgeOperateLogScheduledTask.class);

    @Autowired
    private PersonalKnowledgeOperateLogMapper personalKnowledgeOperateLogMapper;
    @Autowired
    private KnowledgeOperationLogAspect knowledgeOperationLogAspect;

    // 定时任务1：每月1号凌晨2点，删除“当前日期-6月”的表（只删表）
    @Scheduled(cron = "0 0 2 1 * ?")
    public void archiveOldLogData() {
        // 仅删除当前日期往前推6个月的表
        LocalDate archiveMonth = LocalDate.now().minusMonths(6);
        // Worked example: a run in March subtracts six months and lands on September of the
        // previous year, so the suffix ends in 09. Only that one month is targeted, so a skipped
        // run leaves its month's table in place.
        String onlineTableName = "scrumbi_personal_knowledge_op_log_" + archiveMonth.format(DateTimeFormatter.ofPattern("yyyyMM"));

        // 删除在线库过期分表
        personalKnowledgeOperateLogMapper.dropTable(onlineTableName);
        // DROP TABLE IF EXISTS raises no error for a missing table, so this is logged even when
        // nothing was dropped. There is no catch here, so any other failure propagates to the
        // scheduler.
        log.info("删除在线库过期分表：{}", onlineTableName);
    }



    // 定时任务2：每月25号凌晨2点，创建下个月分表
    @Scheduled(cron = "0 0 2 25 * ?")
    public void createNextMonthTable() {
        try {
            // 1. 计算下个月分表名
            Date nextMonth = DateUtil.offsetMonth(new Date(), 1);
            String nextMonthStr = DateUtil.format(nextMonth, "yyyyMM");
            // In December offsetMonth rolls into January, so the yyyyMM suffix carries the next
            // year.
            String nextMonthTable = "scrumbi_personal_knowledge_op_log_" + nextMonthStr;

            // 2. 判重：存在则跳过
            boolean exists = knowledgeOperationLogAspect.isTableExists(nextMonthTable);
            if (exists) {
                log.info("下个月分表已存在，无需创建：{}", nextMonthTable);
                return;
            }

            // 3. 创建分表
            personalKnowledgeOperateLogMapper.createCurrentMonthTable(nextMonthTable);
            log.info("成功创建下个月分表：{}", nextMonthTable);

        } catch (Exception e) {
            log.error("定时创建下个月分表失败", e);
        }
    }


    public void manualCreateNextMonthTable() {
        createNextMonthTable();
    }

}
