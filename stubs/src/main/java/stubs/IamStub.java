/*
 * Serves canned identity, tenant, app, scene, history and synonym answers from the loaded
 * tenants.json data, through handlers that register binds to request paths. A session is a JSON
 * object holding a userId or an appId plus a tenantId. session() resolves a request's token first
 * from tokens issued in memory, then from the data's token table, and otherwise falls back to the
 * first user and that user's first tenant. History starts from history.json and grows with each
 * posted item in a synchronized list, which every read filters by the query's parameters.
 */
package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import static stubs.PlatformStub.error;
import static stubs.PlatformStub.isEmpty;
import static stubs.PlatformStub.response;
import static stubs.PlatformStub.route;

/**
 * Stand-in for the services that answer from the sample tenant/app file data/tenants.json: IAM sign-in (a plain
 * stand-in: the tokens of the file, tokens it issues on internal login and tenant switch, and any other token taken
 * as the file's first user in their first tenant), IAM's conversation history (data/history.json plus what is
 * posted to it), Knowledgemaps (apps and versions, scenes, permissions, app names, PPT templates, file
 * permissions, search config), EOC companies, AthenaDeployer's tenants of an app and the AI synonym search.
 */
final class IamStub {

    private static final JSONObject DATA = PlatformStub.loadObject("tenants.json");
    private static final List<JSONObject> HISTORY = Collections.synchronizedList(PlatformStub.loadArray("history.json").toJavaList(JSONObject.class));
    /** token -> {userId or appId, tenantId} of the tokens issued here. */
    private static final Map<String, JSONObject> SESSIONS = new ConcurrentHashMap<>();
    private static final String KG = "/restful/service/knowledgegraph";
    private static final String ADQ = "/restful/service/agiledataquery";

    private IamStub() {
    }

    static void register() {
        route("POST", "/api/iam/v2/identity/login/internal", IamStub::loginInternal);
        route("GET", "/api/iam/v2/user/permission", r -> user(r, session(r)));
        route("GET", "/api/iam/v2/tenant", IamStub::tenantsOfUser);
        route("POST", "/api/iam/v2/identity/token/refresh/tenant", IamStub::changeTenant);
        route("GET", "/api/iam/v2/message/history", r -> history(r, Integer.MAX_VALUE, false));
        route("POST", "/api/iam/v2/message/history", IamStub::addHistory);
        route("GET", "/api/iam/v2/message/history/lasted", r -> history(r, 10, false));
        route("GET", "/api/iam/v2/message/history/v2", r -> history(r, Integer.parseInt(r.query.getOrDefault("count", "10")), true));
        route("GET", "/api/iam/v2/message/history/v2/lasted", IamStub::lastedHistory);

        route("GET", KG + "/tenant/appsInfo", r -> appAuth(session(r), null, false));
        route("GET", KG + "/tenant/userAppAuth", r -> appAuth(session(r), r.query.get("userId"), true));
        route("POST", KG + "/scene/querySceneByTemplateAndTarget", r -> response(scenes(r.json())));
        route("GET", KG + "/scene/sceneSchema", r -> response(scenes(new JSONObject().fluentPut("code", r.query.get("sceneCode")))));
        route("POST", KG + "/scene/querySceneMaps", r -> response(scenes(r.json()).stream().findFirst().orElse(null)));
        route("POST", KG + "/tenant/queryPermissionSceneByCode", IamStub::permittedCodes);
        route("POST", KG + "/app/queryApplicationsNameByCodeList", IamStub::applicationNames);
        route("POST", ADQ + "/ppt/list", IamStub::pptList);
        route("GET", ADQ + "/ppt/setDefaultSystemPpt", r -> response(new JSONObject().fluentPut("pptContent",
                DATA.getJSONObject("ppt").getJSONArray("system").toJSONString())));
        route("POST", ADQ + "/report-relations/checkPermission", IamStub::checkFilePermission);
        route("GET", ADQ + "/dataConfig/searchConfigInfo", r -> response(Objects.requireNonNullElse(
                find("applications", "code", r.query.get("appCode")), new JSONObject()).getJSONObject("searchConfig")));

        route("GET", "/api/eoc/v2/corp/company", IamStub::companies);
        route("GET", "/athena-deployer-service/tenant/appRelatenantVersion/(.+)", IamStub::tenantsOfApp);
        route("POST", "/api/ai/RequestHDL", IamStub::synonyms);
    }

    private static JSONObject find(String list, String key, String value) {
        return DATA.getJSONArray(list).stream().map(JSONObject.class::cast).filter(j -> Objects.equals(j.getString(key), value)).findFirst().orElse(null);
    }

