/*
 * Pushes knowledge files into a remote knowledge base service and an index facade, and searches
 * documents there. Indexing runs in a fixed order: validate the file, list the existing bases and
 * create the named one if absent, write the parsed content to the index facade, write a local
 * file, upload it as multipart, then post an update for that document. JSON calls go through one
 * shared HTTP client in requestDataSource, which rejects any response code other than 200. Upload
 * and search use the injected RestTemplate. Each step reports failure through its own
 * KnowledgeBaseOperationAssert constant.
 */
package com.drarenor.chatbi.service;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.knowledgebase.KnowledgeFile;
import com.drarenor.chatbi.beans.pojos.vector.SearchDocsQo;
import com.drarenor.chatbi.beans.pojos.vector.SearchDocsResult;
import com.drarenor.chatbi.common.annotations.LogRecord;
import com.drarenor.chatbi.common.enums.KnowledgeBaseRequest;
import com.drarenor.chatbi.reasoning.search.facade.EsIndexFacade;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import static com.drarenor.chatbi.common.exception.KnowledgeBaseOperationAssert.DATA_SOURCE_CONNECT_FAILED_ASSERT;
import static com.drarenor.chatbi.common.exception.KnowledgeBaseOperationAssert.DATA_SOURCE_DATA_NOT_NULL_ASSERT;
import static com.drarenor.chatbi.common.exception.KnowledgeBaseOperationAssert.DATA_SOURCE_REQUEST_FAILED_ASSERT;
import static com.drarenor.chatbi.common.exception.KnowledgeBaseOperationAssert.DATA_SOURCE_RESPONSE_PARAS_FAILED_ASSERT;
import static com.drarenor.chatbi.common.exception.KnowledgeBaseOperationAssert.FILE_DELETE_FAILED_ASSERT;
import static com.drarenor.chatbi.common.exception.KnowledgeBaseOperationAssert.FILE_UPDATE_FAILED_ASSERT;
import static com.drarenor.chatbi.common.exception.KnowledgeBaseOperationAssert.FILE_UPLOAD_FAILED_ASSERT;
import static com.drarenor.chatbi.common.exception.KnowledgeBaseOperationAssert.KNOWLEDGE_BASE_CREATE_FAILED_ASSERT;

/**
 * @Description 知识库操作相关
 */
@Service
public class KnowledgeBaseService {

    private static final Logger log = LoggerFactory.getLogger(KnowledgeBaseService.class);
    /**
     * Created once when the class loads and shared by all requestDataSource calls.
     */
    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.createDefault();
    /**
     * Used for the multipart upload and the document search, which bypass requestDataSource.
     */
    @Resource
    private RestTemplate restTemplate;
    @Resource
    private EsIndexFacade esIndexFacade;

    /**
     * 批量知识库提报数据操作
     *
     * @param knowledgeFiles 批量知识库提报数据
     */
    public void batchIndex(List<KnowledgeFile> knowledgeFiles) {
        // Files are indexed one after another; an exception from any file stops the loop, so
        // earlier files stay indexed and later ones are untouched.
        knowledgeFiles.forEach(this::index);
    }

    /**
     * 知识库提报数据操作
     *
     * @param knowledgeFile 知识库提报数据
     */
    public void index(KnowledgeFile knowledgeFile) {
        // Null input fails here, before the file's own doInvalidCheck runs.
        DATA_SOURCE_DATA_NOT_NULL_ASSERT.notNull(knowledgeFile);
        knowledgeFile.doInvalidCheck();
        //知识库不存在时先创建
        if (!this.queryKnowledgeBases().contains(knowledgeFile.ofKnowledgeBaseName())) {
            this.createKnowledgeBase(knowledgeFile.ofKnowledgeBaseName());
            log.info("Created knowledge base: " + knowledgeFile.ofKnowledgeBaseName());
        }
        //索引表、索引字段
        this.indexScrumDatasource(knowledgeFile);
        //索引知识库其他文件
        this.indexKnowledgeFile(knowledgeFile);
    }

