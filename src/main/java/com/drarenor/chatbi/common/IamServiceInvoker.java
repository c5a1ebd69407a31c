/*
 * Sends HTTP requests through one shared RestTemplate: IAM paths are appended to iam.url, and
 * history paths to the analyze address read from IamHostConfig on every call. Each request gets
 * its headers from headers(), so a JSON content type is always set and the token and routerKey
 * headers appear only when given. History calls build a URI with optional query parameters, fetch
 * the body as text, log it and parse it with fastjson into one JSON object or a list of them.
 * changeTenant reads the token of the user bound to the current thread, so that user must be set
 * before it runs, and it turns any failure into a checked BussinessException.
 */
package com.drarenor.chatbi.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.vos.iam.Role;
import com.drarenor.chatbi.beans.vos.iam.TenantVo;
import com.drarenor.chatbi.common.exception.BussinessException;
import com.drarenor.chatbi.reasoning.search.config.IamHostConfig;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Calls the IAM service at iam.url (internal login, user permissions, tenants, tenant switch) and
 * the conversation history service at iamhost.analyzeAddr. Internal login logs failures and
 * returns null; the other calls let RestTemplate errors reach the caller, whose history executors
 * record them as "ANIA service unavailable".
 */
@Component
public class IamServiceInvoker {
    private static final Logger log = LoggerFactory.getLogger(IamServiceInvoker.class);

    /**
     * One client for both services; this class sets no timeouts or error handling on it, so those
     * come from how the bean is built.
     */
    @Autowired
    private RestTemplate restTemplate;

    /**
     * Read on each history call rather than copied into a field, so every request uses the current
     * analyze address.
     */
    @Autowired
    private IamHostConfig iamHostConfig;

    /**
     * Every IAM path below starts with "/" and is joined by plain concat, so a trailing slash here
     * would give a doubled slash in the URL.
     */
    @Value("${iam.url}")
    private String iamUrl;

    /**
     * Sent only in the internal login body, next to the tenant id.
     */
    @Value("${iam.app-id}")
    private String appId;

    /**
     * The first four paths go after iamUrl; the four history paths go after the analyze address.
     */
    private static final String LOGIN_INTERNAL_URL = "/api/iam/v2/identity/login/internal";
    private static final String USER_PERMISSION_URL = "/api/iam/v2/user/permission";
    private static final String TENANTS_URL = "/api/iam/v2/tenant";
    private static final String CHANGE_TENANT_URL = "/api/iam/v2/identity/token/refresh/tenant";
    private static final String HISTORY_MESSAGE_URL = "/api/iam/v2/message/history";
    private static final String LASTED_HISTORY_MESSAGE_URL = "/api/iam/v2/message/history/lasted";
    private static final String HISTORY_MESSAGE_V2_URL = "/api/iam/v2/message/history/v2";
    private static final String LASTED_HISTORY_MESSAGE_V2_URL = "/api/iam/v2/message/history/v2/lasted";
    /**
     * Used both as a request header name and as the field read from the login response body.
     */
    private static final String TOKEN = "token";
    private static final String ROUTERKEY = "routerKey";

    /**
     * 以应用身份登录指定租户，返回该租户的token
     */
    public String identityLoginInternal(String tenantId) {
        // headers(null, null) adds only the content type, so this request carries no user token or
        // routerKey; the app id in the body identifies the caller.
        JSONObject param = new JSONObject();
        param.put("tenantId", tenantId);
        param.put("appId", appId);
        try {
            ResponseEntity<JSONObject> responseEntity = restTemplate.postForEntity(iamUrl.concat(LOGIN_INTERNAL_URL),
                    new HttpEntity<>(param, headers(null, null)), JSONObject.class);
            // An empty body, a body without a token field and a failed call caught below all give
            // null, so the return value alone cannot tell them apart.
            return Optional.ofNullable(responseEntity.getBody()).map(body -> body.getString(TOKEN)).orElse(null);
        } catch (Exception e) {
            log.error("租户{}内部登录失败：{}", tenantId, e);
        }
        return null;
    }

    /**
     * 查询token对应用户的权限信息
     */
    public Role iamUserPermissionInfo(String token) {
        // The body is read as raw text, logged, then parsed into Role, so the log shows exactly
        // what was parsed.
        ResponseEntity<String> responseEntity = restTemplate.exchange(iamUrl.concat(USER_PERMISSION_URL),
                HttpMethod.GET, new HttpEntity<>(headers(token, null)), String.class);
        log.info("iamUserPermissionInfo responseEntity：{}", responseEntity.getBody());
        return JSON.parseObject(responseEntity.getBody(), Role.class);
    }

    /**
     * 查询用户可访问的租户列表
     */
    public List<TenantVo> tenants(String tbbToken) {
        ResponseEntity<String> responseEntity = restTemplate.exchange(iamUrl.concat(TENANTS_URL),
                HttpMethod.GET, new HttpEntity<>(headers(tbbToken, null)), String.class);
        log.info("tenants responseEntity：{}", responseEntity.getBody());
        return JSON.parseArray(responseEntity.getBody(), TenantVo.class);
    }

