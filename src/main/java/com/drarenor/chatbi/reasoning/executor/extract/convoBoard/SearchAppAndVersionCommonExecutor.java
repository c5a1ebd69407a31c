/*
 * Resolves the caller's tenant version, application codes and tenant identity through the
 * knowledge-maps service. Without a user token it skips the lookup and forwards only version
 * "2.0". With a token, any failure in the call, or in reading the response and profile objects,
 * ends the pipeline with success false and a fixed reply. On success it forwards the version,
 * filtered application codes, tenantId, userId and tenantName.
 */
package com.drarenor.chatbi.reasoning.executor.extract.convoBoard;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.BaseReq;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.KnowledgemapsService;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取用户应用和版本信息节点
 */
public class SearchAppAndVersionCommonExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(SearchAppAndVersionCommonExecutor.class);

    @Override
    public Output doProcess(JSONObject context) {
        BaseReq req = context.getObject("baseReq", BaseReq.class);
        String routerKey = req.getRouterKey();
        String userToken = req.getToken();
        String userId = req.getUserId();
        String appCode = req.getAppCode();
        log.info("SearchAppAndVersionCommonExecutor routerKey is exist: {}", routerKey);
        if (StringUtils.isEmpty(userToken)) {
            // Only version is set on this path; applicationCodes, tenantId and tenantName are not
            // written.
            return Output.through("version", "2.0");
        } else {
            JSONObject input = new JSONObject();
            input.put("userToken", userToken);
            input.put("routerKey", routerKey);
            input.put("userId", userId);
            String tenantVersion;
            String tenantId;
            String tenantName;
            List<String> tenantAppCodes;
            try {
                KnowledgemapsService bean = SpringContextUtil.getBean(KnowledgemapsService.class);
                JSONObject res = bean.getUserAppAndVersion(userToken, routerKey, userId);
                // A missing response or profile object throws here and is caught below, so partial
                // answers are never forwarded.
                JSONArray tenantAppInfos = res.getJSONObject("response").getJSONArray("appCodes");
                tenantAppCodes = (List)tenantAppInfos.stream().map(Object::toString).collect(Collectors.toList());
                tenantVersion = res.getJSONObject("response").getString("tenantVersion");
                tenantId = res.getJSONObject("profile").getString("tenantId");
                tenantName = res.getJSONObject("profile").getString("tenantName");
                // The request's userId is replaced by the one in the profile, and that value is
                // the one forwarded.
                userId = res.getJSONObject("profile").getString("userId");
            } catch (Exception e) {
                log.error("用户权限获取用户应用和版本查询失败:{}", e);
                return Output.finish("success", false).keep("reply", "用户权限获取用户应用和版本查询失败");
            }

            // With an appCode the result has at most one element: tenant codes [A, B, A] with
            // appCode A give [A], and appCode C gives []. Without an appCode, the tenant list is
            // kept as is, duplicates included.
            List<String> applicationCodes = StringUtils.isEmpty(appCode) ? tenantAppCodes
                    : tenantAppCodes.stream().filter(appCode::equals).distinct().collect(Collectors.toList());
            return Output.through("version", tenantVersion).keep("applicationCodes", applicationCodes).keep("tenantId", tenantId).keep("userId",userId).keep("tenantName", tenantName);
        }
    }
}