    /**
     * 删除知识库中已提交的文档
     *
     * @param knowledgeFile 知识库
     */
    public void delete(KnowledgeFile knowledgeFile) {
        // The document is named by ofFullName within the base named by ofKnowledgeBaseName. Both
        // flags are sent as false, and any request or response failure is rethrown through
        // FILE_DELETE_FAILED_ASSERT.
        HttpPost httpPost = new HttpPost(KnowledgeBaseRequest.DELETE_DOC.getUrl());
        httpPost.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("knowledge_base_name", knowledgeFile.ofKnowledgeBaseName());
        jsonObject.put("doc_name", knowledgeFile.ofFullName());
        jsonObject.put("not_refresh_vs_cache", Boolean.FALSE);
        jsonObject.put("delete_content", Boolean.FALSE);
        httpPost.setEntity(new StringEntity(jsonObject.toJSONString(), ContentType.APPLICATION_JSON));
        FILE_DELETE_FAILED_ASSERT.tryCatch(() -> requestDataSource(httpPost));
    }

    /**
     * 索引知识库文件
     *
     * @param knowledgeFile 知识库文件
     */
    private void indexKnowledgeFile(KnowledgeFile knowledgeFile) {
        // The local file must be written first, because uploadDoc reads it from ofNameFullPath;
        // the update call then refers to it by ofFullName.
        knowledgeFile.createTTFile();
        this.uploadDoc(knowledgeFile.ofNameFullPath(), knowledgeFile.ofKnowledgeBaseName());
        this.updateDocFile(knowledgeFile);
    }

    private void updateDocFile(KnowledgeFile knowledgeFile) {
        // Posted after the upload with the same base name and the file's full name; failures go
        // through FILE_UPDATE_FAILED_ASSERT.
        HttpPost httpPost = new HttpPost(KnowledgeBaseRequest.UPDATE_DOC.getUrl());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("knowledge_base_name", knowledgeFile.ofKnowledgeBaseName());
        jsonObject.put("file_name", knowledgeFile.ofFullName());
        jsonObject.put("not_refresh_vs_cache", Boolean.FALSE);
        httpPost.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
        httpPost.setEntity(new StringEntity(jsonObject.toJSONString(), ContentType.APPLICATION_JSON));
        FILE_UPDATE_FAILED_ASSERT.tryCatch(() -> requestDataSource(httpPost));
    }

    private void saveDetailsToDatabase() {

    }

    /**
     * Returns an empty list when the response lacks data or the URL is malformed, and index then
     * creates the base. A non-200 code instead throws from requestDataSource.
     */
    @LogRecord(isGpt = "1")
    public List<String> queryKnowledgeBases() {
        log.info("获取知识库列表开始...");
        try {
            URIBuilder uriBuilder = new URIBuilder(KnowledgeBaseRequest.LIST_KNOWLEDGE_BASES.getUrl());
            JSONObject resultJson = requestDataSource(new HttpGet(uriBuilder.build().toString()));
            if (Objects.isNull(resultJson) || !resultJson.containsKey("data")) {
                return Collections.emptyList();
            }
            return resultJson.getJSONArray("data").toJavaList(String.class);
        } catch (URISyntaxException e) {
            log.error("URI syntax error", e);
            return Collections.emptyList();
        }
    }

    public void createKnowledgeBase(String knowledgeBaseName) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("knowledge_base_name", knowledgeBaseName);
        // Every new base gets the same vector store type and embedding model.
        jsonObject.put("vector_store_type", "faiss");
        jsonObject.put("embed_model", "text-embedding-ada-002");

