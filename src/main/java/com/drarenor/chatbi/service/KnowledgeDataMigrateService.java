/*
 * Copies every row of the personal-knowledge operation-log table into per-month tables.
 * selectOriginalTableData reads the rows through the JdbcTemplate qualified as
 * originalJdbcTemplate, and migrateData groups them by the month of their creation time. For each
 * month, migrateData asks the mapper to create a suffixed table and then batch-inserts that
 * month's rows into it. Any failure along the way is logged and rethrown as IllegalStateException.
 */
package com.drarenor.chatbi.service;

import cn.hutool.core.date.DateUtil;

import com.drarenor.chatbi.beans.entity.PersonalKnowledgeOpLogEntity;
import com.drarenor.chatbi.mapper.mysql.shardingSphere.readAndWrite.PersonalKnowledgeOperateLogMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class KnowledgeDataMigrateService {

    private static final Logger log = LoggerFactory.getLogger(KnowledgeDataMigrateService.class);

    @Autowired
    private PersonalKnowledgeOperateLogMapper personalKnowledgeOperateLogMapper;

    @Autowired
    @Qualifier("originalJdbcTemplate")
    private JdbcTemplate originalJdbcTemplate;



    /**
     * Runs one unfiltered query, so the whole table is held in memory. BeanPropertyRowMapper fills
     * entity properties from columns whose names match.
     */
    public List<PersonalKnowledgeOpLogEntity> selectOriginalTableData() {
        String sql = "SELECT * FROM scrumbi_personal_knowledge_op_log";
        return originalJdbcTemplate.query(sql,
                new BeanPropertyRowMapper<>(PersonalKnowledgeOpLogEntity.class));
    }

    public void migrateData() {

        try {
            // 1. 获取需要迁移的表名
            String sourceTable = "scrumbi_personal_knowledge_op_log";

            // 2. 查询原表所有数据(单表查询)
            List<PersonalKnowledgeOpLogEntity> allData = selectOriginalTableData();

            // Returning here means no month table is created when the source table is empty.
            if (allData.isEmpty()) {
                log.info("原表无数据，无需迁移");
                return;
            }

            // 3. 按月分组数据
            Map<String, List<PersonalKnowledgeOpLogEntity>> monthGroup = allData.stream()
                    .collect(Collectors.groupingBy(
                            entity -> DateUtil.format(entity.getCreateTime(), "yyyyMM")
                    ));

            // 4. 分月迁移数据
            Map<String, Integer> migrateCount = new HashMap<>();

            // Each group key is a six-digit year-and-month string, so a group with key K goes to
            // table scrumbi_personal_knowledge_op_log_K. The table is created before the insert so
            // that the insert has a target.
            for (Map.Entry<String, List<PersonalKnowledgeOpLogEntity>> entry : monthGroup.entrySet()) {
                String month = entry.getKey();
                List<PersonalKnowledgeOpLogEntity> monthData = entry.getValue();

                // 设置物理表名
                String monthTable = sourceTable + "_" + month;

                // 4.1 创建月表
                personalKnowledgeOperateLogMapper.createCurrentMonthTable(monthTable);

                // 4.2 迁移数据
                personalKnowledgeOperateLogMapper.batchInsertMonthTable(monthTable, monthData);

                migrateCount.put(monthTable, monthData.size());
                // The count logged here is the size of one month group; these sizes add up to
                // allData.size(), which is reported at the end.
                log.info("迁移 {} 条数据到 {} 表", monthData.size(), monthTable);
            }

            log.info("数据迁移完成，共迁移 " + allData.size() + " 条数据");

        } catch (Exception e) {
            log.error("数据迁移失败", e);
            // Checked and unchecked failures are both wrapped, with the original exception kept as
            // the cause.
            throw new IllegalStateException("数据迁移失败", e);
        }
    }
}
