/*
 * Tests the monthly split of the personal-knowledge operation log and the saving of analysis
 * topics, driving the endpoints through the inherited rest, post and get helpers and checking the
 * results with direct SQL. Each month table is named after the base table plus a yyyyMM suffix, so
 * the helpers rebuild those names to read from them. The migration and table-maintenance tests set
 * up rows or tables first, then call the endpoints, then assert. The topic test saves a topic,
 * reads it back, edits that read-back object and saves it again, then counts the stored rows to
 * tell updates from fresh inserts.
 */
package com.drarenor.chatbi.controller;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.WebTestBase;
import com.drarenor.chatbi.beans.entity.PersonalKnowledgeOpLogEntity;
import com.drarenor.chatbi.service.PersonalKnowledgeOpLogService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The MySQL jobs: the personal-knowledge operation log split by month, and the analysis topics.
 */
class KnowledgeOpLogTest extends WebTestBase {

    /**
     * Base log table; month tables are built from it with CREATE TABLE ... LIKE, so they share its
     * columns.
     */
    private static final String TABLE = "scrumbi_personal_knowledge_op_log";

    /**
     * The qualifier selects the originalJdbcTemplate bean, so the checks run plain SQL against the
     * same database the endpoints write to.
     */
    @Autowired
    @Qualifier("originalJdbcTemplate")
    private JdbcTemplate jdbc;

    /**
     * Used directly to save a log with a chosen createTime, which an endpoint call could not set.
     */
    @Autowired
    private PersonalKnowledgeOpLogService opLogService;

    /**
     * For 5 March 2025 this returns scrumbi_personal_knowledge_op_log_202503.
     */
    private String monthTable(LocalDate day) {
        return TABLE + "_" + day.format(DateTimeFormatter.ofPattern("yyyyMM"));
    }

    private boolean exists(String table) {
        // A non-empty result from SHOW TABLES LIKE counts as the table existing.
        return !jdbc.queryForList("SHOW TABLES LIKE ?", table).isEmpty();
    }

    @Test
    void migrateCopiesRowsIntoTheirMonthTables() {
        // A fresh kg_id per run keeps the counts below from picking up rows left in the shared
        // tables by earlier runs.
        String kgId = UUID.randomUUID().toString();
        // The current month, the previous month and a fixed past month, so the migration must
        // spread rows over three different month tables.
        LocalDate[] months = {LocalDate.now(), LocalDate.now().minusMonths(1), LocalDate.of(2025, 3, 5)};
        for (LocalDate day : months) {
            // Rows go into the unsplit base table at 10:00 of each day; the migration is what must
            // move them.
            jdbc.update("INSERT INTO " + TABLE + " (kg_id, operation_type, operation_status, create_time) VALUES (?, 'CREATE', 'SUCCESS', ?)",
                    kgId, day.atTime(10, 0));
        }
        rest.postForObject("/api/knowledge/migrate/execute", null, String.class);
        for (LocalDate day : months) {
            // Exactly one row per month table: each source row lands once, in the table for its
            // own month, and is not copied twice.
            assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM " + monthTable(day) + " WHERE kg_id = ?", Integer.class, kgId));
        }
    }

    @Test
    void monthTablesAreCreatedAheadAndDroppedAfterSixMonths() {
        // Next month's table is dropped first, so its existence afterwards proves the create
        // endpoint made it.
        String next = monthTable(LocalDate.now().plusMonths(1));
        // A table six months back is created beforehand, so its absence afterwards proves the drop
        // endpoint removed it.
        String old = monthTable(LocalDate.now().minusMonths(6));
        jdbc.execute("DROP TABLE IF EXISTS " + next);
        jdbc.execute("CREATE TABLE IF NOT EXISTS " + old + " LIKE " + TABLE);
        // Both setup steps must run before these two calls, or the assertions would pass or fail
        // regardless of the endpoints.
        rest.getForObject("/api/knowledge/migrate/create/next/month", String.class);
        rest.getForObject("/api/knowledge/migrate/drop/old/table", String.class);
        assertTrue(exists(next));
        assertFalse(exists(old));
    }

