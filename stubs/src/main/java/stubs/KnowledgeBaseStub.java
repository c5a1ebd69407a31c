package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static stubs.PlatformStub.isEmpty;
import static stubs.PlatformStub.response;
import static stubs.PlatformStub.route;

/**
 * Stand-in for the services that keep what they are sent: the knowledge-base vector service (bases and their
 * documents, seeded from data/knowledge-bases.json; documents are cut into line chunks and searched by
 * character-bigram overlap, the score being a distance where lower is closer, as a FAISS store gives), DML
 * (dataset schemas saved per app and version; search/result names the datasets whose name or field titles occur
 * in the question), AgileDataEcho (exception and schema reports) and ChatdataLanggraph (knowledge to process).
 */
final class KnowledgeBaseStub {

    private static final String KB = "/knowledge_base";
    /** knowledge base -> document name -> text. */
    private static final Map<String, Map<String, String>> BASES = new ConcurrentHashMap<>();
    /** "appCode|version" -> that app version's dataInfo as last saved. */
    private static final Map<String, JSONObject> SCHEMAS = new ConcurrentHashMap<>();
    private static final List<JSONObject> ECHO_EXCEPTIONS = Collections.synchronizedList(new ArrayList<>());
    private static final List<JSONObject> ECHO_SCHEMAS = Collections.synchronizedList(new ArrayList<>());
    private static final List<JSONObject> KNOWLEDGE = Collections.synchronizedList(new ArrayList<>());

    private KnowledgeBaseStub() {
    }

    static void register() {
        PlatformStub.loadObject("knowledge-bases.json").forEach((base, docs) -> {
            Map<String, String> map = new ConcurrentHashMap<>();
            ((JSONObject) docs).forEach((name, text) -> map.put(name, String.valueOf(text)));
            BASES.put(base, map);
        });
        route("GET", KB + "/list_knowledge_bases", r -> kb(200, "success").fluentPut("data", new ArrayList<>(BASES.keySet())));
        route("POST", KB + "/create_knowledge_base", KnowledgeBaseStub::createBase);
        route("POST", KB + "/upload_doc", KnowledgeBaseStub::uploadDoc);
        route("POST", KB + "/update_doc", r -> docOp(r.json(), "file_name", false));
        route("POST", KB + "/delete_doc", r -> docOp(r.json(), "doc_name", true));
        route("POST", KB + "/search_docs", KnowledgeBaseStub::searchDocs);

        route("POST", "/restful/standard/dml/isv/dataset/schema/save", KnowledgeBaseStub::saveSchema);
        route("POST", "/restful/standard/dml/isv/dataset/search/result", KnowledgeBaseStub::searchDatasets);
        route("POST", "/api/ai/agile/echo/exception/submit", r -> echo(ECHO_EXCEPTIONS, r.json()));
        route("POST", "/api/ai/agile/echo/schema/submit", r -> echo(ECHO_SCHEMAS, r.json()));
        route("POST", "/api/v1/scrumbi/knowledge/process", r -> {
            KNOWLEDGE.add(r.json());
            return new JSONObject().fluentPut("code", "0").fluentPut("message", "success").fluentPut("data", new JSONObject().fluentPut("received", KNOWLEDGE.size()));
        });
    }

    private static JSONObject kb(int code, String msg) {
        return new JSONObject().fluentPut("code", code).fluentPut("msg", msg);
    }

    private static Object createBase(PlatformStub.Req req) {
        String name = req.json().getString("knowledge_base_name");
        if (isEmpty(name)) {
            return kb(404, "知识库名称不能为空，请重新填写知识库名称");
        }
        if (BASES.putIfAbsent(name, new ConcurrentHashMap<>()) != null) {
            return kb(404, "已存在同名知识库 " + name);
        }
        return kb(200, "已新增知识库 " + name);
    }

