/*
 * Exercises the analyst endpoints end to end: a dataset push runs once before all tests, then each
 * test posts a JSON request file from data/analyst as tenant T001 and checks the decoded reply.
 * The report test chains calls, feeding the intent returned by intention confirmation into report
 * creation and then reading the chart it produced from the chart service by its snapshot id. The
 * knowledge test checks both the monthly operation-log table through JDBC and the stored search
 * document.
 */
package com.drarenor.chatbi.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.WebTestBase;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The analyst jobs (intention confirm and report, chart board, PPT, fluctuation and attribution, personal knowledge
 * collection) on app ANALYST_TEST of tenant T001, whose dataset ANALYST_DS_SALES is the ADT stand-in's table
 * "门店销售数据" (2025-01..04, stores 南京路店 / 中关村店 / 天河店).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AnalystJobsTest extends WebTestBase {

    /**
     * The lazy capture keeps a match inside one tag pair: in "<snapshot>A</snapshot>
     * <snapshot>B</snapshot>" the first find() gives group(1) "A".
     */
    private static final Pattern SNAPSHOT = Pattern.compile("<snapshot>(.+?)</snapshot>");

    /**
     * Used only to read the operation-log table written by the knowledge-collect endpoint.
     */
    @Autowired
    @Qualifier("originalJdbcTemplate")
    private JdbcTemplate jdbc;

    /**
     * Base URL of the chart service, used to read a stored snapshot directly rather than through
     * the application.
     */
    @Value("${adthostconfig.url}")
    private String adtUrl;

    /**
     * Request bodies are decoded as UTF-8 so their Chinese text reaches the endpoint intact.
     */
    private static String read(String file) throws IOException {
        return new String(new ClassPathResource("data/analyst/" + file).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Sends the file text unchanged with the demo token and tenant T001, and returns the raw reply
     * because report creation can answer with an event stream instead of JSON.
     */
    private String send(String path, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("token", "demo-token");
        headers.set("routerKey", "T001");
        return rest.postForObject(path, new HttpEntity<>(body, headers), String.class);
    }

    private JSONObject call(String path, String file) throws IOException {
        return JSONObject.parseObject(send(path, read(file)));
    }

    /**
     * The PER_CLASS lifecycle lets this non-static method use the injected template; it runs once,
     * and if the push fails the class's tests do not run.
     */
    @BeforeAll
    void pushSampleData() throws Exception {
        assertEquals(200, call("/scrumbi/dataSet/push", "dataset_push.json").getIntValue("code"));
        // the push writes without refresh: wait for Elasticsearch's 1 s refresh
        Thread.sleep(1500);
    }

    @Test
    void confirmedIntentIsWrittenUpAsAReportWithAnAdtChartAndStreamedAsAnAnswer() throws Exception {
        // The recognition result is kept whole so it can be sent back unchanged as the confirmed
        // intent.
        JSONObject intent = call("/scrumbi/intention/confirm", "intention_confirm.json").getJSONObject("data").getJSONObject("recognitionResult");
        assertEquals("confirm", intent.getString("type"));
        JSONObject section = intent.getJSONObject("blueprint").getJSONArray("sections").getJSONObject(0);
        assertEquals(List.of("销售额", "毛利", "订单量"), section.getJSONArray("relate_metrics").toJavaList(String.class));

        // The original request is reused with closeStream true, which makes report creation answer
        // with one JSON body, and with the confirmed intent attached.
        JSONObject request = JSONObject.parseObject(read("intention_confirm.json"))
                .fluentPut("closeStream", true).fluentPut("intentConfirmResult", intent);
        JSONObject report = JSONObject.parseObject(send("/scrumbi/report/create", request.toJSONString())).getJSONObject("data");
        assertEquals(1, report.getIntValue("successRetrievalDataSize"));
        JSONObject stream = report.getJSONObject("processStreamData");
        // the blueprint's query was answered from ADT: the 2025 sales summed per store
        String dataQuery = stream.getJSONObject("dataQuery").getString("content");
        // The exact fragment ties the answer to one store's summed sales; the whole content is the
        // failure message, showing what came back.
        assertTrue(dataQuery.contains("{\"门店\":\"天河店\",\"销售额\":682800}"), dataQuery);
        // The report text arrives in chunks; joining their message fields in order rebuilds the
        // full markdown.
        String text = stream.getJSONObject("reportGeneration").getJSONArray("content").stream()
                .map(c -> ((JSONObject) c).getString("message")).collect(Collectors.joining());
        // The markdown must open with the blueprint title as a level-one heading and carry the
        // section name as a level-two heading.
        assertTrue(text.startsWith("# " + intent.getJSONObject("blueprint").getString("title") + "\n"), text);
        assertTrue(text.contains("## " + section.getString("section") + "\n"), text);
        Matcher snapshot = SNAPSHOT.matcher(text);
        assertTrue(snapshot.find(), text);
        // the report's ```json chart block went to ADT externalGetData, which kept it under that snapshot id
        JSONObject chart = JSONObject.parseObject(rest.getForObject(adtUrl + "/api/ai/agile/report/getSnapData/" + snapshot.group(1), String.class))
                .getJSONObject("response").getJSONObject("chart");
        // The stored chart must carry the section name as title and the app code of the request.
        assertEquals(section.getString("section"), chart.getString("title"));
        assertEquals("ANALYST_TEST", chart.getString("appCode"));

        // intent is the same object already put into request, so this change shows up when request
        // is serialized again below.
        intent.put("report_type", "brief");
        String events = send("/scrumbi/report/create", request.fluentPut("closeStream", false).toJSONString());
        assertTrue(events.contains("\"content\":\"<snapshot>ADE_Snapshot--"), events);
        // Event order matters: the result event must come before the done event.
        assertTrue(events.indexOf("event:scrumbi.result") < events.indexOf("event:scrumbi.done"));
    }

    @Test
    void chartBoardIsPlannedOnTheDatasetAndLaidOut() throws Exception {
        // The board list sits two data levels deep; without the emptiness check an empty list
        // would let the loop pass with nothing checked.
        JSONArray boards = call("/scrumbi/chart/plan", "chart_plan.json").getJSONObject("data").getJSONObject("data").getJSONArray("boardDesign");
        assertFalse(boards.isEmpty());
        for (Object board : boards) {
            assertEquals("ANALYST_DS_SALES", ((JSONObject) board).getString("datasetId"));
            // Each planned board query must start with the table name followed by the metric name.
            assertTrue(((JSONObject) board).getString("query").startsWith("门店销售数据销售额"));
        }

        JSONObject layout = call("/scrumbi/layout/design", "layout_design.json").getJSONObject("data").getJSONObject("data");
        assertEquals("销售额分析看板", layout.getString("title"));
        assertEquals(List.of(0, 1), layout.getJSONArray("layout").stream().map(l -> ((JSONObject) l).getInteger("index")).collect(Collectors.toList()));
    }

    @Test
    void pptQuestionsArePlannedRegeneratedAndAssembled() throws Exception {
        JSONObject planning = call("/scrumbi/question/planning", "question_planning.json").getJSONObject("data").getJSONObject("questionPlanningRes");
        assertEquals("门店销售数据销售额经营分析汇报", planning.getString("planningTopic"));
        assertEquals(List.of("销售额"), planning.getJSONArray("measures").toJavaList(String.class));
        assertEquals("门店销售数据销售额按门店分析", planning.getJSONArray("planningQuestions").getJSONObject(1).getString("question"));
        assertEquals(List.of("ANALYST_DS_SALES"), planning.getJSONArray("planningQuestions").getJSONObject(0).getJSONArray("datasetIds").toJavaList(String.class));

        // the locked question (status 1) is kept first; a regenerated one equal to an earlier question is dropped
        List<String> regenerated = call("/scrumbi/question/reGenarate", "question_regenerate.json").getJSONObject("data")
                .getJSONObject("questionReGenerateRes").getJSONArray("planningQuestions").stream()
                .map(q -> ((JSONObject) q).getString("question")).collect(Collectors.toList());
        assertEquals("门店销售数据销售额按月趋势", regenerated.get(0));
        // Exactly two questions must remain, so a second copy of any question fails this count.
        assertEquals(2, regenerated.size(), regenerated.toString());
        assertFalse(regenerated.contains("门店销售数据按门店分析"), regenerated.toString());

        JSONObject ppt = call("/scrumbi/ppt/genarate", "ppt_genarate.json").getJSONObject("data").getJSONObject("pptContent");
        assertEquals("门店销售额经营分析汇报.pptx", ppt.getString("name"));
        // Only pages with a chartType are kept; the title-to-type map must hold exactly these two
        // entries, and two charts sharing a title would make toMap throw.
        Map<String, String> chartTypes = ppt.getJSONArray("pptData").stream().map(p -> (JSONObject) p)
                .filter(p -> p.containsKey("chartType")).collect(Collectors.toMap(p -> p.getString("title"), p -> p.getString("chartType")));
        assertEquals(Map.of("销售额月度趋势", "LINE_CHART", "销售额按门店分析", "BAR_CHART"), chartTypes);
        // The first page data holding a conclusion is taken; orElseThrow fails the test if no page
        // has one.
        String conclusion = ppt.getJSONArray("pptPage").stream().map(p -> ((JSONObject) p).getJSONObject("data"))
                .filter(d -> d.containsKey("conclusion")).findFirst().orElseThrow().getString("conclusion");
        assertTrue(conclusion.contains("天河店贡献最高，1-4月销售额682800。"), conclusion);
    }

    @Test
    void fluctuationAndAttributionBuildTheirSolutionSteps() throws Exception {
        JSONObject fluctuate = call("/scrumbi/dataAttribution/fluctuate", "fluctuate.json").getJSONObject("data");
        JSONObject step = fluctuate.getJSONArray("solutionStep").getJSONObject(0);
        // The first step must target the dataset, sum the sales amount field into ValueChange and
        // group by store name.
        assertEquals("ANALYST_DS_SALES", step.getJSONObject("datasetObject").getString("metric"));
        JSONObject change = step.getJSONObject("computeList").getJSONArray("ValueChange").getJSONObject(0);
        assertEquals("Sum", change.getString("calFunction"));
        assertEquals("sales_amount", change.getJSONArray("params").getJSONObject(0).getString("content"));
        assertEquals("store_name", step.getJSONArray("groupby").getJSONObject(0).getString("content"));
        // the prompt was asked for the clicked point's question on the dataset's fields
        assertTrue(fluctuate.getString("step").startsWith("2025年4月各门店销售额，以及环比情况"));

        JSONObject attribution = call("/scrumbi/dataAttribution", "data_attribution.json").getJSONObject("data")
                .getJSONArray("groupedSolutionSteps").getJSONObject(0);
        assertEquals("门店", attribution.getString("dimension"));
        JSONObject forward = attribution.getJSONObject("forward").getJSONArray("solutionStep").getJSONObject(0);
        JSONObject reverse = attribution.getJSONObject("reverse").getJSONArray("solutionStep").getJSONObject(0);
        assertEquals("store_name", forward.getJSONArray("groupby").getJSONObject(0).getString("content"));
        JSONObject forwardFilter = forward.getJSONObject("filter").getJSONArray("children").getJSONObject(0);
        // The forward filter compares ValueChange with gt and the reverse one with lt; forward
        // results are sorted by Step1.ValueChangeAbs descending and cut at end position 2.
        assertEquals("ValueChange", forwardFilter.getJSONObject("left").getString("content"));
        assertEquals("gt", forwardFilter.getString("operator"));
        assertEquals("lt", reverse.getJSONObject("filter").getJSONArray("children").getJSONObject(0).getString("operator"));
        assertEquals("Step1.ValueChangeAbs", forward.getJSONArray("sort").getJSONObject(0).getJSONObject("dataObject").getString("content"));
        assertEquals("desc", forward.getJSONArray("sort").getJSONObject(0).getString("order"));
        assertEquals(2, forward.getJSONObject("limit").getIntValue("endPos"));
    }

    @Test
    void collectedKnowledgeIsStoredAndLogged() throws Exception {
        // The log table is split by month: its name ends with the current year and two-digit
        // month, as the yyyyMM pattern gives.
        String table = "scrumbi_personal_knowledge_op_log_" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMM"));
        // COALESCE turns an empty table's null maximum into 0; the id taken before the call limits
        // the lookup below to rows written after it.
        long before = jdbc.queryForObject("SELECT COALESCE(MAX(id), 0) FROM " + table, Long.class);
        assertEquals(200, call("/scrumbi/datasource/personal/knowledge/collect", "personal_knowledge_collect.json").getIntValue("code"));

        // Only the newest row for the app above that id is read, so rows left by earlier runs are
        // ignored.
        Map<String, Object> log = jdbc.queryForMap("SELECT kg_id, user_id, operation_type, operation_status FROM " + table
                + " WHERE application_code = 'ANALYST_TEST' AND id > ? ORDER BY id DESC LIMIT 1", before);
        assertEquals("CREATE", log.get("operation_type"));
        assertEquals("SUCCESS", log.get("operation_status"));
        assertEquals("u001", log.get("user_id"));
        // kg_id from the log row is the document id in the personal knowledge index, read back
        // through the get endpoint.
        JSONObject doc = JSONObject.parseObject(rest.postForObject("/scrumbi/get/scrumbi_personal_knowledge/" + log.get("kg_id"), null, String.class))
                .getJSONObject("_source");
        String message = JSONObject.parseObject(read("personal_knowledge_collect.json")).getString("message");
        assertEquals(message, doc.getString("kgTitle"));
        assertEquals("u001", doc.getString("userId"));
    }

    @Test
    void askingInAnAppWithoutDatasetsGetsTheCodesReply() throws Exception {
        // An app with no datasets yields a REPLY result with the fixed message instead of a
        // recognition result.
        JSONObject reply = call("/scrumbi/intention/confirm", "intention_confirm_unknown_app.json").getJSONObject("data");
        assertEquals("REPLY", reply.getString("type"));
        assertEquals("未找到与问题相关的指标或数据集，请调整问题后重试。", reply.getString("reply"));

        // The attribution request, with its dataset id swapped for one that does not exist, is
        // sent to both endpoints.
        String unknownDataset = read("data_attribution.json").replace("ANALYST_DS_SALES", "NO_SUCH_DS");
        JSONObject fluctuate = JSONObject.parseObject(send("/scrumbi/dataAttribution/fluctuate", unknownDataset)).getJSONObject("data");
        JSONObject attribution = JSONObject.parseObject(send("/scrumbi/dataAttribution", unknownDataset)).getJSONObject("data");
        assertEquals("REPLY", attribution.getString("type"));
        // Both endpoints must give the same reply text for the unknown dataset.
        assertEquals(fluctuate.getString("reply"), attribution.getString("reply"));
    }
}
