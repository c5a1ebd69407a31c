/*
 * Runs the question-answering endpoints against sample data pushed once for the class: datasets,
 * indicators, noun and habitual knowledge, a dictionary, KM data and standard words, all for
 * tenant T001. Each test posts a JSON file from data/chat and checks the decoded reply; the
 * streaming checks read the raw event text instead. The last test calls the two where processors
 * directly, without the web layer.
 */
package com.drarenor.chatbi.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.WebTestBase;
import com.drarenor.chatbi.reasoning.executor.processor.EasyWhereProcesser;
import com.drarenor.chatbi.reasoning.executor.processor.WhereProcesser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The question-answering jobs of ScrumBIController on apps CHAT_TEST (V2, datasets) and CHAT_TEST_V1 (V1, metrics),
 * whose tenant T001 the platform stand-in knows.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ChatJobsTest extends WebTestBase {

    private static String read(String file) throws IOException {
        return new String(new ClassPathResource("data/chat/" + file).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The token header is optional so a test can check the reply for a missing token; routerKey is
     * always sent.
     */
    private String send(String path, String file, boolean withToken) throws IOException {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (withToken) {
            headers.set("token", "demo-token");
        }
        headers.set("routerKey", "T001");
        return rest.postForObject(path, new HttpEntity<>(read(file), headers), String.class);
    }

    private JSONObject call(String path, String file) throws IOException {
        return JSONObject.parseObject(send(path, file, true));
    }

    /**
     * Runs once for the class; each push must answer code 200, and a failure keeps the class's
     * tests from running.
     */
    @BeforeAll
    void pushSampleData() throws Exception {
        assertEquals(200, call("/scrumbi/dataSet/push", "dataset_push.json").getIntValue("code"));
        assertEquals(200, call("/scrumbi/pushIndicatorData", "indicator_push.json").getIntValue("code"));
        assertEquals(200, call("/scrumbi/nounKnowledge/push", "noun_knowledge_push.json").getIntValue("code"));
        assertEquals(200, call("/scrumbi/habitualKnowledge/push", "habitual_knowledge_push.json").getIntValue("code"));
        assertEquals(200, call("/scrumbi/pushDictionary", "dictionary_push.json").getIntValue("code"));
        assertEquals(200, call("/scrumbi/pushKMDatas", "km_push.json").getIntValue("code"));
        assertEquals(200, call("/scrumbi/pushStandardWordDatas", "standard_word_push.json").getIntValue("code"));
        // the pushes write without refresh: wait for Elasticsearch's 1 s refresh
        Thread.sleep(1500);
    }

    @Test
    void v2QuestionIsAnsweredFromTheDatasetSynchronouslyStreamedAndInADialogue() throws Exception {
        // This request file gets one JSON body back, with the dataset answer under data.dataset.
        JSONObject dataset = call("/scrumbi/stream/chat", "chat_v2.json").getJSONObject("data").getJSONObject("dataset");
        assertEquals("dataset", dataset.getString("method"));
        assertEquals("GRAPH", dataset.getString("type"));
        // The plan's F, S and G entries are compared by value; S[1] is checked only by its prefix,
        // so anything after Sum(amount) may vary.
        JSONObject plan = dataset.getJSONObject("orgOutPutSql");
        assertEquals("CHAT_DS_SALES", plan.getString("F"));
        assertEquals("customer", plan.getJSONArray("S").getString(0));
        assertTrue(plan.getJSONArray("S").getString(1).startsWith("Sum(amount)"));
        assertEquals(List.of("customer"), plan.getJSONArray("G").toJavaList(String.class));
        JSONObject step = dataset.getJSONArray("solutionStep").getJSONObject(0);
        // The compute list is keyed by output name; Total_amount must come from a Sum.
        assertEquals("Sum", step.getJSONObject("computeList").getJSONArray("Total_amount").getJSONObject(0).getString("calFunction"));
        assertTrue(dataset.getJSONObject("processStreamData").getJSONObject("questionAnalysic").getString("content")
                .contains("订单金额指销售订单的金额合计"));

        // The stream variant returns server-sent event text, read raw rather than parsed.
        String events = send("/scrumbi/stream/chat", "chat_v2_stream.json", true);
        assertTrue(events.contains("event:scrumbi.analysis"));
        assertTrue(events.indexOf("event:scrumbi.result") < events.indexOf("event:scrumbi.done"));
        String result = events.substring(events.indexOf("event:scrumbi.result"));
        // The data line runs from after the five characters of data: to the next newline, so for
        // data:{"content":"..."} followed by a newline only the JSON object is left.
        String data = result.substring(result.indexOf("data:") + 5, result.indexOf('\n', result.indexOf("data:")));
        // The event's content field is itself a JSON string of the whole reply, so it is parsed a
        // second time.
        JSONObject streamed = JSONObject.parseObject(JSONObject.parseObject(data).getString("content"));
        assertEquals("CHAT_DS_SALES", streamed.getJSONObject("data").getJSONObject("dataset").getJSONObject("orgOutPutSql").getString("F"));

        // A multi-turn request must still resolve to the same dataset.
        JSONObject multi = call("/scrumbi/stream/chat", "chat_v2_multi.json");
        assertEquals("CHAT_DS_SALES", multi.getJSONObject("data").getJSONObject("dataset").getJSONObject("orgOutPutSql").getString("F"));
        // the explain trace holds the dialogue built from the platform's IAM history for the rewriting prompt
        String dialogue = multi.getJSONArray("explain").stream().flatMap(trace -> ((JSONObject) trace).values().stream())
                .map(out -> ((JSONObject) out).getJSONObject("outputContext"))
                .filter(out -> out != null && out.containsKey("multi_question"))
                .map(out -> out.getString("multi_question")).collect(Collectors.joining());
        // The joined dialogue must hold an earlier question from the history and the new question
        // in the quoted user: form.
        assertTrue(dialogue.contains("2025年各区域的销售金额"), dialogue);
        assertTrue(dialogue.contains("user:\"那各客户的订单金额呢\""), dialogue);
    }

    @Test
    void v1QuestionIsAnsweredFromTheMetric() throws Exception {
        // The V1 app answers under data.metric, naming the metric as F and carrying a billing
        // goods id.
        JSONObject metric = call("/scrumbi/stream/chat", "chat_v1.json").getJSONObject("data").getJSONObject("metric");
        assertEquals("metric", metric.getString("method"));
        assertEquals("CHAT_MT_AMOUNT", metric.getJSONObject("orgOutPutSql").getString("F"));
        assertEquals(List.of("customer"), metric.getJSONObject("orgOutPutSql").getJSONArray("G").toJavaList(String.class));
        assertEquals("G001", metric.getString("billingGoodsId"));
    }

    /**
     * Finds the first prompt whose code matches and returns its output; an absent code throws
     * NoSuchElementException and fails the test.
     */
    private JSONObject promptOutput(JSONObject extract, String code) {
        return extract.getJSONObject("data").getJSONArray("prompts").stream().map(p -> (JSONObject) p)
                .filter(p -> code.equals(p.getString("code"))).findFirst().orElseThrow().getJSONObject("output");
    }

    @Test
    void promptExtractShowsThePromptsOfEachVersion() throws Exception {
        // Each version's request must run its own easy prompt, and the V2 one must also run
        // knowledge filtering that picks a standard name.
        JSONObject v2 = call("/scrumbi/chat/prompt/extract", "prompt_extract_v2.json");
        assertEquals("CHAT_DS_SALES", promptOutput(v2, "nl2ele_easy_V2").getString("F"));
        assertEquals("订单金额", promptOutput(v2, "KnowledgeFilter").getJSONObject("business_knowledge_result")
                .getJSONArray("selected_knowledge").getJSONObject(0).getString("standard_name"));
        JSONObject v1 = call("/scrumbi/chat/prompt/extract", "prompt_extract_v1.json");
        assertEquals("CHAT_DS_SALES_V1", promptOutput(v1, "nl2ele_easy_V1").getString("F"));
    }

    @Test
    void easyChatReturnsTheDataAndTableLookUpFindsTheDataset() throws Exception {
        // The data field is a JSON string holding another object, so it is parsed again before its
        // rows are read; four rows are expected.
        JSONObject easy = call("/scrumbi/easy/chat", "easy_chat.json").getJSONObject("data");
        JSONArray rows = JSONObject.parseObject(easy.getString("data")).getJSONArray("data");
        assertEquals(4, rows.size());
        // The customer row is found by name, not position, so row order does not matter.
        JSONObject beijing = rows.stream().map(r -> (JSONObject) r).filter(r -> "北京远航".equals(r.getString("客户"))).findFirst().orElseThrow();
        assertEquals(44080.0, beijing.getDoubleValue("金额"));
        // two datasets take the general step, which is sent their fields
        JSONObject general = call("/scrumbi/easy/chat", "easy_chat_general.json").getJSONObject("data");
        // The first solution step of the general path must point at the sales dataset and return
        // the same four rows.
        assertEquals("CHAT_DS_SALES", general.getJSONArray("solutionStep").getJSONObject(0).getJSONObject("datasetObject").getString("metric"));
        assertEquals(4, JSONObject.parseObject(general.getString("data")).getJSONArray("data").size());

        // Table lookup must settle on exactly one dataset.
        JSONArray tables = call("/scrumbi/stream/table", "stream_table.json").getJSONObject("data").getJSONArray("final_dataSet");
        assertEquals(List.of("CHAT_DS_SALES"), tables.stream().map(t -> ((JSONObject) t).getString("datasetId")).collect(Collectors.toList()));
    }

    @Test
    void aiMockRetrievalAsksTheQuestionThenFetchesItsData() throws Exception {
        // Retrieval answers a list; its first item must carry a snapshot id and the same customer
        // amount as the easy chat.
        JSONObject retrieved = call("/scrumbi/aimock/retrieval", "retrieval.json").getJSONArray("data").getJSONObject(0);
        assertTrue(retrieved.getString("snapshotId").startsWith("ADE_Snapshot"));
        JSONObject beijing = retrieved.getJSONArray("data").stream().map(r -> (JSONObject) r)
                .filter(r -> "北京远航".equals(r.getString("客户"))).findFirst().orElseThrow();
        assertEquals(44080.0, beijing.getDoubleValue("金额"));
    }

    @Test
    void testGptAndRecommendedQuestionsUseTheGivenTargetAndDataset() throws Exception {
        // testGpt answers with its query fields at top level, with no data wrapper.
        JSONObject query = call("/scrumbi/testGpt", "test_gpt.json");
        assertEquals("CHAT_TGT_QTY", query.getString("datasourceId"));
        assertEquals("qty", query.getJSONArray("measures").getJSONObject(0).getString("field"));
        // JSONArray is a List, so this compares element by element with List.of.
        assertEquals(List.of("customer"), query.getJSONArray("groupBy"));
        // multi-turn by default: the last message of the IAM history is read before the target search
        assertTrue(call("/scrumbi/testGpt", "test_gpt_multi_turn.json").containsKey("measures"));

        // The recommended list must contain one exact question text; the whole reply is shown on
        // failure.
        JSONObject recommended = call("/scrumbi/questions/recommended", "questions_recommended.json");
        assertEquals(200, recommended.getIntValue("code"));
        assertTrue(recommended.getJSONArray("data").contains("问数销售订单中各客户的金额是多少"), recommended.toJSONString());
    }

    @Test
    void harmlessMistakesGetTheCodesOwnReplies() throws Exception {
        // An empty message still gets a dataset answer, but of type REPLY with the not-found text.
        JSONObject empty = call("/scrumbi/stream/chat", "chat_empty_message.json").getJSONObject("data").getJSONObject("dataset");
        assertEquals("REPLY", empty.getString("type"));
        assertTrue(empty.getString("reply").startsWith("未找到相关指标"));

        // The same request without a token gets the token-required message in msg.
        JSONObject noToken = JSONObject.parseObject(send("/scrumbi/questions/recommended", "questions_recommended.json", false));
        assertEquals("推荐问句token不能为空", noToken.getString("msg"));
    }

    /** A where condition that cannot be read fails the conversion (its error reply), not the filter alone. */
    @Test
    void unreadableWhereConditionFailsTheConversion() {
        // The and list holds a bare field name instead of a condition, which neither processor can
        // read.
        JSONObject sql = JSONObject.parseObject("{\"W\":{\"and\":[\"amount\"]}}");
        // Any exception passes, so the check only requires that the where step throws rather than
        // returning a filter.
        assertThrows(Exception.class, () -> new EasyWhereProcesser().buildFilter(new JSONObject(), sql, new JSONObject()));
        assertThrows(Exception.class, () -> new WhereProcesser().getWhereFilter(sql, new JSONObject(), new JSONObject(), new JSONArray(), new ArrayList<>()));
    }
}