    /**
     * 切换当前登录用户(UserThreadLocal)的租户，返回IAM的应答(新token等)
     */
    public JSONObject changeTenant(String tenantId) throws BussinessException {
        // Only the tenant id goes in the body; the user is identified by the token header taken
        // from the current thread's user.
        JSONObject param = new JSONObject();
        param.put("tenantId", tenantId);
        try {
            // Any exception inside this block, including one raised while reading the current
            // user's token, is logged and replaced by a BussinessException with a fixed message
            // that does not carry the cause.
            ResponseEntity<JSONObject> responseEntity = restTemplate.postForEntity(iamUrl.concat(CHANGE_TENANT_URL),
                    new HttpEntity<>(param, headers(UserThreadLocal.get().getTbbToken(), null)), JSONObject.class);
            log.info("changeTenant responseEntity：{}", responseEntity.getBody());
            return responseEntity.getBody();
        } catch (Exception e) {
            log.error("切换租户失败：{} ", e);
            throw new BussinessException("切换租户失败");
        }
    }

    /**
     * 会话的全部历史消息
     */
    public List<JSONObject> getUserHistoryMessage(String token, String routerKey, String sessionId, String asaCode) {
        // A null sessionId or asaCode leaves its parameter out instead of sending it empty, and
        // encode() percent-encodes the values, so a space becomes %20. fromHttpUrl throws
        // IllegalArgumentException if the analyze address is not an http or https URL.
        URI url = UriComponentsBuilder.fromHttpUrl(iamHostConfig.getAnalyzeAddr().concat(HISTORY_MESSAGE_URL))
                .queryParamIfPresent("sessionId", Optional.ofNullable(sessionId))
                .queryParamIfPresent("asaCode", Optional.ofNullable(asaCode))
                .encode().build().toUri();
        return getList(url, token, routerKey);
    }

    /**
     * 会话的最近几轮历史消息
     */
    public List<JSONObject> getLastedUserHistoryMessage(String token, String routerKey, String sessionId, String asaCode) {
        // Same parameters as the full history call but on the lasted path; no round count is sent
        // from here.
        URI url = UriComponentsBuilder.fromHttpUrl(iamHostConfig.getAnalyzeAddr().concat(LASTED_HISTORY_MESSAGE_URL))
                .queryParamIfPresent("sessionId", Optional.ofNullable(sessionId))
                .queryParamIfPresent("asaCode", Optional.ofNullable(asaCode))
                .encode().build().toUri();
        return getList(url, token, routerKey);
    }

    /**
     * 当前消息之前的最近一条历史消息，没有时为null
     */
    public JSONObject getLastedUserHistoryMessageV2(String token, String routerKey, String conversationId, String asaCode,
                                                    String messageId, String sectionId) {
        // Does not use getList because this response is a single JSON object, and it logs under
        // its own method name.
        URI url = v2Url(LASTED_HISTORY_MESSAGE_V2_URL, conversationId, asaCode, messageId, sectionId).encode().build().toUri();
        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.GET,
                new HttpEntity<>(headers(token, routerKey)), String.class);
        log.info("getLastedUserHistoryMessageV2 responseEntity：{}", responseEntity.getBody());
        return JSONObject.parseObject(responseEntity.getBody());
    }

    /**
     * 当前消息之前的最近count条历史消息，最新的在前
     */
    public List<JSONObject> getLastedUserHistoryMessageV2WithCount(String token, String routerKey, String conversationId, String asaCode,
                                                                   String messageId, String sectionId, int count) {
        // count is always sent, even when zero or negative, while the other parameters appear only
        // when non-null; with conversationId c1, count 3 and the rest null, the query is
        // ?conversationId=c1&count=3.
        URI url = v2Url(HISTORY_MESSAGE_V2_URL, conversationId, asaCode, messageId, sectionId)
                .queryParam("count", count)
                .encode().build().toUri();
        return getList(url, token, routerKey);
    }

    /**
     * Left unencoded so a caller can append more parameters, such as count, before calling
     * encode(); each null value leaves its parameter out.
     */
    private UriComponentsBuilder v2Url(String path, String conversationId, String asaCode, String messageId, String sectionId) {
        return UriComponentsBuilder.fromHttpUrl(iamHostConfig.getAnalyzeAddr().concat(path))
                .queryParamIfPresent("conversationId", Optional.ofNullable(conversationId))
                .queryParamIfPresent("asaCode", Optional.ofNullable(asaCode))
                .queryParamIfPresent("messageId", Optional.ofNullable(messageId))
                .queryParamIfPresent("sectionId", Optional.ofNullable(sectionId));
    }

    /**
     * Shared GET for list responses: sends token and routerKey headers, logs the raw body and
     * parses it as an array of JSON objects.
     */
    private List<JSONObject> getList(URI url, String token, String routerKey) {
        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.GET,
                new HttpEntity<>(headers(token, routerKey)), String.class);
        log.info("history message responseEntity：{}", responseEntity.getBody());
        return JSON.parseArray(responseEntity.getBody(), JSONObject.class);
    }

    /**
     * Content-Type is set even on GETs that have no body; token and routerKey are added only when
     * non-null and non-empty, so an empty string acts the same as null.
     */
    private HttpHeaders headers(String token, String routerKey) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        if (StringUtils.isNotEmpty(token)) {
            headers.add(TOKEN, token);
        }
        if (StringUtils.isNotEmpty(routerKey)) {
            headers.add(ROUTERKEY, routerKey);
        }
        return headers;
    }
}
