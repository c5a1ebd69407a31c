/*
 * Exposes manual triggers for personal knowledge data upkeep: one endpoint runs the history data
 * migration through the migration service, and two call methods of the scheduled task directly,
 * one creating next month's table and one archiving old log data.
 */
package com.drarenor.chatbi.controller;

import com.drarenor.chatbi.corn.PersonalKnowledgeOperateLogScheduledTask;
import com.drarenor.chatbi.service.KnowledgeDataMigrateService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/knowledge/migrate")
@Api(value = "PersonalKnowledgeController", tags = "个人知识数据处理")
public class KnowledgeDataMigrateController {
    private final KnowledgeDataMigrateService migrateService;
    private final PersonalKnowledgeOperateLogScheduledTask tableCreateScheduler;

    /**
     * Both collaborators are injected through the constructor and kept in final fields.
     */
    public KnowledgeDataMigrateController(KnowledgeDataMigrateService migrateService,
                                          PersonalKnowledgeOperateLogScheduledTask tableCreateScheduler) {
        this.migrateService = migrateService;
        this.tableCreateScheduler = tableCreateScheduler;
    }

    @PostMapping("/execute")
    @ApiOperation("执行历史数据迁移")
    public void executeMigrate() {
        // Nothing is returned, so the response carries no migration result and failures surface
        // only as exceptions from the service.
        migrateService.migrateData();
    }

    @GetMapping("/create/next/month")
    @ApiOperation(value = "测试使用，手动立即创建下个月的表")
    public void manualCreateNextMonthTable() {
        tableCreateScheduler.manualCreateNextMonthTable();
    }

    @GetMapping("/drop/old/table")
    @ApiOperation(value = "测试使用，手动立即删除6个月之前的表")
    public void archiveOldLogData() {
        tableCreateScheduler.archiveOldLogData();
    }
}