    /** multipart/form-data: file, knowledge_base_name, override, not_refresh_vs_cache. */
    private static Object uploadDoc(PlatformStub.Req req) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(Objects.toString(req.header("Content-Type"), ""));
        if (!boundary.find()) {
            return kb(400, "not multipart/form-data");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        String fileText = null;
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String value = new String(part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length())
                    .getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (file.find()) {
                fileName = file.group(1);
                fileText = value;
            } else if (name.find()) {
                fields.put(name.group(1), value);
            }
        }
        String base = fields.get("knowledge_base_name");
        Map<String, String> docs = base == null ? null : BASES.get(base);
        if (docs == null) {
            return kb(404, "未找到知识库 " + base);
        }
        if (fileName == null) {
            return kb(400, "没有上传文件");
        }
        if (docs.containsKey(fileName) && !"true".equalsIgnoreCase(fields.get("override"))) {
            return kb(404, "文件 " + fileName + " 已存在").fluentPut("data", new JSONObject().fluentPut("failed_files", List.of(fileName)));
        }
        docs.put(fileName, fileText);
        return kb(200, "文件上传与向量化完成").fluentPut("data", new JSONObject().fluentPut("failed_files", new JSONObject()));
    }

    /** update_doc re-reads a document that must exist; delete_doc removes it. */
    private static Object docOp(JSONObject body, String nameKey, boolean delete) {
        Map<String, String> docs = BASES.get(Objects.toString(body.getString("knowledge_base_name"), ""));
        if (docs == null) {
            return kb(404, "未找到知识库 " + body.getString("knowledge_base_name"));
        }
        String doc = body.getString(nameKey);
        if (!docs.containsKey(doc)) {
            return kb(404, "知识库中未找到文件 " + doc);
        }
        if (delete) {
            docs.remove(doc);
            return kb(200, "文件 " + doc + " 删除成功");
        }
        return kb(200, "文件 " + doc + " 更新成功，共 " + chunks(docs.get(doc)).size() + " 段");
    }

    private static List<String> chunks(String text) {
        List<String> chunks = new ArrayList<>();
        for (String line : text.split("\\r?\\n|//")) {
            for (int i = 0; i < line.trim().length(); i += 500) {
                chunks.add(line.trim().substring(i, Math.min(line.trim().length(), i + 500)));
            }
        }
        return chunks;
    }

    private static Set<String> bigrams(String text) {
        String s = text.toLowerCase().replaceAll("\\s+", "");
        Set<String> grams = new HashSet<>();
        for (int i = 0; i + 1 < s.length(); i++) {
            grams.add(s.substring(i, i + 2));
        }
        if (s.length() == 1) {
            grams.add(s);
        }
        return grams;
    }

    /** Chunks that share bigrams with the query, closest first; score is 1 - the share of the query's bigrams found. */
    private static Object searchDocs(PlatformStub.Req req) {
        JSONObject body = req.json();
        Map<String, String> docs = BASES.getOrDefault(Objects.toString(body.getString("knowledge_base_name"), ""), Map.of());
        Set<String> query = bigrams(Objects.toString(body.getString("query"), ""));
        Double threshold = body.getDouble("score_threshold");
        int topK = body.getInteger("top_k") == null ? 3 : body.getInteger("top_k");
        List<JSONObject> hits = new ArrayList<>();
        docs.forEach((name, text) -> {
            for (String chunk : chunks(text)) {
                Set<String> common = bigrams(chunk);
                common.retainAll(query);
                double score = query.isEmpty() ? 1 : 1 - (double) common.size() / query.size();
                if (!common.isEmpty() && (threshold == null || score <= threshold)) {
                    hits.add(new JSONObject().fluentPut("page_content", chunk).fluentPut("metadata", new JSONObject().fluentPut("source", name))
                            .fluentPut("score", Math.round(score * 10000) / 10000.0));
                }
            }
        });
        hits.sort((a, b) -> Double.compare(a.getDoubleValue("score"), b.getDoubleValue("score")));
        return new JSONArray(new ArrayList<>(hits.subList(0, Math.min(topK, hits.size()))));
    }

    private static Object saveSchema(PlatformStub.Req req) {
        JSONObject data = req.json().getJSONObject("data");
        JSONArray infos = data == null ? null : data.getJSONArray("dataInfo");
        if (infos == null || infos.isEmpty()) {
            return response(new JSONObject().fluentPut("success", false).fluentPut("message", "data.dataInfo is empty"));
        }
        for (Object o : infos) {
            JSONObject info = (JSONObject) o;
            SCHEMAS.put(info.getString("applicationCode") + "|" + info.getString("version"), info);
        }
        return response(new JSONObject().fluentPut("success", true).fluentPut("message", "saved " + infos.size()));
    }

    /** Per app of the request (at its version), the datasets whose name or a field title occurs in the question. */
    private static Object searchDatasets(PlatformStub.Req req) {
        JSONObject body = req.json();
        String question = Objects.toString(body.getString("question"), "");
        List<String> apps = Objects.requireNonNullElse(body.getJSONArray("applicationCode"), new JSONArray()).toJavaList(String.class);
        List<String> ids = Objects.requireNonNullElse(body.getJSONArray("datasetIds"), new JSONArray()).toJavaList(String.class);
        JSONArray data = new JSONArray();
        for (String app : apps) {
            JSONObject info = SCHEMAS.get(app + "|" + body.getString("version"));
            if (info == null) {
                continue;
            }
            List<String> found = Objects.requireNonNullElse(info.getJSONArray("dataset"), new JSONArray()).stream().map(JSONObject.class::cast)
                    .filter(d -> ids.isEmpty() || ids.contains(d.getString("datasetId")))
                    .filter(d -> question.contains(Objects.toString(d.getString("datasetName"), "\u0000"))
                            || Objects.requireNonNullElse(d.getJSONArray("fieldSchema"), new JSONArray()).stream()
                            .anyMatch(f -> !isEmpty(((JSONObject) f).getString("title")) && question.contains(((JSONObject) f).getString("title"))))
                    .map(d -> d.getString("datasetId")).collect(Collectors.toList());
            if (!found.isEmpty()) {
                data.add(new JSONObject().fluentPut("applicationCode", app).fluentPut("applicationName", info.getString("applicationName"))
                        .fluentPut("version", info.getString("version")).fluentPut("datasetIds", found));
            }
        }
        return response(new JSONObject().fluentPut("success", true).fluentPut("data", data));
    }

    private static Object echo(List<JSONObject> kept, JSONObject body) {
        kept.add(body);
        return response(new JSONObject().fluentPut("success", true).fluentPut("id", kept.size()));
    }
}
