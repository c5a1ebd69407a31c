/*
 * Resolves the caller's tenant, app list and product version for the auto-data flow. Credentials
 * come from intentionConfirmReq when present, otherwise from reportCreateReq. Without a token the
 * step passes through with version "2.0" and no tenant data. With a token it queries
 * KnowledgemapsService and passes through version, tenantId, tenantName, the service's user id and
 * the app codes; a failed or malformed lookup finishes the pipeline with an error reply.
 */
package com.drarenor.chatbi.reasoning.executor.extract.autoData;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.autoData.IntentionConfirmReq;
import com.drarenor.chatbi.beans.pojos.autoData.ReportCreateReq;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.KnowledgemapsService;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchAppAndVersion4AutoDataExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(SearchAppAndVersion4AutoDataExecutor.class);

    @Override
    public Output doProcess(JSONObject context) {
        IntentionConfirmReq req = context.getObject("intentionConfirmReq", IntentionConfirmReq.class);
        String routerKey;
        String userToken;
        String userId;
        String appCode;
        // If neither request is in the context, reportCreateReq is null and the getters below
        // throw.
        if (Objects.isNull(req)){
            ReportCreateReq reportCreateReq = context.getObject("reportCreateReq", ReportCreateReq.class);
            routerKey = reportCreateReq.getRouterKey();
            userToken = reportCreateReq.getToken();
            userId = reportCreateReq.getUserId();
            appCode = reportCreateReq.getAppCode();
        }else {
            routerKey = req.getRouterKey();
            userToken = req.getToken();
            userId = req.getUserId();
            appCode = req.getAppCode();
        }
        log.info("SearchAppAndVersion4AutoDataExecutor routerKey is exist: {}", routerKey);
        if(StringUtils.isEmpty(userToken)){
            //无userToken时直接返回默认版本
            return Output.through("version","2.0");
        }

        JSONObject input = new JSONObject();
        input.put("userToken",userToken);
        input.put("routerKey",routerKey);
        input.put("userId",userId);

        JSONObject res;
        JSONArray tenantAppInfos;
        List<String> tenantAppCodes;
        String tenantVersion;
        String tenantId;
        String tenantName;
        try {
            KnowledgemapsService bean = SpringContextUtil.getBean(KnowledgemapsService.class);
            res = bean.getUserAppAndVersion(userToken, routerKey, userId);
            // Expects response.appCodes, response.tenantVersion and profile.tenantId, tenantName
            // and userId; a missing object throws and is handled by the catch as a lookup failure.
            tenantAppInfos = res.getJSONObject("response").getJSONArray("appCodes");
            tenantAppCodes = (List<String>) tenantAppInfos.stream().map(Object::toString).collect(Collectors.toList());
            tenantVersion = res.getJSONObject("response").getString("tenantVersion");
            tenantId = res.getJSONObject("profile").getString("tenantId");
            tenantName = res.getJSONObject("profile").getString("tenantName");
            // Replaces the request's user id with the one from the profile, which is what gets
            // passed on.
            userId = res.getJSONObject("profile").getString("userId");
        } catch (Exception e) {
            log.error("用户权限获取用户应用和版本查询失败:{}",e);
            return Output.finish().keep("reply","用户权限获取用户应用和版本查询失败");
        }

        // An explicit appCode narrows applicationCodes to that single code; otherwise all of the
        // tenant's app codes are used.
        return Output.through("version",tenantVersion)
                .keep("applicationCodes", StringUtils.isEmpty(appCode)?tenantAppCodes:Arrays.asList(appCode))
                .keep("tenantId",tenantId)
                .keep("userId",userId)
                .keep("tenantName",tenantName);
    }
}
