/*
 * Looks up the caller's tenant version, application codes, tenant id and user id through
 * KnowledgemapsService and passes them on to later steps. Without a user token it skips the lookup
 * and passes only version "2.0". If the lookup fails or the response lacks the expected objects,
 * it finishes the pipeline with a failure reply.
 */
package com.drarenor.chatbi.reasoning.executor.extract.pptGeneration;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.QuestionPlanningReq;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.KnowledgemapsService;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchAppAndVersion4PPTGenerationExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(SearchAppAndVersion4PPTGenerationExecutor.class);
    @Override
    public Output doProcess(JSONObject context) {
        QuestionPlanningReq req = context.getObject("questionPlanningReq", QuestionPlanningReq.class);
        String routerKey = req.getRouterKey();
        String userToken = req.getToken();
        String userId = req.getUserId();
        log.info("SearchAppAndVersionExecutor routerKey is exist: {}", routerKey);
        // With a null or empty token, only "version" is set; applicationCodes, tenantId and userId
        // are not produced on this path.
        if (StringUtils.isEmpty(userToken))
            return Output.through("version", "2.0");

        JSONObject input = new JSONObject();
        input.put("userToken", userToken);
        input.put("routerKey", routerKey);
        input.put("userId", userId);
        List<String> tenantAppCodes;
        String tenantVersion;
        String tenantId;
        try {
            KnowledgemapsService bean = SpringContextUtil.getBean(KnowledgemapsService.class);
            // The response must contain "response" with "appCodes" and "tenantVersion", and
            // "profile" with "tenantId" and "userId"; a missing object throws inside this try
            // block and takes the failure path.
            JSONObject  res  = bean.getUserAppAndVersion(userToken, routerKey, userId);
            JSONArray tenantAppInfos = res.getJSONObject("response").getJSONArray("appCodes");
            tenantAppCodes = tenantAppInfos.stream().map(Object::toString).collect(Collectors.toList());
            tenantVersion = res.getJSONObject("response").getString("tenantVersion");
            tenantId = res.getJSONObject("profile").getString("tenantId");
            // The user id from the profile replaces the one from the request, so the value passed
            // on is the one the service returned.
            userId = res.getJSONObject("profile").getString("userId");
        }
        catch (Exception e) {
            log.error("用户权限获取用户应用和版本查询失败:{}",e);
            return  Output.finish().keep("reply","用户权限获取用户应用和版本查询失败");
        }
        // A non-empty appCode on the request takes precedence as a single-element list; otherwise
        // all of the tenant's app codes are passed on.
        return Output.through("version", tenantVersion)
                .keep("applicationCodes", StringUtils.isEmpty(req.getAppCode()) ? tenantAppCodes : Arrays.asList(req.getAppCode()))
                .keep("tenantId", tenantId)
                .keep("userId", userId);
    }
}