    /** The session of the request's token (header token or digi-middleware-auth-user). */
    static JSONObject session(PlatformStub.Req req) {
        String token = Objects.requireNonNullElse(req.header("token"), Objects.toString(req.header("digi-middleware-auth-user"), ""));
        JSONObject session = SESSIONS.containsKey(token) ? SESSIONS.get(token) : DATA.getJSONObject("tokens").getJSONObject(token);
        if (session == null) {
            JSONObject user = DATA.getJSONArray("users").getJSONObject(0);
            session = new JSONObject().fluentPut("userId", user.getString("id")).fluentPut("tenantId", user.getJSONArray("tenants").getString(0));
        }
        return session;
    }

    private static String issue(JSONObject session) {
        String token = "iam-" + UUID.randomUUID();
        SESSIONS.put(token, session);
        return token;
    }

    private static Object loginInternal(PlatformStub.Req req) {
        JSONObject body = req.json();
        JSONObject tenant = find("tenants", "id", body.getString("tenantId"));
        if (tenant == null) {
            return error("no tenant " + body.getString("tenantId"));
        }
        String token = issue(new JSONObject().fluentPut("appId", body.getString("appId")).fluentPut("tenantId", tenant.getString("id")));
        return new JSONObject().fluentPut("token", token).fluentPut("tenantId", tenant.getString("id"))
                .fluentPut("tenantSid", tenant.getLong("sid")).fluentPut("appId", body.getString("appId"));
    }

    /** The IAM user of a session: {sid, id, name, tenantId, tenantSid, tenantName}; an app session's user is the app. */
    private static Object user(PlatformStub.Req req, JSONObject session) {
        JSONObject tenant = find("tenants", "id", session.getString("tenantId"));
        JSONObject user = session.containsKey("appId")
                ? new JSONObject().fluentPut("sid", 0).fluentPut("id", session.getString("appId")).fluentPut("name", session.getString("appId"))
                : find("users", "id", session.getString("userId"));
        return new JSONObject().fluentPut("sid", user.getLong("sid")).fluentPut("id", user.getString("id")).fluentPut("name", user.getString("name"))
                .fluentPut("tenantId", tenant.getString("id")).fluentPut("tenantSid", tenant.getLong("sid")).fluentPut("tenantName", tenant.getString("name"));
    }

    private static List<String> tenantIdsOf(JSONObject session) {
        JSONObject user = find("users", "id", session.getString("userId"));
        return user == null ? List.of(session.getString("tenantId")) : user.getJSONArray("tenants").toJavaList(String.class);
    }

    private static Object tenantsOfUser(PlatformStub.Req req) {
        return tenantIdsOf(session(req)).stream().map(id -> find("tenants", "id", id))
                .map(t -> new JSONObject().fluentPut("sid", t.getLong("sid")).fluentPut("id", t.getString("id")).fluentPut("name", t.getString("name")))
                .collect(Collectors.toCollection(JSONArray::new));
    }

    private static Object changeTenant(PlatformStub.Req req) {
        JSONObject session = session(req);
        String tenantId = req.json().getString("tenantId");
        if (!tenantIdsOf(session).contains(tenantId)) {
            return error(403, "user " + session.getString("userId") + " is not in tenant " + tenantId);
        }
        JSONObject moved = ((JSONObject) session.clone()).fluentPut("tenantId", tenantId);
        JSONObject tenant = find("tenants", "id", tenantId);
        return new JSONObject().fluentPut("token", issue(moved)).fluentPut("userId", session.getString("userId"))
                .fluentPut("tenantId", tenantId).fluentPut("tenantSid", tenant.getLong("sid")).fluentPut("tenantName", tenant.getString("name"));
    }

    /** History items of the query's session/conversation/asaCode/section, oldest first. */
    private static List<JSONObject> historyOf(PlatformStub.Req req) {
        synchronized (HISTORY) {
            return HISTORY.stream().filter(item -> List.of("sessionId", "conversationId", "asaCode", "sectionId").stream()
                    .allMatch(k -> !req.query.containsKey(k) || req.query.get(k).equals(item.getString(k))))
                    .collect(Collectors.toList());
        }
    }

