/*
 * Exercises platform-facing endpoints of the running web app through a few helpers: call sends
 * JSON with the token and tenant routing headers and parses the reply, searchDocs queries the
 * vector service, and waitFor polls for results of background jobs. Request bodies come from
 * resources under /data/platform. The tests check Elasticsearch documents, vector search hits and
 * database rows, along with the error messages returned for bad input. Two tests switch the shared
 * GroundModelConfig to "local" and restore the previous value in finally.
 */
package com.drarenor.chatbi.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.WebTestBase;
import com.drarenor.chatbi.corn.ScheduledTasks;
import com.drarenor.chatbi.reasoning.search.config.GroundModelConfig;
import com.drarenor.chatbi.reasoning.search.facade.EsIndexFacade;
import com.drarenor.chatbi.service.AdtService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs that run through the platform stand-in: IAM tenants, the knowledge-base vector service, KM application
 * names, the ADT/UIBot data analysis demo and the nightly tenant dimension entities.
 */
class PlatformJobsTest extends WebTestBase {

    /**
     * TOKEN and TENANT go on requests as the token and routing headers; MODEL_CENTER_BASE is the
     * knowledge base that the background vector jobs are expected to fill.
     */
    private static final String TOKEN = "demo-token";
    private static final String TENANT = "T001";
    private static final String MODEL_CENTER_BASE = "local_model_center_test";

    /**
     * The qualifier selects the JdbcTemplate bean named originalJdbcTemplate, which is used to
     * read topic status and detail rows directly.
     */
    @Autowired
    @Qualifier("originalJdbcTemplate")
    private JdbcTemplate jdbc;

    @Autowired
    private EsIndexFacade es;

    @Autowired
    private AdtService adtService;

    @Autowired
    private ScheduledTasks scheduledTasks;

    @Autowired
    private GroundModelConfig groundModelConfig;

