/*
 * Forwards knowledge-map requests to KnowledgemapsServiceInvoker, adding a fallback for scenes,
 * schemas, scene maps and PPT templates. In getKmScenes, getSchemasBySceneCode and querySceneMaps,
 * the first invoker call uses the caller's input. Only when that call returns null or an empty
 * result does the method make a second call. The second call uses a different invoker overload,
 * reshaped parameters, and the token and routerKey read from the "question" entry of the context.
 * getPptTemplate instead falls back to the default template, using the token and routerKey it is
 * given. The remaining methods pass their arguments straight through.
 */
package com.drarenor.chatbi.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.KnowledgemapsServiceInvoker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("KnowledgemapsService")
public class KnowledgemapsService {

    @Autowired
    private KnowledgemapsServiceInvoker knowledgemapsServiceInvoker;

    /**
     * 根据租户id+租户应用编码获取应用版本
     *
     * @param token
     * @param routerKey
     * @return
     * @throws Exception
     */
    public JSONObject getTenantAppAndVersion(String token, String routerKey) throws Exception {
        // Plain pass-through; any exception from the invoker reaches the caller unchanged.
        return knowledgemapsServiceInvoker.getTenantAppAndVersion(token, routerKey);
    }

    /**
     * 根据用户id+租户应用编码获取应用版本
     *
     * @param token
     * @param routerKey
     * @param userId
     * @return
     * @throws Exception
     */
    public JSONObject getUserAppAndVersion(String token, String routerKey, String userId) throws Exception {
        return knowledgemapsServiceInvoker.getUserAppAndVersion(token, routerKey, userId);
    }

    /**
     * The fallback runs when the first lookup returns null or an empty list.
     */
    public List<JSONObject> getKmScenes(JSONObject params, String locale, JSONObject context) {
        List<JSONObject> res = knowledgemapsServiceInvoker.getKmScenes(params, locale);
        if (CollectionUtils.isNotEmpty(res)) {
            return res;
        }

        // The fallback needs the context to hold a "question" entry that converts to Question. It
        // is converted twice, once for each field.
        String token = context.getObject("question", Question.class).getToken();
        String routerKey = context.getObject("question", Question.class).getRouterKey();
        // A HashMap copy is used, so removing these three keys does not change the caller's params
        // object.
        HashMap<String, Object> stringObjectHashMap = new HashMap<>(params);
        stringObjectHashMap.remove("applicationCodes");
        stringObjectHashMap.remove("version");
        stringObjectHashMap.remove("checkDimension");

        return knowledgemapsServiceInvoker.getKmScenes(stringObjectHashMap, locale, token, routerKey, context);
    }

    /**
     * A non-null first result is returned as is, even if it is an empty object.
     */
    public JSONObject getSchemasBySceneCode(String sceneCode, JSONObject context) {
        JSONObject res = knowledgemapsServiceInvoker.getSchemasBySceneCode(sceneCode, context);
        if (!Objects.isNull(res)) {
            return res;
        }
        // The fallback request carries only the scene code, under the key "sceneCode".
        Map<String, Object> map = new HashMap<>();
        map.put("sceneCode", sceneCode);

        String token = context.getObject("question", Question.class).getToken();
        String routerKey = context.getObject("question", Question.class).getRouterKey();

        return knowledgemapsServiceInvoker.getSchemasBySceneCode(map, token, routerKey);
    }

    public JSONObject querySceneMaps(JSONObject params, JSONObject context) {
        JSONObject res = knowledgemapsServiceInvoker.querySceneMaps(params);
        if (!Objects.isNull(res)) {
            return res;
        }
        // The fallback sends the scene code from params under the key "code" instead of
        // "sceneCode". No other parameter is passed on.
        Map<String, Object> map = new HashMap<>();
        map.put("code", params.getString("sceneCode"));

        String token = context.getObject("question", Question.class).getToken();
        String routerKey = context.getObject("question", Question.class).getRouterKey();

        return knowledgemapsServiceInvoker.querySceneMaps(map, token, routerKey, context);
    }

    public JSONObject queryPermissionSceneOrMetric(String token, String routerKey, String userId,
                                                   List<String> appCodes, List<String> metricOrSceneCodes) throws Exception {
        // Forwards the user, app codes and scene or metric codes unchanged; the permission logic
        // lives in the invoker.
        return knowledgemapsServiceInvoker.queryPermissionSceneOrMetric(token, routerKey, userId, appCodes, metricOrSceneCodes);
    }

    /**
     * 根据 AppCode 列表获取 AppName
     * @param appCodes
     * @return
     */
    public List<JSONObject> queryApplicationName(String token, List<String> appCodes)throws Exception {
        return knowledgemapsServiceInvoker.queryApplicationName(token,appCodes);
    }

    public JSONArray getPptTemplate(String userId, String tenantId, String token, String routerKey) {

        JSONArray pptCurrent = knowledgemapsServiceInvoker.getPptTemplate(userId, tenantId, token, routerKey);
        // A null or empty user list both lead to the default template.
        if(CollectionUtils.isNotEmpty(pptCurrent)){
            return pptCurrent;
        }
        return knowledgemapsServiceInvoker.getDefaultPptTemplate(token, routerKey);
    }

    public JSONObject checkPermission(Map<String, Object> params, String token, String routerKey, String locale) {
        return knowledgemapsServiceInvoker.checkPermission(params, token, routerKey, locale);
    }
}