    @Test
    void addingKnowledgeLogsTheOperationInThisMonthsTable() {
        JSONObject knowledge = new JSONObject().fluentPut("applicationCode", "OPLOG_TEST").fluentPut("userId", "u-oplog")
                .fluentPut("tenantId", "t-oplog").fluentPut("kgTitle", "毛利率").fluentPut("kgContent", "毛利率=毛利/收入");
        // The add endpoint answers with code 200 in its JSON body on success.
        assertEquals(200, post("/scrumbi/personalKnowledge/add", knowledge).getIntValue("code"));
        // The newest row for this application code (highest id) is read, since earlier runs may
        // have left rows with the same code.
        List<Map<String, Object>> rows = jdbc.queryForList("SELECT operation_type, operation_status FROM "
                + monthTable(LocalDate.now()) + " WHERE application_code = 'OPLOG_TEST' ORDER BY id DESC LIMIT 1");
        assertEquals("CREATE", rows.get(0).get("operation_type"));
        assertEquals("SUCCESS", rows.get(0).get("operation_status"));

        // two months on without a restart, once the 25th-of-month task has made that month's table
        LocalDateTime later = LocalDate.now().plusMonths(2).atTime(10, 0);
        // Stands in for that task's output: without the table there would be nowhere to write the
        // later log.
        jdbc.execute("CREATE TABLE IF NOT EXISTS " + monthTable(later.toLocalDate()) + " LIKE " + TABLE);
        PersonalKnowledgeOpLogEntity laterLog = new PersonalKnowledgeOpLogEntity();
        laterLog.setKgId(UUID.randomUUID().toString());
        laterLog.setOperationType("CREATE");
        laterLog.setOperationStatus("SUCCESS");
        laterLog.setCreateTime(later);
        // The service picks the target table from createTime, so the row must appear in the table
        // two months ahead, not in the current one.
        opLogService.savePendingLog(laterLog);
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM " + monthTable(later.toLocalDate()) + " WHERE kg_id = ?",
                Integer.class, laterLog.getKgId()));
    }

    @Test
    void topicIsSavedAndReadBackWithDetailsAndPrompts() {
        // A topic with two details carrying two and one prompts, three prompts in all.
        JSONObject topic = JSONObject.parseObject("{\"name\":\"销售主题\",\"status\":1,\"topicDetailDtos\":["
                + "{\"question\":\"今年销售额\",\"topicPromptDtos\":[{\"prompt\":\"按月\"},{\"prompt\":\"按区域\"}]},"
                + "{\"question\":\"去年利润\",\"topicPromptDtos\":[{\"prompt\":\"同比\"}]}]}");
        // The save reply carries the new topic id in its data field.
        long id = post("/scrumbi/dataAnalysisDemo/V2/save", topic).getLongValue("data");
        // Detail returns a list; the saved topic is its first element.
        JSONObject saved = get("/scrumbi/dataAnalysisDemo/V2/detail?id=" + id).getJSONArray("data").getJSONObject(0);
        assertEquals("销售主题", saved.getString("name"));
        assertEquals(2, saved.getJSONArray("topicDetailDtos").size());
        // Details and prompts come back in their saved order: the first detail's second prompt is
        // the one saved second.
        assertEquals("按区域", saved.getJSONArray("topicDetailDtos").getJSONObject(0).getJSONArray("topicPromptDtos").getJSONObject(1).getString("prompt"));

        // saved again as read back, with a text changed and a detail added: its rows are updated, the new one inserted
        JSONObject detail = saved.getJSONArray("topicDetailDtos").getJSONObject(1).fluentPut("question", "去年毛利");
        // Edits the nested object in place, so the change is carried inside saved.
        detail.getJSONArray("topicPromptDtos").getJSONObject(0).put("prompt", "环比");
        saved.getJSONArray("topicDetailDtos").add(JSONObject.parseObject("{\"question\":\"本月订单\",\"topicPromptDtos\":[{\"prompt\":\"按日\"}]}"));
        post("/scrumbi/dataAnalysisDemo/V2/save", saved);
        JSONObject resaved = get("/scrumbi/dataAnalysisDemo/V2/detail?id=" + id).getJSONArray("data").getJSONObject(0);
        // Three details means the two existing ones were updated and one added; inserting
        // everything again would give five.
        assertEquals(3, jdbc.queryForObject("SELECT COUNT(*) FROM scrumbi_topic_detail WHERE topic_id = ?", Integer.class, id));
        // Prompts 2 + 1 + 1 = 4 across the three details; duplicated prompts would push this to
        // seven.
        assertEquals(4, jdbc.queryForObject("SELECT COUNT(*) FROM scrumbi_topic_prompt p JOIN scrumbi_topic_detail d ON p.detail_id = d.id"
                + " WHERE d.topic_id = ?", Integer.class, id));
        // The changed question and prompt sit at the same positions they had before the resave.
        assertEquals("去年毛利", resaved.getJSONArray("topicDetailDtos").getJSONObject(1).getString("question"));
        assertEquals("环比", resaved.getJSONArray("topicDetailDtos").getJSONObject(1).getJSONArray("topicPromptDtos").getJSONObject(0).getString("prompt"));
        assertEquals("按日", resaved.getJSONArray("topicDetailDtos").getJSONObject(2).getJSONArray("topicPromptDtos").getJSONObject(0).getString("prompt"));
    }
}
