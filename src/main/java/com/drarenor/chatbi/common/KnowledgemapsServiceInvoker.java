/*
 * Wraps calls to a remote knowledge-graph service and to the in-process Retrieve.SCENE search so
 * callers can get tenant and user applications, scenes, scene schemas, permissions, application
 * names, PPT templates, file-permission checks and search configuration as fastjson objects. Every
 * remote call builds a JSON-typed header set with optional token, routerKey and locale headers and
 * targets the configured host plus a fixed path. It then logs the raw body and returns either the
 * whole body or its "response" field on a 2xx status. Most methods swallow failures and return
 * null. Three operations come in pairs, one going to the remote service and one to Retrieve.SCENE,
 * and both forms of a pair use the same output key names.
 */
package com.drarenor.chatbi.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.common.exception.BussinessException;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.reasoning.search.config.KnowledgemapsHostConfig;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * A Spring singleton shared by all requests; its fields are only injected beans and constants, so
 * each call works solely from its own arguments.
 */
@Component
public class KnowledgemapsServiceInvoker {
    private static final Logger log = LoggerFactory.getLogger(KnowledgemapsServiceInvoker.class);

    /**
     * Every endpoint URL is built as knowledgemapsHostConfig.getUrl() followed by one of the path
     * constants below, so the configured value must supply scheme, host and any prefix.
     */
    @Autowired
    private KnowledgemapsHostConfig knowledgemapsHostConfig;

    /**
     * Used for every remote call here; most methods catch whatever it throws and turn it into a
     * null or error result.
     */
    @Autowired
    private RestTemplate restTemplate;

    /**
     * The knowledgegraph and agiledataquery paths are both resolved against the same configured
     * host.
     */
    private static final String TENANT_APPS_INFO_URL = "/restful/service/knowledgegraph/tenant/appsInfo";
    private static final String USER_APP_AUTH_URL = "/restful/service/knowledgegraph/tenant/userAppAuth";
    private static final String KMSCENE_CODE_URL = "/restful/service/knowledgegraph/scene/querySceneByTemplateAndTarget";
    private static final String SCENE_SCHEMA_URL = "/restful/service/knowledgegraph/scene/sceneSchema";
    private static final String QUERY_SCENEMAPS_URL = "/restful/service/knowledgegraph/scene/querySceneMaps";
    private static final String PERMISSION_METRIC_SCENE_URL = "/restful/service/knowledgegraph/tenant/queryPermissionSceneByCode";
    private static final String APPLICATIONSBYCODES_URL = "/restful/service/knowledgegraph/app/queryApplicationsNameByCodeList";
    private static final String PPT_TEMPLATE_URL = "/restful/service/agiledataquery/ppt/list";
    private static final String DEFAULT_PPT_TEMPLATE_URL = "/restful/service/agiledataquery/ppt/setDefaultSystemPpt";
    private static final String REPORT_RELATIONS_CHECKPERMISSION_URL = "/restful/service/agiledataquery/report-relations/checkPermission";
    private static final String DATACONFIG_SEARCHCONFIGINFO_URL = "/restful/service/agiledataquery/dataConfig/searchConfigInfo";
    /**
     * Header names sent with each remote request; token and routerKey are added only when
     * non-empty, and locale is added only by the methods that take it.
     */
    private static final String TOKEN = "token";
    private static final String LOCALE = "locale";
    /**
     * Fallback text logged when a failed response has no body or no errorMessage field.
     */
    private String ERR_MESSAGE = "查询km系统异常";
    private static final String ROUTERKEY = "routerKey";

