/*
 * Pushes table schema descriptions into a remote knowledge-base service and searches that service.
 * create is the sync path. It lists the existing knowledge bases and creates the one named from
 * vector.prefix if it is absent. It then flattens the models into one text with
 * queryDataSourceVoList, writes that text to a local .tt file and sends the file with uploadDoc.
 * Endpoints come from KnowledgeBaseRequest: searchDocs and uploadDoc go through the injected
 * RestTemplate, while the list and create calls open a fresh Apache HttpClient each time. Except
 * for search, a reply counts as success only when its "code" field reads "200".
 */
package com.drarenor.chatbi.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.ResultBean;
import com.drarenor.chatbi.beans.pojos.gpt.FieldModelAI;
import com.drarenor.chatbi.beans.pojos.gpt.ModelAI;
import com.drarenor.chatbi.beans.pojos.vector.SearchDocsQo;
import com.drarenor.chatbi.beans.pojos.vector.SearchDocsResult;
import com.drarenor.chatbi.common.annotations.LogRecord;
import com.drarenor.chatbi.common.enums.KnowledgeBaseRequest;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service("VectorDataSourceService")
public class VectorDataSourceService {

    private static final Logger log = LoggerFactory.getLogger(VectorDataSourceService.class);

    @Autowired
    private RestTemplate restTemplate;

    /**
     * Prefix for the knowledge-base name; create appends "_model_center_test" to it.
     */
    @Value("${vector.prefix}")
    private String vectorPrefix;