    /**
     * Reads a UTF-8 resource under /data/platform; a missing name gives a null stream, so
     * readAllBytes fails with a NullPointerException instead of returning empty text.
     */
    private static String load(String name) throws IOException {
        try (InputStream in = PlatformJobsTest.class.getResourceAsStream("/data/platform/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A call as the user u001 of tenant T001 makes it. */
    private JSONObject call(HttpMethod method, String path, Object body, String token) {
        // A null token leaves the header out, which is how the analysis test checks the
        // missing-token message.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (token != null) {
            headers.set("token", token);
        }
        // The tenant goes into both routerKey and routeKey, so each call is routed to T001
        // whichever name the server reads.
        headers.set("routerKey", TENANT);
        headers.set("routeKey", TENANT);
        // A String body is sent verbatim so resource JSON reaches the server unchanged, any other
        // object is serialized by fastjson, and null sends no body.
        String json = body == null ? null : body instanceof String ? (String) body : JSON.toJSONString(body);
        // The reply is parsed as a JSON object, so every endpoint called here must answer with an
        // object, including its error replies.
        return JSON.parseObject(rest.exchange(path, method, new HttpEntity<>(json, headers), String.class).getBody());
    }

    private JSONObject call(String path, Object body) {
        return call(HttpMethod.POST, path, body, TOKEN);
    }

    private JSONArray searchDocs(String base, String query) {
        // top_k 3 keeps the result small; the tests only need the best matches.
        JSONObject qo = new JSONObject().fluentPut("query", query).fluentPut("knowledge_base_name", base).fluentPut("top_k", 3);
        return call("/vector/searchDocs", qo).getJSONArray("data");
    }

    private static boolean hasContent(JSONArray docs, String content) {
        // Matches page_content exactly, so a hit that holds only part of the text does not count.
        return docs.stream().anyMatch(d -> content.equals(((JSONObject) d).getString("page_content")));
    }

    /**
     * Checks once, then re-checks up to 60 times at 500 ms intervals (about 30 seconds). It
     * returns the last value even when done never held, so the caller's own assertion reports the
     * timeout.
     */
    private static <T> T waitFor(Supplier<T> value, Predicate<T> done) throws InterruptedException {
        T last = value.get();
        for (int i = 0; i < 60 && !done.test(last); i++) {
            Thread.sleep(500);
            last = value.get();
        }
        return last;
    }

    @Test
    void tenantsOfTheUserAndSwitchingTenant() {
        // The order matters: T001 must come before T002.
        JSONArray tenants = call(HttpMethod.GET, "/iam/getTenants", null, TOKEN).getJSONArray("data");
        assertEquals(List.of("T001", "T002"), tenants.stream().map(t -> ((JSONObject) t).getString("id")).collect(Collectors.toList()));
        assertEquals("测试贸易", tenants.getJSONObject(1).getString("name"));

        JSONObject changed = call("/iam/changeTenant?tenantId=T002", null).getJSONObject("data");
        assertEquals("T002", changed.getString("tenantId"));
        assertEquals("u001", changed.getString("userId"));
        assertNotNull(changed.getString("token"));

        // An unknown tenant is reported inside the body as code 500 with a message, not as an
        // exception.
        JSONObject unknown = call("/iam/changeTenant?tenantId=T999", null);
        assertEquals(500, unknown.getIntValue("code"));
        assertEquals("切换租户失败", unknown.getString("msg"));
    }

    @Test
    void datasourceIsIndexedIntoEsAndTheKnowledgeBaseThenDeleted() throws IOException {
        JSONObject request = JSON.parseObject(load("datasource_index.json"));
        String base = request.getString("knowledgeBaseName");
        JSONObject file = request.getJSONArray("files").getJSONObject(0);
        // The expected page content is the file's content object serialized back to a JSON string.
        String content = file.getJSONObject("content").toJSONString();

        assertEquals(200, call("/datasource/index", request).getIntValue("code"));
        // The indexed document is fetched from the index named after the knowledge base, using the
        // file name as its id.
        JSONObject doc = call("/scrumbi/get/" + base + "/" + file.getString("fileName"), null);
        assertEquals("渠道订单", doc.getJSONObject("_source").getString("title"));
        assertTrue(hasContent(searchDocs(base, "渠道订单"), content));

        JSONObject delete = JSON.parseObject(load("datasource_delete.json"));
        assertEquals(200, call("/datasource/delete", delete).getIntValue("code"));
        assertTrue(searchDocs(base, "渠道订单").isEmpty());
        // the service's own messages: a file no longer in the base, a file name with a directory part
        assertEquals("知识库服务请求失败", call("/datasource/delete", delete).getString("msg"));
        // file is a reference into request's files array, so this edit changes the request sent on
        // the next line.
        file.put("fileName", "../" + file.getString("fileName"));
        assertEquals("知识库提报数据不能为空", call("/datasource/index", request).getString("msg"));
    }

    @Test
    void knowledgeBaseIsCreatedOnceAndAnUploadedFileIsSearchable() throws IOException {
        // The current time serves as a tenantSid that no earlier run has used. The first create
        // therefore returns "200" and the second returns no data.
        long tenantSid = System.currentTimeMillis();
        assertEquals("200", call("/vector/knowledge/create?tenantSid=" + tenantSid, null).getString("data"));
        assertNull(call("/vector/knowledge/create?tenantSid=" + tenantSid, null).getString("data"));
        // The created base is listed as "local" followed by the tenantSid.
        assertTrue(call("/vector/knowledge/query", null).getJSONArray("data").contains("local" + tenantSid));

        Path upload = Files.createTempFile("platform-upload", ".txt");
        Files.write(upload, "渠道毛利率按季度统计\n华东渠道毛利最高".getBytes(StandardCharsets.UTF_8));
        // fileName is the temp file's full path, so the server reads the upload from the local
        // disk.
        JSONObject uploaded = call("/vector/uploadDoc?fileName=" + upload + "&tenantSid=" + tenantSid, null);
        assertEquals(200, uploaded.getIntValue("code"));
        JSONArray docs = searchDocs("local" + tenantSid, "毛利率");
        assertEquals("渠道毛利率按季度统计", docs.getJSONObject(0).getString("page_content"));

        // tenantSid + 1 has no knowledge base, so the upload is expected to fail with the
        // upload-failure message prefix.
        JSONObject noBase = call("/vector/uploadDoc?fileName=" + upload + "&tenantSid=" + (tenantSid + 1), null);
        assertEquals(500, noBase.getIntValue("code"));
        assertTrue(noBase.getString("msg").startsWith("文件上传失败:"));
    }

    @Test
    void queryListsEachTableWithItsDistinctTitles() throws IOException {
        // Each table with titles becomes name, datasourceId and its distinct titles in schema, and
        // the entries are joined with "//".
        assertEquals("{name:pt_create_orders,datasourceId:PT_DS_ORDERS,schema:[{订单金额}]}//"
                        + "{name:pt_create_stock,datasourceId:PT_DS_STOCK,schema:[{库存数量}]}",
                call("/vector/query", load("vector_create.json")).getString("data"));
        // a last table without titles adds no entry, and no separator either
        JSONArray tables = JSON.parseArray(load("vector_create.json"));
        // Appending a table with an empty schema must leave the result unchanged, with no trailing
        // "//".
        tables.add(new JSONObject().fluentPut("tableName", "pt_empty").fluentPut("datasourceId", "PT_DS_EMPTY").fluentPut("schema", new JSONArray()));
        assertEquals("{name:pt_create_orders,datasourceId:PT_DS_ORDERS,schema:[{订单金额}]}//"
                + "{name:pt_create_stock,datasourceId:PT_DS_STOCK,schema:[{库存数量}]}", call("/vector/query", tables).getString("data"));
    }

    @Test
    void fileVectorCreateUploadsTheTablesToTheModelCenterBaseInTheBackground() throws Exception {
        // The reply is ignored because the upload runs in the background, so the search is polled
        // until the stock table appears.
        call("/vector/file/vector/create", load("vector_create.json"));
        String stock = "{name:pt_create_stock,datasourceId:PT_DS_STOCK,schema:[{库存数量}]}";
        JSONArray docs = waitFor(() -> searchDocs(MODEL_CENTER_BASE, "pt_create_stock"), d -> hasContent(d, stock));
        assertTrue(hasContent(docs, stock));
    }

    @Test
    void fileVectorSyncUploadsTheTablesAndReportsSuccess() throws Exception {
        // a GET with a JSON body, which TestRestTemplate would drop
        HttpRequest request = HttpRequest.newBuilder(URI.create(rest.getRootUri() + "/vector/file/vector/sync"))
                .header("Content-Type", "application/json").header("token", TOKEN).header("routerKey", TENANT)
                .method("GET", HttpRequest.BodyPublishers.ofString(load("vector_sync.json"))).build();
        // send blocks until the reply arrives, so the search below can run at once without
        // polling.
        String reply = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        assertEquals("成功", JSON.parseObject(reply).getString("data"));
        assertTrue(hasContent(searchDocs(MODEL_CENTER_BASE, "pt_sync_receipts"),
                "{name:pt_sync_receipts,datasourceId:PT_DS_RECEIPTS,schema:[{回款金额}]}"));
    }

    @Test
    void addApplicationNameStampsTheKmNameOnTheScenesOfTheApp() throws IOException {
        assertEquals(200, call("/scrumbi/pushKMDatas", load("km_scenes.json")).getIntValue("code"));
        // The refresh makes the pushed scenes searchable before addApplicationName looks them up.
        es.refresh("scrumbi_scene");
        assertEquals(200, call("/scrumbi/addApplicationName", null).getIntValue("code"));
        JSONObject scene = call("/scrumbi/get/scrumbi_scene/PLATFORM_1.0_SALES_PT_SCENE_1", null).getJSONObject("_source");
        assertEquals("销售分析", scene.getString("applicationName"));
    }

    @Test
    void dataAnalysisDemoExplainsTheSnapshotUnderTheAdminRules() throws IOException {
        // processMessage creates a snapshot for the question and returns its id, which the
        // analysis request then refers to.
        String snapshotId = adtService.processMessage("2024年各区域的金额", TOKEN, TENANT);
        JSONObject req = JSON.parseObject(load("data_analysis.json")).fluentPut("snapshotId", snapshotId);
        String analysis = call("/scrumbi/dataAnalysisDemo", req).getJSONObject("data").getString("data");
        assertTrue(analysis.contains("2024年各区域的金额"));
        assertTrue(analysis.contains("华东"));
        assertTrue(analysis.contains("1、按区域比较金额"));
        assertTrue(analysis.contains("2、指出金额最高的区域"));

        // Each check below mutates req through fluentPut. A blank snapshotId and an unknown id
        // each produce their own message.
        assertEquals("查询快照信息token不能为空", call(HttpMethod.POST, "/scrumbi/dataAnalysisDemo", req, null).getString("msg"));
        assertEquals("查询快照信息快照ID不能为空", call("/scrumbi/dataAnalysisDemo", req.fluentPut("snapshotId", " ")).getString("msg"));
        assertEquals("根据快照ID查询快照信息为空", call("/scrumbi/dataAnalysisDemo", req.fluentPut("snapshotId", "ADE_Snapshot--none")).getString("msg"));
    }

    @Test
    void dataAnalysisRunFillsEveryDetailAndFinishesTheTopic() throws Exception {
        // A random name lets the queries by name find only this run's topic and details.
        String name = "平台主题-" + UUID.randomUUID();
        JSONObject topic = JSON.parseObject(load("topic_run.json")).fluentPut("name", name);
        assertEquals(200, call("/scrumbi/dataAnalysisDemo/V2/run", topic).getIntValue("code"));

        // Status 3 marks the topic as finished. waitFor polls because the run completes after the
        // endpoint has replied.
        Integer status = waitFor(() -> jdbc.queryForObject("SELECT status FROM scrumbi_topic WHERE name = ?", Integer.class, name), s -> Integer.valueOf(3).equals(s));
        assertEquals(3, status);
        // Ordering by d.id keeps the details in creation order, which the index-based checks below
        // rely on.
        List<Map<String, Object>> details = jdbc.queryForList("SELECT d.question, d.snapshot_id, d.uibot_data, d.analysis FROM scrumbi_topic_detail d "
                + "JOIN scrumbi_topic t ON d.topic_id = t.id WHERE t.name = ? ORDER BY d.id", name);
        assertEquals(2, details.size());
        for (Map<String, Object> detail : details) {
            // Each detail's uibot_data is JSON that must echo the snapshot id and question stored
            // in the same row.
            JSONObject report = JSON.parseObject((String) detail.get("uibot_data"));
            assertEquals(detail.get("snapshot_id"), report.getString("snapshotId"));
            assertEquals(detail.get("question"), report.getString("question"));
        }
        assertTrue(((String) details.get(0).get("uibot_data")).contains("华东"));
        assertTrue(((String) details.get(0).get("analysis")).contains("1、按区域比较"));
        assertTrue(((String) details.get(1).get("analysis")).contains("1、指出数量最大的客户"));

        // nothing to run: no details, or details without prompts
        topic.getJSONArray("topicDetailDtos").forEach(d -> ((JSONObject) d).getJSONArray("topicPromptDtos").clear());
        assertEquals("提示词不能为空", call("/scrumbi/dataAnalysisDemo/V2/run", topic).getString("msg"));
        topic.getJSONArray("topicDetailDtos").clear();
        assertEquals("运行数据不能为空", call("/scrumbi/dataAnalysisDemo/V2/run", topic).getString("msg"));
    }

    @Test
    void performTaskStoresTheDimensionValuesOfEachTenantInLocalMode() throws IOException {
        // The datasets are pushed and the index refreshed so that performTask can find them.
        assertEquals(200, call("/scrumbi/dataSet/push", load("dataset_push.json")).getIntValue("code"));
        es.refresh("scrumbi_dataset_v2");
        List<String> tenants = List.of("T001", "T002");
        // Old entities are removed first, so the lookups afterwards only succeed if performTask
        // wrote them again.
        tenants.forEach(tenant -> call("/scrumbi/delete/scrumbi_tenant_entity/" + tenant + "_M_SALES_ORDER_region", null));
        call("/scrumbi/delete/scrumbi_tenant_entity/T002_M_SALES_ORDER_so_date", null);
        es.refresh("scrumbi_tenant_entity");
        String deployment = groundModelConfig.getGroundDeployment();
        groundModelConfig.setGroundDeployment("local");
        try {
            // performTask is called directly, without waiting for its schedule, while the local
            // deployment is active.
            scheduledTasks.performTask();
        } finally {
            groundModelConfig.setGroundDeployment(deployment);
        }
        // SALES runs in T001 and T002; the sample orders have regions 华东, 华北 and 华南
        for (String tenant : tenants) {
            JSONObject entity = call("/scrumbi/get/scrumbi_tenant_entity/" + tenant + "_M_SALES_ORDER_region", null).getJSONObject("_source");
            assertEquals(tenant, entity.getString("tenant_id"));
            assertEquals(List.of("华东", "华北", "华南"), entity.getJSONArray("values").toJavaList(String.class));
        }
        // so_date is declared only by SALES_AGENT, which runs in T001 alone
        assertTrue(call("/scrumbi/get/scrumbi_tenant_entity/T001_M_SALES_ORDER_so_date", null).getBooleanValue("found"));
        assertFalse(call("/scrumbi/get/scrumbi_tenant_entity/T002_M_SALES_ORDER_so_date", null).getBooleanValue("found"));
    }
}
