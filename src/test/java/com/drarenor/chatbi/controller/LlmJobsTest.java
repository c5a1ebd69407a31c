/*
 * Exercises endpoints whose replies come from the language-model layer, comparing each reply with
 * JSON fixtures read from data/misc on the classpath. The body helper parses a fixture into a
 * JSONObject or a JSONArray, and callers cast it to the type they expect. postRaw keeps the reply
 * as a string so that server-sent event streams can be split by the events helper into event-name
 * and data pairs. Some tests chain several steps: they store data through one endpoint, fetch ids
 * or counts with JDBC, then check a second endpoint against those values. One test captures
 * console output and checks the lines logged by the convertor self-tests.
 */
package com.drarenor.chatbi.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.WebTestBase;
import com.drarenor.chatbi.beans.pojos.ReportV2Dto;
import com.drarenor.chatbi.service.AnalysisReportService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs that run through the LLM stand-in: the single prompt calls, the DDL design, the attribution report stream,
 * the personal-knowledge update, the convertor self-tests and the lite (report / uploaded sheet) chats.
 */
class LlmJobsTest extends WebTestBase {

    /**
     * Plain SQL access, used to read back ids and row counts that the endpoints do not return.
     */
    @Autowired
    @Qualifier("originalJdbcTemplate")
    private JdbcTemplate jdbc;

    /**
     * Called directly to upload a sheet before the V2 lite chat test.
     */
    @Autowired
    private AnalysisReportService analysisReportService;