        HttpPost httpPost = new HttpPost(KnowledgeBaseRequest.CREATE_KNOWLEDGE_BASE.getUrl());
        httpPost.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
        httpPost.setEntity(new StringEntity(jsonObject.toJSONString(), ContentType.APPLICATION_JSON));
        KNOWLEDGE_BASE_CREATE_FAILED_ASSERT.tryCatch(() -> requestDataSource(httpPost));
    }

    public void uploadDoc(String fileName, String knowledgeBaseName) {
        // The JSON content type from getHeaders is replaced by multipart, and the file part is
        // read from the local path when the request is written.
        HttpHeaders headers = getHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        FileSystemResource fileSystemResource = new FileSystemResource(fileName);
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("file", fileSystemResource);
        params.add("knowledge_base_name", knowledgeBaseName);
        params.add("override", true);
        params.add("not_refresh_vs_cache", false);
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(params, headers);
        // Success requires code 200. On failure the raw body becomes the assertion message, so a
        // null body also fails here.
        String result = restTemplate.postForObject(KnowledgeBaseRequest.UPLOAD_DOC.getUrl(), requestEntity, String.class);
        JSONObject jsonObject = JSONObject.parseObject(result);
        FILE_UPLOAD_FAILED_ASSERT.isTrue(jsonObject != null && "200".equals(jsonObject.getString("code")), result);
    }

    public List<SearchDocsResult> searchDocs(SearchDocsQo searchDocsQo) throws Exception {
        // Query, base name, top_k and score threshold are posted as a JSON body with the headers
        // from getHeaders.
        Map<String, Object> params = new HashMap<>();
        params.put("query", searchDocsQo.getQuery());
        params.put("knowledge_base_name", searchDocsQo.getKnowledge_base_name());
        params.put("top_k", searchDocsQo.getTop_k());
        params.put("score_threshold", searchDocsQo.getScore_threshold());
        HttpEntity<Map<String,Object>> httpEntity = new HttpEntity<>(params, getHeaders());
        ResponseEntity<String> exchangeData =
                restTemplate.exchange(KnowledgeBaseRequest.SEARCH_DOCS.getUrl(), HttpMethod.POST, httpEntity, String.class);
        String resultRemote = exchangeData.getBody();
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the element type, so Gson builds SearchDocsResult
        // objects instead of generic maps; a body that is not a JSON array fails here.
        return gson.fromJson(resultRemote, new TypeToken<List<SearchDocsResult>>() {}.getType());
    }

    private HttpHeaders getHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.parseMediaType("application/json;charset=UTF-8"));
        headers.add("Accept", MediaType.APPLICATION_JSON.toString());
        headers.add("Accept-Charset", "UTF-8");
        return headers;
    }

    /**
     * 发送请求
     *
     * @param request 请求
     * @return 响应结果
     */
    private JSONObject requestDataSource(final HttpUriRequest request) {
        // One shared default client serves every request, and the time of each call is logged.
        StopWatch stopWatch = StopWatch.createStarted();
        // An execution failure is rethrown through DATA_SOURCE_CONNECT_FAILED_ASSERT before the
        // timer stops, so failed calls log no time.
        HttpResponse response = DATA_SOURCE_CONNECT_FAILED_ASSERT.tryCatch(request, HTTP_CLIENT::execute);
        stopWatch.stop();
        log.info("Knowledge base call took: " + stopWatch.getTime() + "ms");
        // Reading the body is wrapped separately, so read errors surface as a parse failure rather
        // than a connection failure.
        JSONObject resultJson = JSONObject.parseObject(DATA_SOURCE_RESPONSE_PARAS_FAILED_ASSERT.tryCatch(response.getEntity(), EntityUtils::toString));
        // The code is compared as a string, so a null result, a missing code or any code other
        // than 200 fails; callers get back only successful responses.
        DATA_SOURCE_REQUEST_FAILED_ASSERT.isTrue(resultJson != null && resultJson.getString("code") != null && "200".equals(resultJson.getString("code")));
        return resultJson;
    }

    /**
     * 索引表、索引字段
     *
     * @param knowledgeFile 提报数据
     */
    public void indexScrumDatasource(KnowledgeFile knowledgeFile) {
        // The entry goes into the index named after the knowledge base and is keyed by the file
        // name. Its body is the full content parsed as a JSON object, and content that is not JSON
        // throws before the insert.
        esIndexFacade.insertById(knowledgeFile.ofKnowledgeBaseName(),
                knowledgeFile.ofFileName(),
                JSONObject.parseObject(knowledgeFile.ofFullContent()),
                true);
    }
}