    /**
     * 查询租户应用和版本
     */
    public JSONObject getTenantAppAndVersion(String token, String routerKey) throws BussinessException{
        // An empty token fails fast with BussinessException before any request, so the later
        // isNotEmpty check always passes.
        if (StringUtils.isEmpty(token)) {
            throw new BussinessException("查询租户应用和版本token不能为空!");
        }
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        if (StringUtils.isNotEmpty(token)) {
            headers.add(TOKEN, token);
        }
        if (StringUtils.isNotEmpty(routerKey)) {
            headers.add(ROUTERKEY, routerKey);
        }
        // A GET with a null body; only the headers travel with the request.
        HttpEntity<String> entity = new HttpEntity<String>(null, headers);

        try {
            // The body is deserialized straight into a JSONObject and returned whole, not just its
            // "response" field.
            ResponseEntity<JSONObject> responseEntity = restTemplate.exchange(knowledgemapsHostConfig.getUrl().concat(TENANT_APPS_INFO_URL),
                    HttpMethod.GET, entity, JSONObject.class);
            log.info("getTenantAppAndVersion responseEntity：{}", responseEntity.getBody());
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                return responseEntity.getBody();
            } else {
                // The body may be null here, in which case Optional falls back to ERR_MESSAGE for
                // the log line.
                log.info("查询租户应用和版本失败:{}", Optional.ofNullable(responseEntity.getBody()).map(e -> e.getString("errorMessage")).orElse(ERR_MESSAGE));
            }
        } catch (Exception e) {
            log.error("查询租户应用和版本失败：{} ", e);
        }
        // Reached on a non-2xx status or any exception, so callers must null-check the result.
        return null;
    }


    /**
     * 根据分析目标和模板跟用户权限查询km系统的符合条件的场景
     */
    public List<JSONObject> getKmScenes(Map<String, Object> params, String locale, String token, String routerKey, JSONObject context) {
        // Posts the caller's params to the scene-by-template-and-target endpoint, then keeps only
        // scenes that match the caller's applications and version held in context.
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        if (StringUtils.isNotEmpty(token)) {
            headers.add(TOKEN, token);
        }
        if (StringUtils.isNotEmpty(locale)) {
            headers.add(LOCALE, locale);
        }
        if (StringUtils.isNotEmpty(routerKey)) {
            headers.add(ROUTERKEY, routerKey);
        }
        // The params map is wrapped in a JSONObject and sent as the JSON POST body.
        HttpEntity<?> httpEntity = new HttpEntity<>(new JSONObject(params), headers);
        try {
            ResponseEntity<String> responseEntity = restTemplate.postForEntity(knowledgemapsHostConfig.getUrl().concat(KMSCENE_CODE_URL),
                    httpEntity,
                    String.class);
            log.info("getKmScenesresponseEntity：{}", responseEntity.getBody());
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                List<JSONObject> jsonObjects = new ArrayList<>();
                // The "response" field can be an array or a single object, and the instanceof
                // check below picks the matching branch.
                Object response = JSONObject.parseObject(responseEntity.getBody()).get("response");
                // A missing applicationCodes in context becomes an empty list, which the filter
                // below treats as "match nothing"; a null context throws inside the try and yields
                // null.
                List<String> applicationCodes = Objects.isNull(context.getObject("applicationCodes", List.class)) ? new ArrayList<>() : context.getObject("applicationCodes", List.class);
                String version = context.getString("version");
                if (response instanceof JSONArray) {
                    // Re-parses the same body to get the array typed as JSONArray; it holds the
                    // same elements as response above.
                    JSONArray response1 = JSONObject.parseObject(responseEntity.getBody()).getJSONArray("response");
                    // Keeps a scene only when its appCode is in applicationCodes and its version
                    // equals context's version. Example: codes [A, B] and version v2 keep {A, v2},
                    // drop {A, v1} and {C, v2}. Empty codes or a blank version drop every scene,
                    // giving an empty list rather than null.
                    response1.stream().filter(res -> {
                        if (CollectionUtils.isEmpty(applicationCodes) || StringUtils.isBlank(version)) {
                            return false;
                        }
                        if (applicationCodes.contains(((JSONObject) res).getString("appCode"))
                            && version.equals(((JSONObject) res).getString("version"))) {
                            return true;
                        }
                        return false;
                    }).forEach(res -> {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("sceneCode", ((JSONObject) res).getString("code"));
                        jsonObject.put("sceneTitle", ((JSONObject) res).getString("sceneTitle"));
                        jsonObject.put("appCode", ((JSONObject) res).getString("appCode"));
                        jsonObject.put("billingGoodsId", ((JSONObject) res).getString("billingGoodsId"));
                        List<String> productLines = (List<String>) ((JSONObject) res).getOrDefault("productLine", new ArrayList<>());
                        jsonObject.put("productLine", productLines);
                        context.getString("applicationCodes");
                        jsonObjects.add(jsonObject);
                    });
                } else {
                    // The single-object branch applies no application or version filter and copies
                    // only code, title and appCode; a null response yields an empty list.
                    JSONObject res = JSONObject.parseObject(responseEntity.getBody()).getJSONObject("response");
                    if (!Objects.isNull(res)) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("sceneCode", res.getString("code"));
                        jsonObject.put("sceneTitle", res.getString("sceneTitle"));
                        jsonObject.put("appCode", res.getString("appCode"));
                        jsonObjects.add(jsonObject);
                    }
                }
                // An empty list means the call succeeded with no usable scene, while null means a
                // failed status or an exception.
                return jsonObjects;
            } else {
                log.info("获取KM场景失败:{}", Optional.ofNullable(JSONObject.parseObject(responseEntity.getBody())).map(e -> e.getString("errorMessage")).orElse(ERR_MESSAGE));
            }
        } catch (Exception e) {
            log.error("{}, 请求code：{}, 报错信息：{} ", "获取KM场景失败", params, e);

        }
        return null;
    }
    /**
     * 根据分析目标和模板跟用户应用版本检索符合条件的场景
     */
    public List<JSONObject> getKmScenes(JSONObject params,String locale){
        // All of templateCode, targetId, a non-empty applicationCodes list and version are
        // required; if any is missing, the method returns null without searching.
        if(Objects.isNull(params) ||
                StringUtils.isEmpty(params.getString("templateCode")) ||
                StringUtils.isEmpty(params.getString("targetId")) ||
                CollectionUtils.isEmpty((List) params.getOrDefault("applicationCodes", new ArrayList<>())) ||
                StringUtils.isEmpty(params.getString("version"))){
            log.error("getKmScenes入参异常");
            return null;
        }
        try {
            // Mutates the caller's params by adding checkDimension "1", so the same object later
            // carries this key.
            params.put("checkDimension","1");
            // Reads the hits.hits array of the search result and keeps each hit's _source; a null
            // result becomes an empty list.
            List<JSONObject> scenes = Optional.ofNullable(Retrieve.SCENE.retrieve(params))
                    .map(temps -> {
                        return temps.getJSONObject("hits").getJSONArray("hits").stream()
                                .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                                .collect(Collectors.toList());
                    }).orElse(new ArrayList<>());
            if(CollectionUtils.isNotEmpty(scenes)){
                List<JSONObject> jsonObjects = new ArrayList<>();
                scenes.stream().forEach(res -> {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("sceneCode", res.getString("sceneCode"));
                    // Titles become traditional characters only when locale is exactly "zh_TW";
                    // any other value, including null, converts to simplified.
                    jsonObject.put("sceneTitle", "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(res.getString("sceneTitle"))
                            : ZhConverterUtil.toSimple(res.getString("sceneTitle")));
                    // The source's applicationCode and applicationName are renamed to appCode and
                    // appName, so the output keys line up with the remote overload, with appName
                    // added.
                    jsonObject.put("appCode", res.getString("applicationCode"));
                    jsonObject.put("appName", res.getString("applicationName"));
                    jsonObject.put("billingGoodsId", res.getString("billingGoodsId"));
                    List<String> productLines = (List<String>) res.getOrDefault("productLine", new ArrayList<>());
                    jsonObject.put("productLine", productLines);

                    jsonObjects.add(jsonObject);
                });
                return jsonObjects;
            } else {
                // Unlike the remote overload, no matches gives null here rather than an empty
                // list.
                log.info("获取KM场景为空");
            }
        } catch (Exception e) {
            log.error("{}, 请求code：{}, 报错信息：{} ", "获取KM场景失败", params, e);
        }
        return null;
    }

    /**
     * 根据场景编码获取场景schemas
     */
    public JSONObject getSchemasBySceneCode(Map<String, Object> params, String token, String routerKey) {
        // Fetches schemas for the sceneCode in params; the returned object merges the schemas of
        // every returned scene and takes the application and version from the first one.
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        if (StringUtils.isNotEmpty(token)) {
            headers.add(TOKEN, token);
        }
        if (StringUtils.isNotEmpty(routerKey)) {
            headers.add(ROUTERKEY, routerKey);
        }
        // Headers-only entity for a GET request.
        HttpEntity<String> entity = new HttpEntity<String>(headers);

        try {
            // sceneCode is appended to the query string; if the key is missing, toString throws
            // inside the try and the method returns null.
            ResponseEntity<String> responseEntity = restTemplate.exchange(knowledgemapsHostConfig.getUrl().concat(SCENE_SCHEMA_URL).concat("?sceneCode=").concat(params.get("sceneCode").toString()),
                    HttpMethod.GET, entity, String.class);
            log.info("getSchemasBySceneCode responseEntity：{}", responseEntity.getBody());
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                // Flattens the schemas arrays of all response elements into one array. Example:
                // [{schemas:[s1,s2]},{schemas:null},{schemas:[s3]}] gives [s1,s2,s3], since an
                // element without schemas adds nothing.
                JSONArray collect = JSONObject.parseObject(responseEntity.getBody()).getJSONArray("response").stream()
                        .flatMap(res -> {
                            JSONArray jsonArray = Optional.ofNullable(((JSONObject) res).getJSONArray("schemas")).orElse(new JSONArray());
                            return jsonArray.stream();
                        }).collect(Collectors.toCollection(JSONArray::new));
                JSONObject jsonObject = new JSONObject();
                // applicationCode and version come from element 0 only; an empty response array
                // throws inside the try, so the method returns null.
                jsonObject.put("applicationCode", ((JSONObject) JSONObject.parseObject(responseEntity.getBody()).getJSONArray("response").get(0)).getString("appCode"));
                jsonObject.put("version", ((JSONObject) JSONObject.parseObject(responseEntity.getBody()).getJSONArray("response").get(0)).getString("version"));
                jsonObject.put("schemas", collect);
                return jsonObject;
            } else {
                log.info("根据场景编码获取schemas失败:{}", Optional.ofNullable(JSONObject.parseObject(responseEntity.getBody())).map(e -> e.getString("errorMessage")).orElse(ERR_MESSAGE));
            }
        } catch (Exception e) {
            log.error("根据场景编码获取schemas失败：{} ", e);

        }
        return null;
    }
    /**
     * 根据场景编码获取场景schemas
     */
    public JSONObject getSchemasBySceneCode(String sceneCode, JSONObject context) {
        // An empty sceneCode returns null before any search.
        if(StringUtils.isEmpty(sceneCode)) {
            log.error("getSchemasBySceneCode参数为空");
            return null;
        }
        try {
            JSONObject params = new JSONObject();
            // context supplies the applicationCodes and version that narrow the search; a null
            // context throws inside the try and yields null.
            List<String> applicationCodes = context.getObject("applicationCodes", List.class);
            params.put("sceneCode", sceneCode);
            params.put("version", context.getString("version"));
            params.put("applicationCodes", applicationCodes);
            // Same hits.hits to _source extraction as the other Retrieve-based lookups.
            List<JSONObject> scenes = Optional.ofNullable(Retrieve.SCENE.retrieve(params))
                    .map(temps -> {
                        return temps.getJSONObject("hits").getJSONArray("hits").stream()
                                .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                                .collect(Collectors.toList());
                    }).orElse(new ArrayList<>());
            if(CollectionUtils.isNotEmpty(scenes)){
                // Merges the schemas of every matching scene, in hit order, into one array.
                JSONArray collect = scenes.stream()
                        .flatMap(res -> {
                            JSONArray jsonArray = Optional.ofNullable(res.getJSONArray("schemas")).orElse(new JSONArray());
                            return jsonArray.stream();
                        }).collect(Collectors.toCollection(JSONArray::new));
                JSONObject jsonObject = new JSONObject();
                // Application and version are taken from the first hit only.
                jsonObject.put("applicationCode", scenes.get(0).getString("applicationCode"));
                jsonObject.put("version", scenes.get(0).getString("version"));
                jsonObject.put("schemas", collect);
                return jsonObject;
            } else {
                log.info("根据场景编码获取schemas为空");
            }
        } catch (Exception e) {
            log.error("根据场景编码获取schemas失败：{} ", e);
        }

        return null;
    }

    /**
     * 查询用户应用和版本
     */
    public JSONObject getUserAppAndVersion(String token, String routerKey, String userId) throws BussinessException{
        // An empty token fails fast with BussinessException before any request.
        if (StringUtils.isEmpty(token)) {
            throw new BussinessException("查询用户应用和版本token不能为空!");
        }
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        if (StringUtils.isNotEmpty(token)) {
            headers.add(TOKEN, token);
        }
        if (StringUtils.isNotEmpty(routerKey)) {
            headers.add(ROUTERKEY, routerKey);
        }
        log.info("KnowledgemapsServiceInvoker userId is exist: {}",userId);
        HttpEntity<String> entity = new HttpEntity<String>(null, headers);
        try {
            ResponseEntity<JSONObject> responseEntity = null;
            // When userId is given, it is sent as a query parameter; otherwise the endpoint is
            // called without it.
            if (StringUtils.isNotEmpty(userId)) {
                responseEntity = restTemplate.exchange(knowledgemapsHostConfig.getUrl().concat(USER_APP_AUTH_URL).concat("?userId=").concat(userId),
                                                                    HttpMethod.GET, entity, JSONObject.class);
            } else {
                responseEntity = restTemplate.exchange(knowledgemapsHostConfig.getUrl().concat(USER_APP_AUTH_URL),
                        HttpMethod.GET, entity, JSONObject.class);
            }
            // Any exception from here up to the return, including from the first request, falls
            // into the catch block's retry.
            log.info("getUserAppAndVersion responseEntity：{}", responseEntity.getBody());
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                return responseEntity.getBody();
            } else {
                log.info("查询用户应用和版本失败:{}", Optional.ofNullable(responseEntity.getBody()).map(e -> e.getString("errorMessage")).orElse(ERR_MESSAGE));
            }
        } catch (Exception e) {
            // 失败时不带userId重试一次
            ResponseEntity<JSONObject> responseEntity = restTemplate.exchange(knowledgemapsHostConfig.getUrl().concat(USER_APP_AUTH_URL),
                    HttpMethod.GET, entity, JSONObject.class);
            // The retry is not inside a try, so any exception it raises propagates to the caller;
            // on success it returns the whole body just like the first attempt.
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                return responseEntity.getBody();
            } else {
                log.info("查询用户应用和版本失败:{}", Optional.ofNullable(responseEntity.getBody()).map(e1 -> e1.getString("errorMessage")).orElse(ERR_MESSAGE));
            }
        }
        return null;
    }

    /**
     * Posts params to the scene-detail endpoint and returns the scene only when it belongs to one
     * of the context's applications at the context's version; otherwise it returns null.
     */
    public JSONObject querySceneMaps(Map<String, Object> params, String token, String routerKey, JSONObject context) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        if (StringUtils.isNotEmpty(token)) {
            headers.add(TOKEN, token);
        }
        if (StringUtils.isNotEmpty(routerKey)) {
            headers.add(ROUTERKEY, routerKey);
        }
        // The params map goes out as a JSON POST body.
        HttpEntity<?> httpEntity = new HttpEntity<>(new JSONObject(params), headers);
        try {
            ResponseEntity<String> responseEntityStr = restTemplate.postForEntity(knowledgemapsHostConfig.getUrl().concat(QUERY_SCENEMAPS_URL),
                    httpEntity,
                    String.class);
            log.info("querySceneMaps responseEntity：{}", responseEntityStr.getBody());
            if (responseEntityStr.getStatusCode().is2xxSuccessful()) {
                List<String> applicationCodes = Objects.isNull(context.getObject("applicationCodes", List.class)) ? new ArrayList<>() : context.getObject("applicationCodes", List.class);
                // A missing version becomes the empty string, which then matches only a scene
                // whose version is also empty.
                String version = context.getOrDefault("version", "").toString();
                // A null response means no scene, and the method returns null immediately.
                JSONObject response = JSONObject.parseObject(responseEntityStr.getBody()).getJSONObject("response");
                if (Objects.isNull(response)) {
                    log.info("查询到的场景为空");
                    return null;
                }
                // On a match, appCode is copied into applicationCode so the result carries the
                // same key the Retrieve-based overload returns.
                if (applicationCodes.contains(response.getString("appCode"))
                        && version.equals(response.getString("version"))) {
                    response.put("applicationCode", response.getString("appCode"));
                    return response;
                } else {
                    log.info("查询到的场景和用户应用版本不匹配");
                }
            } else {
                log.info("查询场景详情失败:{}", Optional.ofNullable(JSONObject.parseObject(responseEntityStr.getBody()))
                        .map(e -> e.getString("errorMessage")).orElse(ERR_MESSAGE));
            }
        } catch (Exception e) {
            log.error("{}, 请求code：{}, 报错信息：{} ", "查询场景详情失败", params, e);

        }
        return null;
    }
    /**
     * Looks up a single scene through Retrieve.SCENE instead of the remote service; params are
     * passed unchanged, without the checkDimension key added elsewhere.
     */
    public JSONObject querySceneMaps(JSONObject params) {
        // sceneCode, a non-empty applicationCodes list and version are all required; without any
        // of them the method returns null without searching.
        if(Objects.isNull(params) ||
                StringUtils.isEmpty(params.getString("sceneCode")) ||
                CollectionUtils.isEmpty((List) params.getOrDefault("applicationCodes", new ArrayList<>())) ||
                StringUtils.isEmpty(params.getString("version"))
        ){
            log.error("querySceneMaps入参异常");
            return null;
        }
        try {
            List<JSONObject> scenes = Optional.ofNullable(Retrieve.SCENE.retrieve(params))
                    .map(temps -> {
                        return temps.getJSONObject("hits").getJSONArray("hits").stream()
                                .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                                .collect(Collectors.toList());
                    }).orElse(new ArrayList<>());
            if(CollectionUtils.isNotEmpty(scenes)){
                // Several hits are logged as an error, but the first one in search order is still
                // returned.
                if(scenes.size() > 1){
                    log.error("querySceneMaps查询到多个场景");
                }
                return scenes.get(0);
            }else {
                log.info("查询场景详情为空");
            }

        } catch (Exception e) {
            log.error("{}, 请求code：{}, 报错信息：{} ", "查询场景详情失败", params, e);
        }
        return null;
    }
    /**
     * 查询用户指标/场景权限
     */
    public JSONObject queryPermissionSceneOrMetric(String token, String routerKey, String userId, List<String> appCodes, List<String> metricOrSceneCodes) throws Exception {
        // The log line runs before the token check, so it is written even when the call is then
        // rejected.
        log.info("queryPermissionSceneOrMetric queryMetricOrScene appCodes={},metricOrSceneCodes={}", appCodes, metricOrSceneCodes);
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        // An empty token throws BussinessException; unlike most methods here, the token header is
        // then added unconditionally.
        if (StringUtils.isEmpty(token)) {
            throw new BussinessException("查询用户指标和场景token不能为空!");
        }
        headers.add(TOKEN, token);
        if (StringUtils.isNotEmpty(routerKey)) {
            headers.add(ROUTERKEY, routerKey);
        }
        // The request body carries userId, appCodes and the metric or scene codes under the key
        // "codes"; it is sent as a plain HashMap rather than wrapped in a JSONObject.
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("appCodes", appCodes);
        params.put("codes", metricOrSceneCodes);
        HttpEntity<?> httpEntity = new HttpEntity<>(params, headers);
        try {
            ResponseEntity<JSONObject> responseEntity = restTemplate.exchange(knowledgemapsHostConfig.getUrl().concat(PERMISSION_METRIC_SCENE_URL),
                    HttpMethod.POST, httpEntity, JSONObject.class);
            log.info("queryPermissionSceneOrMetric responseEntity：{}", responseEntity.getBody());
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                return responseEntity.getBody();
            } else {
                log.info("queryPermissionSceneOrMetric 获取用户指标场景权限失败:{}", Optional.ofNullable(responseEntity.getBody()).map(e -> e.getString("errorMessage")).orElse(ERR_MESSAGE));
            }
        } catch (RestClientException e) {
            log.error("queryPermissionSceneOrMetric 获取用户指标场景权限报错：{} ", e.getMessage());
        }
        return null;
    }
    /**
     * 根据应用编码查应用名称
     */
    public List<JSONObject> queryApplicationName(String token, List<String> appCodes) throws BussinessException {
        // An empty token throws BussinessException; no routerKey header is sent by this method.
        if (StringUtils.isEmpty(token)) {
            throw new BussinessException("查询应用名称token不能为空!");
        }
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        if (StringUtils.isNotEmpty(token)) {
            headers.add(TOKEN, token);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("codes", appCodes);
        // appType is always 6 here, and callers cannot choose another value.
        params.put("appType", 6);
        HttpEntity<?> httpEntity = new HttpEntity<>(new JSONObject(params), headers);
        try {
            ResponseEntity<String> responseEntityStr = restTemplate.postForEntity(knowledgemapsHostConfig.getUrl().concat(APPLICATIONSBYCODES_URL),
                    httpEntity,
                    String.class);
            log.info("queryApplicationName responseEntity：{}", responseEntityStr.getBody());
            if (responseEntityStr.getStatusCode().is2xxSuccessful()) {
                // A null response field gives null; an empty list is returned as is.
                List<JSONObject> response = JSONObject.parseObject(responseEntityStr.getBody()).getObject("response", List.class);
                if (Objects.isNull(response)) {
                    log.info("查询到的应用名称为空");
                    return null;
                }
                return response;
            } else {
                log.info("查询应用名称失败:{}", Optional.ofNullable(JSONObject.parseObject(responseEntityStr.getBody()))
                        .map(e -> e.getString("errorMessage")).orElse(ERR_MESSAGE));
            }
        } catch (Exception e) {
            log.error("{}, 请求code：{}, 报错信息：{} ", "查询应用名称失败", params, e);

        }
        return null;
    }

    /**
     * 获取租户当前使用模板信息
     */
    public JSONArray getPptTemplate(String userId, String tenantId, String token, String routerKey) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");

        if (StringUtils.isNotEmpty(token)) {
            headers.add(TOKEN, token);
        }
        if (StringUtils.isNotEmpty(routerKey)) {
            headers.add(ROUTERKEY, routerKey);
        }
        // Asks for the tenant's and user's default template, then returns the parsed pptContent of
        // the first entry only.
        Map<String, Object> params = new HashMap<>();
        params.put("tenantId", tenantId);
        params.put("userId", userId);
        params.put("defaultPpt", true);
        log.info("getPptTemplate requestEntity：{}", params);
        HttpEntity<?> httpEntity = new HttpEntity<>(new JSONObject(params), headers);
        try {
            ResponseEntity<String> responseEntity = restTemplate.postForEntity(knowledgemapsHostConfig.getUrl().concat(PPT_TEMPLATE_URL),
                    httpEntity,
                    String.class);
            log.info("getPptTemplate responseEntity：{}", responseEntity.getBody());
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                JSONObject body = JSONObject.parseObject(responseEntity.getBody());
                JSONArray ppts = body.getJSONArray("response");
                if (CollectionUtils.isNotEmpty(ppts)) {
                    // Only the first listed template is used; the JSON string round trip yields a
                    // JSONObject whatever type the element was parsed as.
                    Object currentPpt = ppts.get(0);
                    JSONObject ppt = JSONObject.parseObject(JSON.toJSONString(currentPpt));
                    String pptContent = ppt.getString("pptContent");
                    // pptContent is stored as JSON array text and parsed here; empty content falls
                    // through to the log line below and a null result.
                    if (StringUtils.isNotEmpty(pptContent)) {
                        return JSONArray.parseArray(pptContent);
                    }
                }
                // Reached when the list is empty or the first entry has no content; the method
                // then returns null.
                log.error("获取当前使用模板信息为空");
            } else {
                log.info("获取当前使用模板信息失败:{}", Optional.ofNullable(JSONObject.parseObject(responseEntity.getBody()))
                        .map(e -> e.getString("errorMessage")).orElse(ERR_MESSAGE));
            }
        } catch (Exception e) {
            // Only the exception message is logged, without the stack trace.
            log.error("获取当前使用模板信息失败：{} ", e.getMessage());
        }
        return null;
    }
    /**
     * 获取默认模板信息
     */
    public JSONArray getDefaultPptTemplate(String token, String routerKey) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        if (StringUtils.isNotEmpty(token)) {
            headers.add(TOKEN, token);
        }
        if (StringUtils.isNotEmpty(routerKey)) {
            headers.add(ROUTERKEY, routerKey);
        }
        // A GET with headers only; the template comes back as a single object in "response", not
        // as a list.
        HttpEntity<?> httpEntity = new HttpEntity<>(null, headers);
        try {
            ResponseEntity<String> responseEntity = restTemplate.exchange(knowledgemapsHostConfig.getUrl().concat(DEFAULT_PPT_TEMPLATE_URL),
                    HttpMethod.GET,
                    httpEntity,
                    String.class);
            log.info("getDefaultPptTemplate responseEntity：{}", responseEntity.getBody());
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                JSONObject body = JSONObject.parseObject(responseEntity.getBody());
                JSONObject ppt = body.getJSONObject("response");
                // A missing response object or empty pptContent falls through to the log line and
                // a null result.
                if (Objects.nonNull(ppt)) {
                    String pptContent = ppt.getString("pptContent");
                    if (StringUtils.isNotEmpty(pptContent)) {
                        return JSONArray.parseArray(pptContent);
                    }
                }
                log.error("获取默认模板信息为空");
            } else {
                log.info("获取默认模板信息失败:{}", Optional.ofNullable(JSONObject.parseObject(responseEntity.getBody()))
                        .map(e -> e.getString("errorMessage")).orElse(ERR_MESSAGE));
            }
        } catch (Exception e) {
            log.error("获取默认模板信息失败：{} ", e.getMessage());
        }
        return null;
    }
    /**
     * 文件权限校验
     */
    public JSONObject checkPermission(Map<String, Object> params, String token, String routerKey, String locale) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        if (StringUtils.isNotEmpty(token)) {
            headers.add(TOKEN, token);
        }
        if (StringUtils.isNotEmpty(routerKey)) {
            headers.add(ROUTERKEY, routerKey);
        }
        if (StringUtils.isNotEmpty(locale)) {
            headers.add(LOCALE, locale);
        }
        // res is always returned and never null. Callers tell outcomes apart by its keys: "data"
        // on success, no keys when the data is empty, and "errorMessage" on failure.
        JSONObject res = new JSONObject();
        HttpEntity<?> httpEntity = new HttpEntity<>(new JSONObject(params), headers);
        try {
            ResponseEntity<String> responseEntityStr = restTemplate.postForEntity(knowledgemapsHostConfig.getUrl().concat(REPORT_RELATIONS_CHECKPERMISSION_URL),
                    httpEntity,
                    String.class);
            log.info("querySceneMaps responseEntity：{}", responseEntityStr.getBody());
            // Success needs both an HTTP 2xx status and a body "status" field equal to the string
            // "200". Example: HTTP 200 with status "500" takes the error branch.
            if (responseEntityStr.getStatusCode().is2xxSuccessful() && "200".equals(JSONObject.parseObject(responseEntityStr.getBody()).getString("status"))) {
                JSONObject response = JSONObject.parseObject(responseEntityStr.getBody()).getJSONObject("response");
                // An empty or missing response object returns res with no keys rather than an
                // error.
                if(MapUtils.isEmpty(response)){
                    log.info("查询到的数据为空");
                    return res;
                } else {
                    res.put("data", response);
                }
            } else {
                // The body's errorMessage is copied through and may be null when the body lacks
                // it.
                res.put("errorMessage", JSONObject.parseObject(responseEntityStr.getBody()).getString("errorMessage"));
                log.info("文件校验失败:{}", Optional.ofNullable(JSONObject.parseObject(responseEntityStr.getBody()))
                        .map(e -> e.getString("errorMessage")).orElse(ERR_MESSAGE));
            }
        } catch (Exception e) {
            // Any exception, including a body that cannot be parsed, yields this fixed message
            // instead of the service's own.
            res.put("errorMessage", "文件校验失败");
            log.error("{}, 请求code：{}, 报错信息：{} ", "文件校验失败", params, e);
        }
        return res;
    }

    /**
     * Fetches the search configuration for appCode with a GET and returns the body's "response"
     * object, which may itself be null. A null appCode makes concat throw inside the try, so the
     * method returns null.
     */
    public JSONObject searchConfigInfo(String appCode, String token, String routerKey) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        if (StringUtils.isNotEmpty(token)) {
            headers.add(TOKEN, token);
        }
        if (StringUtils.isNotEmpty(routerKey)) {
            headers.add(ROUTERKEY, routerKey);
        }
        HttpEntity<String> entity = new HttpEntity<String>(headers);

        try {
            ResponseEntity<String> responseEntity = restTemplate.exchange(knowledgemapsHostConfig.getUrl().concat(DATACONFIG_SEARCHCONFIGINFO_URL).concat("?appCode=").concat(appCode),
                    HttpMethod.GET, entity, String.class);
            log.info("searchConfigInfo responseEntity：{}", responseEntity.getBody());
            // Only the "response" field is returned; the rest of the body is discarded.
            if (responseEntity.getStatusCode().is2xxSuccessful()){
                return JSONObject.parseObject(responseEntity.getBody()).getJSONObject("response");
            } else {
                log.info("查询搜索配置失败:{}", Optional.ofNullable(JSONObject.parseObject(responseEntity.getBody())).map(e -> e.getString("errorMessage")).orElse(ERR_MESSAGE));
            }
        } catch (Exception e) {
            log.error("查询搜索配置失败：{} ", e);

        }
        return null;
    }
}