    /**
     * Builds a new header set on each call, so callers such as uploadDoc can change the content
     * type without affecting other requests.
     */
    private HttpHeaders getHeaders() {
        // 设置请求头
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.parseMediaType("application/json;charset=UTF-8"));
        headers.add("Accept", MediaType.APPLICATION_JSON.toString());
        headers.add("Accept-Charset", "UTF-8");
        return headers;
    }

    /**
     * 知识库搜索
     *
     * @param searchDocsQo 搜索条件
     * @return 搜索结果
     */
    @LogRecord(isGpt = "1")
    public List<SearchDocsResult> searchDocs(SearchDocsQo searchDocsQo, String methodName) throws Exception {

        // The four search fields are sent as a JSON object whose keys are the service's snake_case
        // names.
        HttpHeaders headers = getHeaders();
        Map<String, Object> params = new HashMap<>();
        params.put("query", searchDocsQo.getQuery());
        params.put("knowledge_base_name", searchDocsQo.getKnowledge_base_name());
        params.put("top_k", searchDocsQo.getTop_k());
        params.put("score_threshold", searchDocsQo.getScore_threshold());


        HttpEntity<Map<String, Object>> httpEntity = new HttpEntity<>(params, headers);
        log.info("搜索知识库开始...");
        long start = System.currentTimeMillis();
        ResponseEntity<String> exchangeData = restTemplate.exchange(
                KnowledgeBaseRequest.SEARCH_DOCS.getUrl(), HttpMethod.POST, httpEntity, String.class);
        long end = System.currentTimeMillis();
        log.info("搜索知识库耗时：" + (end-start) + "ms");
        String resultRemote = exchangeData.getBody();
        Gson gson = new Gson();
        //处理JSON字符串数组
        return gson.fromJson(resultRemote, new TypeToken<List<SearchDocsResult>>() {}.getType());
    }


    /**
     * Renders the models as one string. Each model becomes
     * "{name:T,datasourceId:D,schema:[{t1~~t2}]}" and models are joined by "//". For example,
     * tables orders (id 7) and users (id 8) give
     * "{name:orders,datasourceId:7,schema:[{id~~amount}]}//{name:users,...}". A model whose schema
     * ends up empty adds nothing, not even a separator.
     */
    public String queryDataSourceVoList(List<ModelAI> modelAIList) {
        List<String> list = new ArrayList<>();

        // Replaces each model's schema in place with title-only fields, one per distinct title:
        // titles id, amount, id become two fields, id and amount. The order comes from the Set, so
        // it may differ from the input.
        for (ModelAI modelAI : modelAIList) {
            Set<String> collect = modelAI.getSchema().stream().map(FieldModelAI::getTitle).collect(Collectors.toSet());
            List<FieldModelAI> fieldModelAIList = new ArrayList<>();
            for (String stringName : collect) {
                FieldModelAI fieldModelAI = new FieldModelAI();
                fieldModelAI.setTitle(stringName);
                fieldModelAIList.add(fieldModelAI);
            }
            modelAI.setSchema(fieldModelAIList);
        }

        StringBuilder result = new StringBuilder();


        for (int j = 0; j < modelAIList.size(); j++) {
            ModelAI modelAI = modelAIList.get(j);
            if (Objects.nonNull(modelAIList.get(j))) {
                StringBuilder outputString = new StringBuilder();
                outputString.append("{");
                outputString.append("name:").append(modelAI.getTableName()).append(",");
                outputString.append("datasourceId:").append(modelAI.getDatasourceId()).append(",");

                outputString.append("schema:[{");
                if(CollectionUtils.isNotEmpty(modelAI.getSchema())) {
                    for (int i = 0; i < modelAI.getSchema().size(); i++) {
                        outputString.append(modelAI.getSchema().get(i).getTitle());
                        if (i != modelAI.getSchema().size() - 1) {
                            outputString.append("~~");
                        }
                    }

                    outputString.append("}");
                    outputString.append("]");
                    outputString.append("}");
                    list.add(outputString.toString());

                    // The "//" separator goes only between entries, never before the first one.
                    if (result.length() > 0) {
                        result.append("//");
                    }
                    result.append(outputString.toString());
                }

            }
        }

        return result.toString();
    }

    /**
     * 上传文件到知识库
     *
     * @param fileName 文件名
     * @return 返回结果
     */
    public ResultBean uploadDoc(String fileName, String tenantSid) {

        HttpHeaders headers = getHeaders();
        // Only the content type is switched to multipart; the JSON Accept headers from getHeaders
        // stay in place.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        FileSystemResource fileSystemResource = new FileSystemResource(fileName);
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("file", fileSystemResource);
        params.add("knowledge_base_name", String.valueOf(tenantSid));
        params.add("override", true);
        params.add("not_refresh_vs_cache", false);
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(params, headers);

        log.info("上传文件到知识库开始...");
        long start = System.currentTimeMillis();
        String result = restTemplate.postForObject(KnowledgeBaseRequest.UPLOAD_DOC.getUrl(), requestEntity, String.class);
        log.info("上传文件到知识库返回：" + result);
        long end = System.currentTimeMillis();
        log.info("上传文件到知识库耗时：" + (end-start) + "ms");

        // A null or unparsable-to-object reply, or any code other than "200", yields a failure
        // that carries the raw reply text.
        JSONObject jsonObject = JSONObject.parseObject(result);
        if(Objects.nonNull(jsonObject)&&"200".equals(jsonObject.getString("code"))){
            String msg = jsonObject.getString("msg");
            return ResultBean.ok(msg);
        }
        return ResultBean.fail("文件上传失败:" + result);
    }


    public ResultBean vectorSync(List<ModelAI> modelAIList) {
        return create(modelAIList);
    }

    /**
     * vectorSync calls this on the same instance rather than through the Spring proxy, so that
     * call runs on the caller's thread and its ResultBean reaches the caller.
     */
    @Async
    public ResultBean create(List<ModelAI> modelAIList) {


        String knowledgeBaseSuffix = "_model_center_test";


        String knowledgeBaseName = vectorPrefix + knowledgeBaseSuffix;
        // Stays null if listing fails. The check below then treats that like an empty list and
        // still tries to create the base.
        List<String> list = null;

        try {
            list = queryKnowledgeBases();
        } catch (Exception e) {
            log.error("获取知识库列表失败：" + e.getMessage());
        }

        // The condition holds when the list is null, empty or lacks the name. A failed creation is
        // only logged, and the upload is attempted anyway.
        if ((CollectionUtils.isNotEmpty(list) && !list.contains(knowledgeBaseName)) || (CollectionUtils.isEmpty(list))) {
            try {
                String createCode = createKnowledgeBase(knowledgeBaseName);
                if (Objects.nonNull(createCode) && "200".equals(createCode)) {
                    log.info("创建知识库成功");
                }
            } catch (Exception e) {
                log.error("创建知识库失败：" + e.getMessage());
            }
        }


        String dataSourceVoList = queryDataSourceVoList(modelAIList);
        String inputFileName = "file";
        // With the fixed input "file" the pattern matches, so this branch runs. The null return at
        // the end is reached only if that input is changed to something the pattern rejects.
        String safeFileName = validateAndGetSafeFileName(inputFileName);
        if (safeFileName != null) {
            // FilenameUtils.getName keeps only the text after the last separator. For a path like
            // /app/. that text is ".", so the target directory resolves to "file" under the
            // working directory, which mkdirs creates if missing.
            String currentDir = new File(FilenameUtils.getName(".")).getAbsolutePath();
            File file = new File(FilenameUtils.getName(currentDir), FilenameUtils.getName(safeFileName));
            if (!file.exists()) {
                file.mkdirs();
            }
            //生成文件
            String fileName = file + File.separator + knowledgeBaseName + ".tt";
            BufferedWriter bufferedWriter = null;
            try {
                // The writer encodes explicitly as UTF-8 so the Chinese table and field titles
                // survive regardless of the platform default charset.
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(FileUtils.getFile(fileName)), "UTF-8"));
                bufferedWriter.write(dataSourceVoList);
                bufferedWriter.flush();
                log.info("文件生成成功。");
            } catch (IOException e) {
                log.error("文件生成失败：" + e.getMessage());
                // A write error returns before the upload is attempted; the finally block still
                // closes the writer.
                return ResultBean.fail("失败");
            } finally {
                try {
                    if (bufferedWriter != null) {
                        bufferedWriter.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            //上传文件
            ResultBean resultBean = null;
            try {
                // Exceptions from the upload are only printed, leaving resultBean null, which the
                // check below reports as failure.
                resultBean = uploadDoc(fileName, knowledgeBaseName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (Objects.nonNull(resultBean) && ResultBean.SUCCESS_CODE == resultBean.getCode()) {
                log.info("向量库文件生成成功");
                return ResultBean.ok("成功");
            } else {
                log.error("向量库文件生成失败");
                return ResultBean.fail("失败");
            }

        }
        return null;
    }

    /**
     * Allows only ASCII letters, digits, underscore, dot and hyphen, with at least one character.
     */
    private static final Pattern SAFE_FILENAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_.-]+$");

    /**
     * Takes the part after the last path separator and returns it only if it matches the pattern;
     * "../x" becomes "x", "a b" yields null.
     */
    private static String validateAndGetSafeFileName(String input) {
        // 只获取文件名部分以防止目录遍历攻击
        String name = FilenameUtils.getName(input);
        // 验证文件名是否匹配安全模式
        if (SAFE_FILENAME_PATTERN.matcher(name).matches()) {
            return name;
        } else {
            // 如果文件名不安全，返回null
            return null;
        }
    }


    /**
     * 获取知识库列表
     *
     * @return 知识库名称列表
     */
    @LogRecord(isGpt = "1")
    public List<String> queryKnowledgeBases() throws Exception {

        HttpHeaders headers = getHeaders();
        Map<String, Object> params = new HashMap<>();
        HttpEntity<Map<String, Object>> httpEntity = new HttpEntity<>(params, headers);
        log.info("获取知识库列表开始...");
        long start = System.currentTimeMillis();
        // The listing is a plain GET with no query parameters, sent through Apache HttpClient; the
        // try-with-resources closes both client and response.
        URIBuilder uriBuilder = new URIBuilder(KnowledgeBaseRequest.LIST_KNOWLEDGE_BASES.getUrl());
        HttpGet httpGet = new HttpGet(uriBuilder.build().toString());
        String resultRemote;
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
                CloseableHttpResponse response = httpClient.execute(httpGet)) {
            resultRemote = EntityUtils.toString(response.getEntity());
        }

        long end = System.currentTimeMillis();
        log.info("获取知识库列表耗时："+(end-start)+"ms");

        // Returns the "data" array as strings only for code "200" with a non-null array; any other
        // reply gives null, while I/O errors propagate to the caller.
        JSONObject jsonObject = JSONObject.parseObject(resultRemote);
        if(Objects.nonNull(jsonObject)&&"200".equals(jsonObject.getString("code"))){
            JSONArray data = jsonObject.getJSONArray("data");
            if(Objects.nonNull(data)) {
            List<String> list = JSONArray.parseArray(data.toJSONString(), String.class);
                return list;
            }
        }
        return null;
    }


    /**
     * 创建知识库
     *
     * @param tenantSid 知识库名称
     * @return 成功时返回状态码
     */

    public String createKnowledgeBase(String tenantSid) throws Exception {

        HttpPost httpPost = new HttpPost(KnowledgeBaseRequest.CREATE_KNOWLEDGE_BASE.getUrl());
        httpPost.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
        Map<String, Object> params = new HashMap<>();

        params.put("knowledge_base_name", String.valueOf(tenantSid));
        params.put("vector_store_type", "faiss");
        params.put("embed_model", "text-embedding-ada-002");
        StringEntity requestEntity = new StringEntity(JSONObject.toJSONString(params), ContentType.APPLICATION_JSON);
        httpPost.setEntity(requestEntity);
        log.info("创建知识库开始...");
        long start = System.currentTimeMillis();
        String resultRemote;
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
                CloseableHttpResponse response = httpClient.execute(httpPost)) {
            // The logged time covers only the request execution, not reading the reply body.
            long end = System.currentTimeMillis();
            log.info("创建知识库耗时："+(end-start)+"ms");

            resultRemote = EntityUtils.toString(response.getEntity());
        }
        JSONObject jsonObject = JSONObject.parseObject(resultRemote);
        // Success returns the code string "200"; any other code or a null parse returns null,
        // which create treats as not created.
        if(Objects.nonNull(jsonObject)&&"200".equals(jsonObject.getString("code"))){
            return jsonObject.getString("code");
        }
        return null;
    }
}