    /** Items before the query's messageId (all when it is absent or unknown). */
    private static List<JSONObject> before(PlatformStub.Req req, List<JSONObject> items) {
        String messageId = req.query.get("messageId");
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(messageId, items.get(i).getString("messageId"))) {
                return items.subList(0, i);
            }
        }
        return items;
    }

    /** The last count items: oldest first (v1 lists), or newest first before messageId (v2). */
    private static Object history(PlatformStub.Req req, int count, boolean v2) {
        List<JSONObject> items = v2 ? before(req, historyOf(req)) : historyOf(req);
        List<JSONObject> last = new ArrayList<>(items.subList(Math.max(0, items.size() - count), items.size()));
        if (v2) {
            Collections.reverse(last);
        }
        return new JSONArray(new ArrayList<>(last));
    }

    private static Object lastedHistory(PlatformStub.Req req) {
        List<JSONObject> items = before(req, historyOf(req));
        return items.isEmpty() ? new PlatformStub.Reply(200, "application/json", new byte[0]) : items.get(items.size() - 1);
    }

    private static Object addHistory(PlatformStub.Req req) {
        JSONObject item = req.json();
        HISTORY.add(item);
        return new JSONObject().fluentPut("success", true).fluentPut("count", HISTORY.size());
    }

    /** Apps and version of the session's tenant; per user, only the apps that user (the session's by default) may use there. */
    private static Object appAuth(JSONObject session, String userId, boolean perUser) {
        JSONObject tenant = find("tenants", "id", session.getString("tenantId"));
        List<String> codes = tenant.getJSONArray("apps").toJavaList(String.class);
        String uid = isEmpty(userId) ? session.getString("userId") : userId;
        JSONObject user = find("users", "id", uid);
        if (!isEmpty(userId) && (user == null || !user.getJSONArray("tenants").contains(tenant.getString("id")))) {
            return error("no user " + userId + " in tenant " + tenant.getString("id"));
        }
        if (perUser && user != null && user.getJSONObject("apps").containsKey(tenant.getString("id"))) {
            List<String> allowed = user.getJSONObject("apps").getJSONArray(tenant.getString("id")).toJavaList(String.class);
            codes = codes.stream().filter(allowed::contains).collect(Collectors.toList());
        }
        JSONArray applications = codes.stream().map(c -> find("applications", "code", c)).filter(Objects::nonNull)
                .map(a -> ((JSONObject) a.clone()).fluentRemove("searchConfig")).collect(Collectors.toCollection(JSONArray::new));
        JSONObject res = response(new JSONObject().fluentPut("appCodes", codes).fluentPut("tenantVersion", tenant.getString("version"))
                .fluentPut("applications", applications));
        res.put("profile", new JSONObject().fluentPut("tenantId", tenant.getString("id")).fluentPut("tenantSid", tenant.getLong("sid"))
                .fluentPut("tenantName", tenant.getString("name")).fluentPut("userId", uid).fluentPut("id", uid)
                .fluentPut("userName", user == null ? uid : user.getString("name")));
        return res;
    }

    /** Scenes whose code, templateCode, targetId, appCode and version equal those of the request that are set. */
    private static List<JSONObject> scenes(JSONObject params) {
        return DATA.getJSONArray("scenes").stream().map(JSONObject.class::cast)
                .filter(s -> List.of("code", "templateCode", "targetId", "appCode", "version").stream()
                        .allMatch(k -> isEmpty(params.getString(k)) || params.getString(k).equals(s.getString(k))))
                .collect(Collectors.toList());
    }

    private static Object permittedCodes(PlatformStub.Req req) {
        JSONObject body = req.json();
        String userId = isEmpty(body.getString("userId")) ? session(req).getString("userId") : body.getString("userId");
        JSONObject user = find("users", "id", userId);
        List<String> denied = user == null ? List.of() : user.getJSONArray("deniedCodes").toJavaList(String.class);
        return response(Objects.requireNonNullElse(body.getJSONArray("codes"), new JSONArray()).stream().map(String::valueOf)
                .filter(c -> !denied.contains(c)).collect(Collectors.toList()));
    }

    private static Object applicationNames(PlatformStub.Req req) {
        JSONObject body = req.json();
        JSONArray codes = Objects.requireNonNullElse(body.getJSONArray("codes"), new JSONArray());
        Integer appType = body.getInteger("appType");
        return response(DATA.getJSONArray("applications").stream().map(JSONObject.class::cast)
                .filter(a -> codes.contains(a.getString("code")) && (appType == null || appType.equals(a.getInteger("appType"))))
                .map(a -> new JSONObject().fluentPut("code", a.getString("code")).fluentPut("name", a.getString("name")).fluentPut("appType", a.getInteger("appType")))
                .collect(Collectors.toList()));
    }

    private static Object pptList(PlatformStub.Req req) {
        JSONObject body = req.json();
        String tenantId = isEmpty(body.getString("tenantId")) ? session(req).getString("tenantId") : body.getString("tenantId");
        JSONArray pages = DATA.getJSONObject("ppt").getJSONObject("tenants").getJSONArray(tenantId);
        JSONArray list = new JSONArray();
        if (pages != null) {
            list.add(new JSONObject().fluentPut("tenantId", tenantId).fluentPut("userId", body.getString("userId"))
                    .fluentPut("defaultPpt", true).fluentPut("pptContent", pages.toJSONString()));
        }
        return response(list);
    }

    /** The file of a conversation, if the user of the request may read it. */
    private static Object checkFilePermission(PlatformStub.Req req) {
        JSONObject body = req.json();
        JSONObject relation = DATA.getJSONArray("reportRelations").stream().map(JSONObject.class::cast)
                .filter(r -> Objects.equals(r.getString("conversationId"), body.getString("conversationId"))).findFirst().orElse(null);
        if (relation == null) {
            return response(new JSONObject());
        }
        String userId = isEmpty(body.getString("userId")) ? session(req).getString("userId") : body.getString("userId");
        if (!relation.getString("userId").equals(userId) || !isEmpty(body.getString("tenantId")) && !relation.getString("tenantId").equals(body.getString("tenantId"))) {
            return new JSONObject().fluentPut("status", "403").fluentPut("errorMessage", "无权访问该会话的文件");
        }
        return new JSONObject().fluentPut("status", "200").fluentPut("response", new JSONObject().fluentPut("id", relation.getInteger("id"))
                .fluentPut("fileName", relation.getString("fileName")).fluentPut("fileUrl", req.base() + relation.getString("fileUrl")));
    }

    private static Object companies(PlatformStub.Req req) {
        JSONArray all = find("tenants", "id", session(req).getString("tenantId")).getJSONArray("companies");
        int size = Integer.parseInt(req.query.getOrDefault("pageSize", "1000"));
        int from = Math.min(all.size(), (Integer.parseInt(req.query.getOrDefault("pageNum", "1")) - 1) * size);
        return new JSONObject().fluentPut("status", 200).fluentPut("data", new JSONObject()
                .fluentPut("list", all.subList(from, Math.min(all.size(), from + size))).fluentPut("total", all.size()));
    }

    private static Object tenantsOfApp(PlatformStub.Req req) {
        String appCode = req.groups.get(0);
        return new JSONObject().fluentPut("status", 200).fluentPut("data", DATA.getJSONArray("tenants").stream().map(JSONObject.class::cast)
                .filter(t -> t.getJSONArray("apps").contains(appCode))
                .map(t -> new JSONObject().fluentPut("tenantId", t.getString("id")).fluentPut("appCode", appCode).fluentPut("version", t.getString("version")))
                .collect(Collectors.toList()));
    }

    /** Synonym groups whose standard name or a synonym occurs in the question: the tenant's, and the listed apps' at their version. */
    private static Object synonyms(PlatformStub.Req req) {
        JSONObject query = req.json().getJSONObject("data").getJSONObject("data");
        String question = Objects.toString(query.getString("question"), "");
        String entityType = query.getString("entity_type");
        JSONObject apps = new JSONObject();
        Objects.requireNonNullElse(query.getJSONArray("assistant_id_list"), new JSONArray()).forEach(a -> apps.putAll((JSONObject) a));
        JSONArray tenantSynonyms = new JSONArray();
        JSONArray appSynonyms = new JSONArray();
        for (Object o : DATA.getJSONArray("synonyms")) {
            JSONObject group = (JSONObject) o;
            boolean hit = question.contains(group.getString("standard_name"))
                    || group.getJSONArray("synonyms").stream().anyMatch(s -> question.contains(String.valueOf(s)));
            if (!hit || !isEmpty(entityType) && !entityType.equals(group.getString("entity_type"))) {
                continue;
            }
            if (group.getString("tenant_id") != null && group.getString("tenant_id").equals(query.getString("tenant_id"))) {
                tenantSynonyms.add(group);
            } else if (group.getString("application_code") != null && apps.containsKey(group.getString("application_code"))
                    && Objects.equals(apps.getString(group.getString("application_code")), group.getString("version"))) {
                appSynonyms.add(group);
            }
        }
        JSONObject inner = new JSONObject().fluentPut("code", "0").fluentPut("data",
                new JSONObject().fluentPut("tenant_synonyms", tenantSynonyms).fluentPut("app_synonyms", appSynonyms));
        return new JSONObject().fluentPut("code", "0").fluentPut("data", inner);
    }
}
