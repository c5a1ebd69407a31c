/*
 * Drives the Elasticsearch endpoints through the running application: each push is checked by
 * searching its index with the program's own DSL templates, and the raw index and document
 * endpoints are checked on scratch indices that the tests delete first. Every test starts with a
 * refresh of all indices, and the search and count helpers refresh again, so writes made just
 * before are visible. Sample requests come from data/es and go through the base helper as
 * test-token, except the standard-word pushes and the knowledge list, which need their own
 * headers.
 */
package com.drarenor.chatbi.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.WebTestBase;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.StreamUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Elasticsearch jobs: the data pushes (app ES_TEST, tenant ES_TENANT), the direct ES endpoints on scratch
 * indices, personal knowledge, few-shot search, date tokens, and the knowledge/dataset searches. The searches
 * run for app FIN: they keep only apps of the caller's tenant (T001 on the platform stand-in) with app type 6.
 */
class EsJobsTest extends WebTestBase {

    /**
     * Prefix of throwaway indices; the tests derive _copy, _alias and _docs names from it and
     * delete them first, so a rerun starts from empty indices.
     */
    private static final String SCRATCH = "es_test_scratch";

    /**
     * Returns Object because a file may hold a JSON object or an array; callers cast when they
     * need to change it, and the checked IOException is wrapped so data() can sit inside
     * expressions.
     */
    private static Object data(String file) {
        try {
            return JSON.parse(StreamUtils.copyToString(new ClassPathResource("data/es/" + file).getInputStream(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject json(String text) {
        return JSONObject.parseObject(text);
    }

    /** Makes every write visible: the index-detail endpoint GETs /{index}, so "_refresh" refreshes all indices. */
    private void refresh() {
        // The reply is ignored; only the refresh is wanted.
        rest.postForObject("/scrumbi/indexDetail/_refresh", null, String.class);
    }

    /** The _source of each hit of a program DSL template run on an index (the retrieve endpoint). */
    private List<JSONObject> retrieve(String index, String dsl, String params) {
        // Refreshing first makes documents written just before visible to the search.
        refresh();
        // params fill the named template; only each hit's _source is kept, so document ids are not
        // returned.
        return post("/scrumbi/retrieve/" + index + "/" + dsl, json(params)).getJSONObject("hits").getJSONArray("hits")
                .stream().map(hit -> ((JSONObject) hit).getJSONObject("_source")).collect(Collectors.toList());
    }

    /**
     * A query of "{}" counts every document, as the index-administration test does through an
     * alias.
     */
    private long count(String index, String query) {
        refresh();
        return post("/scrumbi/" + index + "/count", json(query)).getLongValue("count");
    }

    /**
     * No refresh is needed here: a get by id in Elasticsearch is real-time.
     */
    private boolean found(String index, String id) {
        return post("/scrumbi/get/" + index + "/" + id, null).getBooleanValue("found");
    }

    /**
     * Collecting into a set drops order and duplicates, so the assertions compare only which
     * values occur.
     */
    private static Set<String> values(List<JSONObject> sources, String field) {
        return sources.stream().map(s -> s.getString(field)).collect(Collectors.toSet());
    }

    /** The standard-word pushes read the user's token from the digi-middleware-auth-user header. */
    private JSONObject pushWords(String path, Object body) {
        // Same token and tenant as the base helper, plus the extra user header.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("token", "test-token");
        headers.set("routerKey", "test-tenant");
        headers.set("digi-middleware-auth-user", "test-token");
        return json(rest.postForObject(path, new HttpEntity<>(JSON.toJSONString(body), headers), String.class));
    }

    private JSONObject listKnowledge(String query) {
        // Sends only the token header and no tenant; a null query leaves the query parameter out.
        HttpHeaders headers = new HttpHeaders();
        headers.set("token", "test-token");
        String path = "/scrumbi/personalKnowledge/list?applicationCode=ES_TEST" + (query == null ? "" : "&query=" + query);
        return json(rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody()).getJSONObject("data");
    }

    /** Pushes delete by query before writing; earlier writes must be searchable or the delete meets a version conflict. */
    @BeforeEach
    void refreshBefore() {
        refresh();
    }

    @Test
    void kmPushStoresTemplateTargetDimensionAndScene() {
        assertEquals(200, post("/scrumbi/pushKMDatas", data("pushKMDatas.json")).getIntValue("code"));
        // Shared JSON fragment; wrapped in braces it gives
        // {"applicationCodes":["ES_TEST"],"version":"1.0"}.
        String app = "\"applicationCodes\":[\"ES_TEST\"],\"version\":\"1.0\"";
        // Each index the KM push writes is searched with its own template; scenes, targets,
        // templates and dimensions must each hold only the pushed entry.
        List<JSONObject> scenes = retrieve("scrumbi_scene", "MATCH_SCENE", "{" + app + "}");
        assertEquals(Set.of("ES_SCENE_1"), values(scenes, "sceneCode"));
        assertEquals("门店销售分析", scenes.get(0).getString("sceneTitle"));
        assertEquals(Set.of("门店销售"), values(retrieve("scrumbi_target", "MATCH_TARGET", "{" + app + "}"), "datasourceName"));
        assertEquals(Set.of("ES_TPL_1"), values(retrieve("scrumbi_template", "MATCH_TEMPLATE", "{\"use_question\":\"门店销售额排名\"," + app + "}"), "templateCode"));
        assertEquals(Set.of("store_name"), values(retrieve("scrumbi_dimension", "MATCH_DIMENSION", "{\"use_question\":\"门店名称\"," + app + "}"), "name"));
    }

    @Test
    void kmPushV2BuildsTargetsFromScenesAndReplacesTheVersion() {
        // The V1 push and refresh come first so the V2 push has indexed data of the same version
        // to replace.
        post("/scrumbi/pushKMDatas", data("pushKMDatas.json"));
        refresh();
        assertEquals(200, post("/scrumbi/pushKMDatas/V2", data("pushKMDatasV2.json")).getIntValue("code"));
        String app = "\"applicationCodes\":[\"ES_TEST\"],\"version\":\"1.0\"";
        // An empty template search shows the V2 push removed what V1 wrote for this version.
        assertTrue(retrieve("scrumbi_template", "MATCH_TEMPLATE", "{\"use_question\":\"门店销售额排名\"," + app + "}").isEmpty());
        // Exactly one target remains, with the V2 question as its intention.
        List<JSONObject> targets = retrieve("scrumbi_target", "MATCH_TARGET", "{" + app + "}");
        assertEquals(1, targets.size());
        assertEquals("ES_TGT_STOCK", targets.get(0).getString("datasourceId"));
        assertEquals("门店库存", targets.get(0).getString("datasourceName"));
        assertEquals(List.of("各门店库存多少"), targets.get(0).getJSONArray("intentions"));
        List<JSONObject> scenes = retrieve("scrumbi_scene", "MATCH_SCENE", "{" + app + "}");
        assertEquals(Set.of("ES_SCENE_2"), values(scenes, "sceneCode"));
        assertEquals("ES测试应用", scenes.get(0).getString("applicationName"));
        assertEquals("门店名称", scenes.get(0).getJSONArray("dimensions").getJSONObject(0).getString("title"));
    }

    @Test
    void dictionaryPushReplacesTheVersionAndGivesKmV2SchemaTitles() {
        // Seeds an entry of the same app and version under the id form app_version_name; the push
        // must drop it.
        post("/scrumbi/index/scrumbi_dictionary/ES_TEST_1.0_old_field", json("{\"applicationCode\":\"ES_TEST\",\"version\":\"1.0\",\"name\":\"old_field\"}"));
        refresh();
        assertEquals(200, post("/scrumbi/pushDictionary", data("pushDictionary.json")).getIntValue("code"));
        String app = "{\"applicationCodes\":[\"ES_TEST\"],\"version\":\"1.0\"}";
        List<JSONObject> entries = retrieve("scrumbi_dictionary", "MATCH_DICT", app);
        // Only the two pushed names remain, and the stored id follows the same app_version_name
        // form.
        assertEquals(Set.of("store_name", "order_date"), values(entries, "name"));
        assertTrue(found("scrumbi_dictionary", "ES_TEST_1.0_store_name"));
        // The V2 KM push reads each entry's title to name the schemas of the targets it builds.
        post("/scrumbi/pushKMDatas/V2", data("pushKMDatasV2.json"));
        // The V2 push runs after the dictionary push, so the target's first schema title comes
        // from the dictionary entry.
        JSONObject target = retrieve("scrumbi_target", "MATCH_TARGET", app).get(0);
        assertEquals("门店名称", target.getJSONArray("schemas").getJSONObject(0).getString("title"));
    }

    @Test
    void excelStandardWordsAreAddedAsNewDocuments() {
        String query = "{\"query\":{\"term\":{\"standard_name.keyword\":\"笔记本电脑\"}}}";
        // A baseline count keeps the check valid on reruns: an added document raises it by exactly
        // one, a replaced one would not.
        long before = count("scrumbi_entity", query);
        assertEquals(200, post("/scrumbi/pushStandardWordDatas", data("pushStandardWordDatas.json")).getIntValue("code"));
        assertEquals(before + 1, count("scrumbi_entity", query));
        // A search with a different wording must return the new standard word through its
        // synonyms.
        assertTrue(values(retrieve("scrumbi_entity", "MATCH_ENTITY", "{\"use_question\":\"笔电\"}"), "standard_name").contains("笔记本电脑"));
    }

    @Test
    void asyncStandardWordPushLandsForTheTenant() throws InterruptedException {
        // Clears the tenant's words so the count below starts from zero.
        post("/scrumbi/deleteByQuery/scrumbi_words", json("{\"query\":{\"term\":{\"tenant_id\":\"ES_TENANT\"}}}"));
        // The push answers before its writes land, hence the polling below.
        assertEquals(200, pushWords("/scrumbi/pushStandardWord", data("pushStandardWord.json")).getIntValue("code"));
        String query = "{\"query\":{\"term\":{\"tenant_id\":\"ES_TENANT\"}}}";
        // Polls at most 20 times, 500 ms apart, about 10 s in all, stopping once two documents
        // exist; count refreshes on each pass.
        for (int i = 0; i < 20 && count("scrumbi_words", query) < 2; i++) {
            Thread.sleep(500);
        }
        List<JSONObject> words = retrieve("scrumbi_words", "MATCH_WORDS", "{\"use_question\":\"营收\",\"tenant_ids\":[\"ES_TENANT\"]}");
        assertEquals(Set.of("销售额"), values(words, "standard_name"));
        // Synonyms are compared as a set, so their stored order does not matter.
        assertEquals(Set.of("营收", "销售金额", "營收"), Set.copyOf(words.get(0).getJSONArray("synonyms").toJavaList(String.class)));
        // Exactly two documents for the tenant shows the wait ended with the writes landed rather
        // than by running out of tries.
        assertEquals(2, count("scrumbi_words", query));
    }

    @Test
    void syncStandardWordPushIsSearchableAtOnceAndFlagOneHidesTheWord() {
        // Cast because this test edits the push and sends it again.
        JSONObject push = (JSONObject) data("syncPushStandardWord.json");
        assertEquals(200, pushWords("/scrumbi/sync/pushStandardWord", push).getIntValue("code"));
        String search = "{\"use_question\":\"存货\",\"tenant_ids\":[\"ES_TENANT\"]}";
        // The sync push is found right after the refresh in retrieve, with no polling.
        List<JSONObject> words = retrieve("scrumbi_words", "MATCH_WORDS", search);
        assertEquals(Set.of("库存"), values(words, "standard_name"));
        assertEquals("ES_W_3", words.get(0).getString("id"));
        // flag 1 replaces the word with a copy marked del_flag 1, which the word search leaves out.
        push.getJSONArray("standardWordDatas").getJSONObject(0).put("flag", 1);
        // The count by id staying at one below shows the flagged copy did not add a second
        // document.
        pushWords("/scrumbi/sync/pushStandardWord", push);
        assertTrue(retrieve("scrumbi_words", "MATCH_WORDS", search).isEmpty());
        assertEquals(1, count("scrumbi_words", "{\"query\":{\"term\":{\"id.keyword\":\"ES_W_3\"}}}"));
    }

    @Test
    void appStandardWordPushReplacesTheAppVersion() {
        // Seeds an old word for the same app and version; the push must delete it.
        post("/scrumbi/index/scrumbi_app_words/ES_AW_OLD", json("{\"application_code\":\"ES_TEST\",\"version\":\"2.0\",\"standard_name\":\"旧毛利\",\"synonyms\":[\"毛利\"]}"));
        refresh();
        assertEquals(200, post("/scrumbi/pushAppStandardWord", data("pushAppStandardWord.json")).getIntValue("code"));
        List<JSONObject> words = retrieve("scrumbi_app_words", "MATCH_APP_WORDS", "{\"use_question\":\"毛利\",\"applicationCodes\":[\"ES_TEST\"],\"version\":\"2.0\"}");
        assertEquals(Set.of("毛利额"), values(words, "standard_name"));
        // The get by id confirms the seeded document itself is gone, not only absent from the
        // search.
        assertFalse(found("scrumbi_app_words", "ES_AW_OLD"));
    }

    @Test
    void reportPushKeepsOneReportPerTenantAndUser() {
        // Pushed twice with different report text; the second push must replace the first.
        JSONObject report = (JSONObject) data("pushReport.json");
        post("/scrumbi/pushReport", report);
        refresh();
        report.put("report", "ES测试报表：各门店库存");
        assertEquals(200, post("/scrumbi/pushReport", report).getIntValue("code"));
        List<JSONObject> reports = retrieve("scrumbi_report", "MATCH_REPORT", "{\"tenantId\":\"ES_TENANT\",\"userId\":\"ES_USER\"}");
        assertEquals("ES测试报表：各门店库存", reports.get(0).getString("report"));
        // One document for the tenant shows replacement rather than a second record.
        assertEquals(1, count("scrumbi_report", "{\"query\":{\"term\":{\"tenantId\":\"ES_TENANT\"}}}"));
    }

    @Test
    void indicatorPushStoresMetricsAndV1DatasetsOfTheVersion() {
        // Seeds an old metric of the same version, which the push must remove.
        post("/scrumbi/index/scrumbi_metric/ES_M_OLD_1.0", json("{\"metricId\":\"ES_M_OLD\",\"applicationCode\":\"ES_TEST\",\"version\":\"1.0\"}"));
        refresh();
        assertEquals(200, post("/scrumbi/pushIndicatorData", data("pushIndicatorData.json")).getIntValue("code"));
        String app = "{\"applicationCodes\":[\"ES_TEST\"],\"version\":\"1.0\"}";
        List<JSONObject> metrics = retrieve("scrumbi_metric", "MATCH_METRIC", app);
        // Only the pushed metric remains, and its field schema keeps the business type.
        assertEquals(Set.of("ES_M_SALES"), values(metrics, "metricId"));
        assertEquals("AMOUNT", metrics.get(0).getJSONArray("fieldSchema").getJSONObject(0).getString("businessType"));
        List<JSONObject> datasets = retrieve("scrumbi_dataset_v1", "MATCH_DATASET_V1", app);
        assertEquals(Set.of("ES_DS1_SALES", "ES_DS1_LEGACY"), values(datasets, "datasetId"));
        JSONObject legacy = datasets.stream().filter(d -> "ES_DS1_LEGACY".equals(d.getString("datasetId"))).findFirst().get();
        assertEquals("ES旧版门店数据集", legacy.getString("datasetName"));
        assertFalse(legacy.containsKey("metricId") || legacy.containsKey("metricName"));
    }

    @Test
    void dataSetPushStoresV2DatasetsWithTheirFieldSchema() {
        // Seeds an old V2 dataset of the same version, to be replaced by the push.
        post("/scrumbi/index/scrumbi_dataset_v2/ES_DS_OLD_2.0", json("{\"datasetId\":\"ES_DS_OLD\",\"applicationCode\":\"ES_TEST\",\"version\":\"2.0\"}"));
        refresh();
        assertEquals(200, post("/scrumbi/dataSet/push", data("pushDataSet.json")).getIntValue("code"));
        List<JSONObject> datasets = retrieve("scrumbi_dataset_v2", "MATCH_DATASET_V2", "{\"applicationCodes\":[\"ES_TEST\"],\"version\":\"2.0\"}");
        assertEquals(Set.of("ES_DS_SALES", "ES_DS_STOCK"), values(datasets, "datasetId"));
        JSONObject sales = datasets.stream().filter(d -> "ES_DS_SALES".equals(d.getString("datasetId"))).findFirst().get();
        assertEquals("ES测试应用", sales.getString("applicationName"));
        JSONArray fields = sales.getJSONArray("fieldSchema");
        // Field names and titles are compared as lists, so the push must keep the schema order of
        // the request.
        assertEquals(List.of("store_name", "order_date", "sales_amount"), fields.stream().map(f -> ((JSONObject) f).getString("name")).collect(Collectors.toList()));
        assertEquals(List.of("门店名称", "订单日期", "销售额"), fields.stream().map(f -> ((JSONObject) f).getString("title")).collect(Collectors.toList()));
    }

    @Test
    void dataSetPushWithoutMapFieldNamesTheMissingField() {
        // A dataset without its map field is rejected with code 500; the message starts with the
        // sync error and names the missing field.
        JSONObject reply = post("/scrumbi/dataSet/push", data("pushDataSetNoMapField.json"));
        assertEquals(500, reply.getIntValue("code"));
        assertTrue(reply.getString("msg").startsWith("同步语义数据集异常"));
        assertTrue(reply.getString("msg").contains("表名__字段不能为空"), reply.getString("msg"));
    }

    @Test
    void nounKnowledgePushStoresOnlyEntriesWithABusinessDefinition() {
        assertEquals(200, post("/scrumbi/nounKnowledge/push", data("pushNounKnowledge.json")).getIntValue("code"));
        // Only the entry with a business definition is stored; the get by id shows the other entry
        // was skipped.
        List<JSONObject> found = retrieve("scrumbi_nounknowledge", "MATCH_NOUNKNOWLEDGE", "{\"use_question\":\"毛利占比\",\"applicationCodes\":[\"ES_TEST\"],\"version\":\"2.0\"}");
        assertEquals(Set.of("毛利率"), values(found, "businessDefine"));
        assertFalse(found("scrumbi_nounknowledge", "ES_NK_2_2.0"));
    }

    @Test
    void habitualKnowledgePushStoresOnlyEntriesWithText() {
        assertEquals(200, post("/scrumbi/habitualKnowledge/push", data("pushHabitualKnowledge.json")).getIntValue("code"));
        // Only the entry with text is stored, so exactly one knowledge document comes back.
        List<JSONObject> found = retrieve("scrumbi_habitualknowledge", "MATCH_HABITUALKNOWLEDGE", "{\"applicationCodes\":[\"ES_TEST\"],\"version\":\"2.0\"}");
        assertEquals(Set.of("销售额默认按含税金额统计"), values(found, "knowledge"));
        assertEquals(1, found.size());
    }

    @Test
    void tableRelationshipsPushReplacesAndAnEmptyPushClears() {
        // Pushed twice to check replacement: one document must remain in each of the two
        // relationship indices.
        JSONObject push = (JSONObject) data("pushTableRelationships.json");
        post("/scrumbi/tableRelationships/push", push);
        refresh();
        assertEquals(200, post("/scrumbi/tableRelationships/push", push).getIntValue("code"));
        String relationships = "{\"relationIds\":[\"ES_REL_1\"],\"version\":\"2.0\"}";
        String relations = "{\"datasetIds\":[\"ES_DS_SALES\"],\"version\":\"2.0\"}";
        List<JSONObject> raw = retrieve("scrumbi_table_relationships", "MATCH_TABLE_RELATIONSHIPS", relationships);
        assertEquals(1, raw.size());
        assertEquals("ES_TEST", raw.get(0).getString("applicationCode"));
        List<JSONObject> bfs = retrieve("scrumbi_table_relations", "MATCH_TABLE_RELATIONS", relations);
        assertEquals(1, bfs.size());
        assertEquals("ES_TEST", bfs.get(0).getString("applicationCode"));
        // The relations document links the sales dataset to the stock dataset.
        assertEquals("ES_DS_STOCK", bfs.get(0).getJSONArray("relations").getJSONObject(0).getString("target_table"));
        // The same push with an empty relations list must clear both indices for the version.
        push.put("relations", new JSONArray());
        post("/scrumbi/tableRelationships/push", push);
        assertTrue(retrieve("scrumbi_table_relationships", "MATCH_TABLE_RELATIONSHIPS", relationships).isEmpty());
        assertTrue(retrieve("scrumbi_table_relations", "MATCH_TABLE_RELATIONS", relations).isEmpty());
    }

    @Test
    void indexAdministrationCreatesMapsAliasesCopiesAndDeletes() {
        String copy = SCRATCH + "_copy";
        // Removes indices left from earlier runs; the replies are ignored since the indices may
        // not exist.
        post("/scrumbi/deleteIndex/" + SCRATCH, null);
        post("/scrumbi/deleteIndex/" + copy, null);
        // Creates the index with one keyword field, then adds an integer field through a mapping
        // change, then an alias.
        assertTrue(post("/scrumbi/setNewIndex/" + SCRATCH, json("{\"mappings\":{\"properties\":{\"name\":{\"type\":\"keyword\"}}}}")).getBooleanValue("acknowledged"));
        post("/scrumbi/changMapping/" + SCRATCH, json("{\"properties\":{\"amount\":{\"type\":\"integer\"}}}"));
        post("/scrumbi/setAliases", json("{\"actions\":[{\"add\":{\"index\":\"" + SCRATCH + "\",\"alias\":\"" + SCRATCH + "_alias\"}}]}"));
        JSONObject detail = post("/scrumbi/indexDetail/" + SCRATCH, null).getJSONObject(SCRATCH);
        // The detail reply is keyed by index name; both fields and the alias must be present.
        assertEquals(Set.of("name", "amount"), detail.getJSONObject("mappings").getJSONObject("properties").keySet());
        assertTrue(detail.getJSONObject("aliases").containsKey(SCRATCH + "_alias"));

        post("/scrumbi/index/bulk/" + SCRATCH, JSON.parse("[{\"id\":\"a\",\"source\":{\"name\":\"a\",\"amount\":1}},{\"id\":\"b\",\"source\":{\"name\":\"b\",\"amount\":2}}]"));
        // Counting through the alias sees the two bulk documents.
        assertEquals(2, count(SCRATCH + "_alias", "{}"));
        // Reindexing into the copy creates both documents there.
        assertEquals(2, post("/scrumbi/reIndex", json("{\"source\":{\"index\":\"" + SCRATCH + "\"},\"dest\":{\"index\":\"" + copy + "\"}}")).getIntValue("created"));
        assertEquals(2, count(copy, "{}"));
        assertTrue(post("/scrumbi/deleteIndex/" + copy, null).getBooleanValue("acknowledged"));
        // Once the copy is deleted, the detail reply carries status 404.
        assertEquals(404, post("/scrumbi/indexDetail/" + copy, null).getIntValue("status"));
    }

    @Test
    void documentEndpointsWriteUpdateSearchAndDelete() {
        String index = SCRATCH + "_docs";
        post("/scrumbi/deleteIndex/" + index, null);
        // Writes d1 under a given id and a second document under a generated id, read back by that
        // id.
        post("/scrumbi/index/" + index + "/d1", json("{\"name\":\"a\",\"amount\":1}"));
        String autoId = post("/scrumbi/index/" + index, json("{\"name\":\"b\",\"amount\":2}")).getString("_id");
        assertEquals(2, post("/scrumbi/get/" + index + "/" + autoId, null).getJSONObject("_source").getIntValue("amount"));
        // A partial update changes amount only; the name survives, as the next read checks.
        post("/scrumbi/update/" + index + "/d1", json("{\"amount\":10}"));
        JSONObject d1 = post("/scrumbi/queryEsById", json("{\"indexName\":\"" + index + "\",\"id\":\"d1\"}")).getJSONObject("_source");
        assertEquals("a", d1.getString("name"));
        assertEquals(10, d1.getIntValue("amount"));
        // Merge creates a document that does not exist yet.
        assertEquals("created", post("/scrumbi/merge/" + index + "/d3", json("{\"name\":\"c\",\"amount\":3}")).getString("result"));

        post("/scrumbi/index/bulk/" + index, JSON.parse("[{\"id\":\"d4\",\"source\":{\"name\":\"d\",\"amount\":4}},{\"id\":\"d5\",\"source\":{\"name\":\"e\",\"amount\":5}}]"));
        // In a bulk update a missing id fails only its own item: errors is true and the second
        // item reports document_missing_exception.
        JSONObject bulkUpdate = post("/scrumbi/update/bulk/" + index, JSON.parse("[{\"id\":\"d4\",\"source\":{\"amount\":40}},{\"id\":\"none\",\"source\":{\"amount\":1}}]"));
        assertTrue(bulkUpdate.getBooleanValue("errors"));
        assertEquals("document_missing_exception", bulkUpdate.getJSONArray("items").getJSONObject(1).getJSONObject("update").getJSONObject("error").getString("type"));
        // Bulk merge updates d5 and creates d6.
        post("/scrumbi/merge/bulk/" + index, JSON.parse("[{\"id\":\"d5\",\"source\":{\"amount\":50}},{\"id\":\"d6\",\"source\":{\"name\":\"f\",\"amount\":6}}]"));
        refresh();
        // The refresh before updateByQuery lets its query see the latest writes, and the one after
        // lets the search see the incremented amount.
        post("/scrumbi/updateByQuery/" + index, json("{\"query\":{\"term\":{\"name.keyword\":\"a\"}},\"script\":{\"source\":\"ctx._source.amount += 1\"}}"));
        refresh();
        // filter_path trims the reply to hit ids; amounts are now d1 11, generated 2, d3 3, d4 40,
        // d5 50, d6 6, so amount at least 10 sorted ascending gives d1, d4, d5.
        JSONObject hits = post("/scrumbi/" + index + "/_search?filter_path=hits.hits._id",
                json("{\"query\":{\"range\":{\"amount\":{\"gte\":10}}},\"sort\":[{\"amount\":\"asc\"}]}")).getJSONObject("hits");
        assertEquals(List.of("d1", "d4", "d5"), hits.getJSONArray("hits").stream().map(h -> ((JSONObject) h).getString("_id")).collect(Collectors.toList()));
        assertEquals(11, post("/scrumbi/get/" + index + "/d1", null).getJSONObject("_source").getIntValue("amount"));
        // Six documents: d1, the generated one, d3, d4, d5 and d6.
        assertEquals(6, count(index, "{}"));

        assertEquals("deleted", post("/scrumbi/delete/" + index + "/d3", null).getString("result"));
        assertEquals(1, post("/scrumbi/deleteByQuery/" + index, json("{\"query\":{\"term\":{\"name.keyword\":\"f\"}}}")).getIntValue("deleted"));
        // Deleting d3 by id and d6 by query leaves four.
        assertEquals(4, count(index, "{}"));
        // A malformed query gets the application's failure message instead of a search reply.
        assertTrue(post("/scrumbi/" + index + "/_search", json("{\"query\":{\"bogus\":{}}}")).getString("msg").startsWith("ES查询失败"));
        post("/scrumbi/deleteIndex/" + index, null);
    }

    @Test
    void personalKnowledgeIsAddedListedAndDeleted() {
        // Clears knowledge left by earlier runs before adding.
        post("/scrumbi/personalKnowledge/delete", data("personalKnowledgeDelete.json"));
        assertEquals(200, post("/scrumbi/personalKnowledge/add", data("personalKnowledgeAdd.json")).getIntValue("code"));
        refresh();
        JSONObject list = listKnowledge(null);
        // Exactly one entry, titled and owned as pushed, with an id starting with the app code.
        assertEquals(1, list.getIntValue("total"));
        JSONObject knowledge = list.getJSONArray("kglist").getJSONObject(0);
        assertEquals("销售额口径", knowledge.getString("kgTitle"));
        assertEquals("u001", knowledge.getString("userId"));
        assertTrue(knowledge.getString("kgId").startsWith("ES_TEST_"));
        // A query matching the entry finds it; a non-matching query finds none.
        assertEquals(1, listKnowledge("含税").getIntValue("total"));
        assertEquals(0, listKnowledge("库存").getIntValue("total"));
        // another user of the tenant cannot delete it
        HttpHeaders otherUser = new HttpHeaders();
        otherUser.setContentType(MediaType.APPLICATION_JSON);
        otherUser.set("token", "u002-token");
        // Sent with another user's token and no tenant header; the entry must survive it.
        rest.postForObject("/scrumbi/personalKnowledge/delete", new HttpEntity<>(new JSONObject().fluentPut("kgId", knowledge.getString("kgId")).toJSONString(), otherUser), String.class);
        refresh();
        assertEquals(1, listKnowledge(null).getIntValue("total"));
        // The owner's delete, sent as test-token, removes it.
        post("/scrumbi/personalKnowledge/delete", new JSONObject().fluentPut("kgId", knowledge.getString("kgId")));
        assertEquals(0, listKnowledge(null).getIntValue("total"));

        // Adding without an application code fails with code 500 and a generic message.
        JSONObject noApp = post("/scrumbi/personalKnowledge/add", new JSONObject().fluentPut("kgTitle", "没有应用"));
        assertEquals(500, noApp.getIntValue("code"));
        assertEquals("新增记忆异常", noApp.getString("msg"));
    }

    @Test
    void fewShotFormatSearchAnswersIdAndSource() {
        // Seeds the few-shot index directly with bulk documents.
        post("/scrumbi/index/bulk/scrumbi_metric_fewshot", data("indexBulk_scrumbi_metric_fewshot.json"));
        refresh();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Sent with no token or tenant header; the reply is a bare array of id and source pairs.
        JSONArray result = JSON.parseArray(rest.postForObject("/scrumbi/fewShot/formatSearch",
                new HttpEntity<>(JSON.toJSONString(data("fewShotFormatSearch.json")), headers), String.class));
        assertEquals(1, result.size());
        assertEquals("ES_TEST_FS_1", result.getJSONObject(0).getString("id"));
        assertEquals("上个月各门店的销售额", result.getJSONObject(0).getJSONObject("source").getString("question"));
    }

    @Test
    void testTokenFindsLastMonthAsADateSpan() {
        JSONArray tokens = post("/scrumbi/testToken", data("testToken.json")).getJSONArray("data");
        // The expected span is computed from today, from the first to the last day of last month,
        // so a February gives day 28 or 29.
        LocalDate first = LocalDate.now().minusMonths(1).withDayOfMonth(1);
        JSONObject date = tokens.getJSONObject(0);
        assertEquals("上个月", date.getString("token"));
        assertEquals("DATE", date.getString("tokenType"));
        assertEquals(List.of(first.toString(), first.withDayOfMonth(first.lengthOfMonth()).toString()), date.getJSONObject("parseContent").getJSONArray("content"));
        // The rest of the question stays one token with no type.
        assertEquals("各门店的销售额是多少", tokens.getJSONObject(1).getString("token"));
        assertNull(tokens.getJSONObject(1).getString("tokenType"));
    }

    @Test
    void knowledgeSearchFindsTheAppsNounHabitualAndPersonalKnowledge() {
        // Pushes knowledge for FIN and clears FIN's personal knowledge before adding, so only the
        // new entry is found.
        post("/scrumbi/nounKnowledge/push", data("searchNounKnowledge.json"));
        post("/scrumbi/habitualKnowledge/push", data("searchHabitualKnowledge.json"));
        post("/scrumbi/personalKnowledge/delete", new JSONObject().fluentPut("applicationCode", "FIN"));
        post("/scrumbi/personalKnowledge/add", data("searchPersonalKnowledge.json"));
        refresh();
        JSONObject found = post("/scrumbi/knowledge/search", data("knowledgeSearch.json")).getJSONObject("data");
        // Each knowledge kind must return only the pushed entry.
        assertEquals(Set.of("差旅费"), values(found.getJSONArray("allNounknowledges").toJavaList(JSONObject.class), "standard_name"));
        assertEquals(Set.of("费用默认按报销日期统计"), values(found.getJSONArray("allHabitualknowledges").toJavaList(JSONObject.class), "knowledge"));
        assertEquals(Set.of("差旅费口径"), values(found.getJSONArray("personalKnowledges").toJavaList(JSONObject.class), "kgTitle"));
    }

    @Test
    void datasetSearchListsTheAppsDatasetsAndHonoursTheIdList() {
        // FIN's datasets come from an indicator push.
        post("/scrumbi/pushIndicatorData", data("searchIndicatorData.json"));
        refresh();
        JSONObject request = (JSONObject) data("datasetSearch.json");
        // Without an id list both datasets are returned; with one, only the named dataset.
        assertEquals(Set.of("ES_FIN_DS_FEE", "ES_FIN_DS_BUDGET"), values(post("/scrumbi/dataset/search", request).getJSONArray("data").toJavaList(JSONObject.class), "datasetId"));
        request.put("datasetIdList", List.of("ES_FIN_DS_BUDGET"));
        assertEquals(Set.of("ES_FIN_DS_BUDGET"), values(post("/scrumbi/dataset/search", request).getJSONArray("data").toJavaList(JSONObject.class), "datasetId"));
        // ES_TEST has v1 datasets too, but the tenant has not subscribed to it.
        post("/scrumbi/pushIndicatorData", data("pushIndicatorData.json"));
        refresh();
        assertTrue(post("/scrumbi/dataset/search", new JSONObject().fluentPut("appCode", "ES_TEST")).getJSONArray("data").isEmpty());
    }
}