    /**
     * Reads the whole resource and decodes it as UTF-8, so the Chinese text in the fixtures stays
     * intact.
     */
    private static String text(String name) throws IOException {
        return new String(new ClassPathResource("data/misc/" + name).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Object body(String name) throws IOException {
        // Returns a JSONObject or a JSONArray depending on the file; callers cast to the shape
        // they know the fixture has.
        return JSON.parse(text(name));
    }

    /** The raw reply (an event stream for the SSE endpoints), sent with the test token. */
    private String postRaw(String path, Object body) {
        // The body is serialized to a JSON string by hand and the reply is kept as a string, so a
        // text/event-stream reply is not parsed as JSON.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Same token and routing key as the base helpers send, so these calls authenticate in the
        // same way.
        headers.set("token", "test-token");
        headers.set("routerKey", "test-tenant");
        return rest.postForObject(path, new HttpEntity<>(JSONObject.toJSONString(body), headers), String.class);
    }

    /** The server-sent events of a stream, each as {event, data}. */
    private static List<JSONObject> events(String stream) {
        List<JSONObject> events = new ArrayList<>();
        // Events are separated by blank lines, and each line within an event is a field.
        for (String block : stream.split("\n\n")) {
            JSONObject event = new JSONObject();
            for (String line : block.split("\n")) {
                if (line.startsWith("event:")) {
                    // Only the "event:" prefix is cut, with no trimming, so the names compared
                    // below must match exactly what follows the colon.
                    event.put("event", line.substring(6));
                } else if (line.startsWith("data:")) {
                    // Each data line must hold a JSON object or parsing throws; if an event has
                    // several data lines, the last one wins.
                    event.put("data", JSONObject.parseObject(line.substring(5)));
                }
            }
            // Blocks with no event line, such as an empty trailing block, are dropped, so the list
            // indexes below count only named events.
            if (event.containsKey("event")) {
                events.add(event);
            }
        }
        return events;
    }

    @Test
    void singlePromptJobsAnswerFromTheirInput() throws IOException {
        // The generated function carries the prompt as a leading comment around a body that
        // returns its input unchanged.
        assertEquals("/* 按月汇总金额 */\nfunction designFunction(data) {\n  return data;\n}",
                get("/scrumbi/generatingFunctionByGpt?prompt=按月汇总金额").getString("data"));

        // The reply restates the question from the fixture and the number of result rows it holds,
        // three here.
        assertEquals("针对「2024年一季度各区域的销售金额是多少」的查询结果共 3 条数据。",
                post("/scrumbi/resultAnalysis", body("resultAnalysis.json")).getString("data"));
        // Sent without the token header to check the refusal path.
        HttpHeaders noToken = new HttpHeaders();
        noToken.setContentType(MediaType.APPLICATION_JSON);
        JSONObject refused = JSONObject.parseObject(rest.postForObject("/scrumbi/resultAnalysis",
                new HttpEntity<>(text("resultAnalysis.json"), noToken), String.class));
        // The refusal comes back as a JSON body with the reason in msg, not as an HTTP error.
        assertEquals("查询快照信息token不能为空", refused.getString("msg"));

        // The first derived business field's name and type come from the fixture's column.
        JSONObject business = post("/scrumbi/business/create", body("businessCreate.json")).getJSONArray("data").getJSONObject(0);
        assertEquals("so_amt", business.getString("name"));
        assertEquals("amount", business.getString("businessType"));

        JSONObject extInfo = post("/scrumbi/extInfo/create", body("extInfoCreate.json")).getJSONObject("data");
        assertEquals("amount", extInfo.getJSONArray("businessCreateResDtos").getJSONObject(0).getString("businessType"));
        assertEquals("[\"销售订单\"]", extInfo.getJSONObject("extInfoDto").getJSONArray("metrics").toJSONString());
        assertEquals("[\"订单金额\"]", extInfo.getJSONObject("extInfoDto").getJSONArray("entities").toJSONString());
        assertEquals("销售管理", extInfo.getJSONObject("extInfoDto").getJSONArray("modules").getJSONObject(0).getString("name"));

        // The first drilled row is expected to have quarter 2024-01.
        JSONArray drilled = post("/scrumbi/cube/dimension", body("cubeDimension.json")).getJSONArray("data");
        assertEquals("2024-01", drilled.getJSONObject(0).getString("quarter"));

        JSONObject demo = post("/scrumbi/chat/demo", body("chatDemo.json")).getJSONArray("data").getJSONObject(0);
        assertEquals("已收到问句：今年第一季度的销售额是多少", demo.getJSONObject("data").getString("reply"));
        // Intent code "1" marks the question as answered by a reply.
        assertEquals("1", demo.getJSONObject("data").getString("intent_code"));

        // The stored template still holds the raw sheetName and demoDatas placeholders, so it is
        // read before any substitution.
        String template = get("/scrumbi/prompts/content?type=datasource&name=CreateDDL").getString("content");
        assertTrue(template.contains("${sheetName}") && template.contains("${demoDatas}"), template);
    }

    @Test
    void aiMockAndPptRefineJobs() throws IOException {
        JSONObject mock = post("/scrumbi/aimock/create", body("aimockCreate.json")).getJSONObject("data");
        assertEquals(3, mock.getIntValue("dataNumber"));
        assertEquals("order_no:string,order_date:date,amount:decimal", mock.getString("schema"));
        // This test endpoint answers a fixed "123" whatever body it gets.
        assertEquals("123", post("/scrumbi/aimock/test", new JSONObject()).getString("data"));
        assertEquals(200, post("/scrumbi/aimock/report", body("aimockReport.json")).getIntValue("code"));

        JSONObject refine = (JSONObject) body("pptRefine.json");
        String refined = post("/scrumbi/ppt/refine", refine).getString("data");
        // The refine reply is itself a JSON string whose data field must equal the input's data.
        assertEquals(refine.getString("data"), JSONObject.parseObject(refined).getString("data"));
    }

    @Test
    void ddlCreateDesignsOneTablePerSheet() throws IOException {
        // The fixture holds two sheets, each with a sheetName and a list of column names.
        JSONArray sheets = (JSONArray) body("ddlCreate.json");
        JSONArray tables = post("/scrumbi/datasource/ddl/create", sheets).getJSONArray("data");
        assertEquals(2, tables.size());
        // One table per sheet, in input order, with the columns in their original order and names.
        for (int i = 0; i < 2; i++) {
            assertEquals(sheets.getJSONObject(i).getString("sheetName"), tables.getJSONObject(i).getString("sheetName"));
            assertEquals(sheets.getJSONObject(i).getJSONArray("columns").toJavaList(String.class), tables.getJSONObject(i)
                    .getJSONArray("columns").stream().map(column -> ((JSONObject) column).getString("name")).collect(Collectors.toList()));
        }
        // The second sheet's DDL is checked: it must create the table under its returned name,
        // keep the column name as the column comment, and carry the sheet's comment.
        String ddl = tables.getJSONObject(1).getString("ddl");
        assertTrue(ddl.startsWith("CREATE TABLE `" + tables.getJSONObject(1).getString("tableName") + "`"), ddl);
        assertTrue(ddl.contains("`电话` VARCHAR(255) COMMENT '电话'") && ddl.contains("COMMENT='华南客户'") && !ddl.contains("金额"), ddl);
        // Two sheets must not be given the same table name.
        assertFalse(tables.getJSONObject(0).getString("tableName").equals(tables.getJSONObject(1).getString("tableName")));
    }

    @Test
    void dataAttributionReportStreamsTheSummaryThenCompletes() throws IOException {
        JSONObject request = (JSONObject) body("dataAttributionReport.json");
        // postRaw keeps the event stream as text so each event can be checked in turn.
        List<JSONObject> events = events(postRaw("/scrumbi/dataAttribution/report", request));
        StringBuilder report = new StringBuilder();
        // Every event before the last is a message.detail chunk; the chunks joined together form
        // one JSON document.
        for (JSONObject event : events.subList(0, events.size() - 1)) {
            assertEquals("message.detail", event.getString("event"));
            report.append(event.getJSONObject("data").getString("content"));
        }
        assertEquals("scrumbi.compleate", events.get(events.size() - 1).getString("event"));
        // The joined report must equal the request's param object, so nothing is lost or reordered
        // when the content is split into chunks.
        assertEquals(request.getJSONObject("param"), JSONObject.parseObject(report.toString()));
    }

    @Test
    void personalKnowledgeUpdateRewritesTheDocumentWithNewKeywords() throws IOException {
        assertEquals(200, post("/scrumbi/personalKnowledge/add", body("personalKnowledgeAdd.json")).getIntValue("code"));
        // The month table is picked by the date in Asia/Shanghai, and the newest CREATE row of
        // MISC_APP yields the kgId of the knowledge just added.
        String kgId = jdbc.queryForObject("SELECT kg_id FROM scrumbi_personal_knowledge_op_log_"
                + LocalDate.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyyMM"))
                + " WHERE application_code = 'MISC_APP' AND operation_type = 'CREATE' ORDER BY id DESC LIMIT 1", String.class);

        JSONObject update = ((JSONObject) body("personalKnowledgeUpdate.json")).fluentPut("kgId", kgId);
        assertEquals(200, post("/scrumbi/personalKnowledge/update", update).getIntValue("code"));

        // Reads the stored search document by kgId; its fields sit under _source.
        JSONObject doc = post("/scrumbi/get/scrumbi_personal_knowledge/" + kgId, null).getJSONObject("_source");
        assertEquals("华东区域销售口径", doc.getString("kgTitle"));
        assertEquals("华东区域包含上海、杭州、南京、苏州", doc.getString("kgContent"));
        // The keywords are rebuilt from the new title alone, replacing any earlier ones.
        assertEquals("[\"华东区域销售口径\"]", doc.getJSONArray("kgKeywords").toJSONString());
        // The owner fields keep the adding user, u001, after the update.
        assertEquals("u001", doc.getString("createBy"));
        assertEquals("u001", doc.getString("userId"));

        // another user of the tenant cannot overwrite it
        rest.postForObject("/scrumbi/indexDetail/_refresh", null, String.class);
        // A token for user u002 and no routing key; the body below still claims userId u001.
        HttpHeaders otherUser = new HttpHeaders();
        otherUser.setContentType(MediaType.APPLICATION_JSON);
        otherUser.set("token", "u002-token");
        JSONObject denied = JSONObject.parseObject(rest.postForObject("/scrumbi/personalKnowledge/update",
                new HttpEntity<>(update.fluentPut("kgTitle", "改写").fluentPut("userId", "u001").toJSONString(), otherUser), String.class));
        // The overwrite is refused with code 500 in the body, and the stored title is read again
        // to show it did not change.
        assertEquals(500, denied.getIntValue("code"));
        assertEquals("华东区域销售口径", post("/scrumbi/get/scrumbi_personal_knowledge/" + kgId, null).getJSONObject("_source").getString("kgTitle"));
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void convertorSelfTestsRunThroughTheirSamples(CapturedOutput output) {
        // The self-test reports through the console; lastIndexOf finds the most recent
        // solutionSteps line.
        assertEquals(200, post("/scrumbi/testSql2Json", new JSONObject()).getIntValue("code"));
        int at = output.getOut().lastIndexOf("solutionSteps输出:");
        assertTrue(at >= 0);
        // Cuts that one line; if it were the last output with no newline after it, indexOf would
        // return -1 and substring would throw.
        String steps = output.getOut().substring(at, output.getOut().indexOf('\n', at));
        assertTrue(steps.contains("\"alias\":\"Step2\"") && steps.contains("\"overParams\""), steps);

        assertEquals(200, post("/scrumbi/testEasySql", new JSONObject()).getIntValue("code"));
        assertTrue(output.getOut().contains("combination question: mock问句"));
        // Neither self-test may log a convertor error or a business exception.
        assertFalse(output.getOut().contains("easy type convertor error") || output.getOut().contains("Business exception occurred"));
    }

    @Test
    void liteChatAnswersFromTheReport() throws IOException {
        // With explain set, the reply adds a step-by-step trace of the executors that ran.
        JSONObject reply = post("/scrumbi/chat/v1/lite", ((JSONObject) body("chatLiteV1.json")).fluentPut("explain", true));
        JSONObject answer = reply.getJSONArray("data").getJSONObject(0);
        assertEquals("1", answer.getJSONObject("data").getString("intent_code"));
        assertEquals("已根据报表回答：一季度华北区域的销售金额是多少", answer.getJSONObject("data").getString("reply"));
        // the report is looked up for the user of the IAM profile (the stand-in's first user for an unknown token)
        JSONObject appStep = reply.getJSONArray("explain").stream().map(step -> ((JSONObject) step).getJSONObject("SearchAppAndVersion4LiteExecutor"))
                .filter(Objects::nonNull).findFirst().orElseThrow();
        // The looked-up user id appears in that step's output context.
        assertEquals("u001", appStep.getJSONObject("outputContext").getString("userId"));
    }

    /**
     * The sheet is uploaded first (no endpoint does it). The stand-in's checkPermission gives conversation c001 the
     * relation id 1, so the uploaded relation must have id 1 or relation 1 must hold sheets too; the LLM stand-in chooses
     * and queries the first table of the schema the program sends, whose columns it designed from the sheet's header.
     */
    @Test
    void liteChatV2AnswersFromTheUploadedSheet() throws Exception {
        // A code of 0 means the upload succeeded; the reply lists suggested questions and one
        // result entry per sheet.
        JSONObject upload = analysisReportService.pushReportV2(JSON.parseObject(text("reportUploadV2.json"), ReportV2Dto.class), "zh_CN");
        assertEquals(0, upload.getIntValue("code"));
        assertTrue(upload.getJSONArray("sentences").contains("各区域的金额合计是多少？"), upload.toJSONString());
        JSONObject sheet = upload.getJSONArray("resultDetail").getJSONObject(0);
        String table = sheet.getString("tableName");
        // COUNT of the amount column gives the number of non-null values, which is the row count
        // the chart data must match.
        int rows = jdbc.queryForObject("SELECT COUNT(金额) FROM " + table, Integer.class);

        JSONObject question = (JSONObject) body("chatLiteV2.json");
        // With closeStream true the endpoint answers with a single JSON body instead of a stream.
        question.put("closeStream", true);
        JSONObject answer = post("/scrumbi/chat/lite", question).getJSONArray("data").getJSONObject(0);
        assertEquals(0, answer.getIntValue("code"));
        assertEquals("GRAPH", answer.getString("type"));
        assertEquals(rows, answer.getJSONObject("data").getJSONArray("data").size());
        assertTrue(answer.getJSONObject("data").getJSONArray("data").getJSONObject(0).containsKey("金额"));
        assertTrue(answer.getJSONObject("data").getString("summary").contains("「" + sheet.getString("sheetName") + "」"));

        // The same question streamed: an analysis event first, then a result event whose content
        // holds the same answer as JSON text, then a done event.
        question.put("closeStream", false);
        List<JSONObject> events = events(postRaw("/scrumbi/chat/lite", question));
        assertEquals("scrumbi.analysis", events.get(0).getString("event"));
        assertEquals("scrumbi.done", events.get(events.size() - 1).getString("event"));
        JSONObject result = events.get(events.size() - 2);
        assertEquals("scrumbi.result", result.getString("event"));
        assertEquals(rows, JSONObject.parseObject(result.getJSONObject("data").getString("content"))
                .getJSONObject("data").getJSONArray("data").size());

        // An unknown conversation has no uploaded sheet, so the answer turns into a plain REPLY
        // carrying the hint text.
        question.put("conversationId", "c404");
        question.put("closeStream", true);
        JSONObject refused = post("/scrumbi/chat/lite", question).getJSONArray("data").getJSONObject(0);
        assertEquals("REPLY", refused.getString("type"));
        assertEquals("未找到可查询的文件页签，请确认文件已上传并解析完成。", refused.getString("data"));
    }
}
