/*
 * Looks up the tenant version, subscribed app codes, tenant id and user id for a QuestionLite
 * through KnowledgemapsService. It puts them into the output for later steps. An empty token skips
 * the lookup and passes through version "2.0". A thrown exception, an empty version or an empty
 * app list ends the pipeline with a fixed failure reply.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.QuestionLite;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.KnowledgemapsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchAppAndVersion4LiteExecutor implements Executor {

    private final static Logger log = LoggerFactory.getLogger(SearchAppAndVersion4LiteExecutor.class);

    @Override
    public Output doProcess(final JSONObject context) {
        // 读取入参
        final String userToken = context.getObject("question", QuestionLite.class).getToken();
        final String routerKey = context.getObject("question", QuestionLite.class).getRouterKey();
        String userId = context.getObject("question", QuestionLite.class).getUserId();
        log.info("SearchAppAndVersionExecutor routerKey is exist: {}", routerKey);

        // A null or empty token makes no service call and sets only "version".
        if (StringUtils.isEmpty(userToken)){
            return Output.through("version", "2.0");
        }

        JSONObject res = null;
        String tenantVersion, tenantId;
        List<String> tenantAppCodes = new ArrayList<>();
        try {
            KnowledgemapsService bean = SpringContextUtil.getBean(KnowledgemapsService.class);
            res = bean.getUserAppAndVersion(userToken, routerKey, userId);

            // 获取租户应用列表
            JSONArray tenantAppInfos = res.getJSONObject("response").getJSONArray("appCodes");
            // Each app code is taken through toString. A missing "response" or "appCodes" throws
            // inside the try and is handled by the catch.
            tenantAppCodes = tenantAppInfos.stream().map(Object::toString).collect(Collectors.toList());

            // 获取租户的版本信息
            tenantVersion = res.getJSONObject("response").getString("tenantVersion");
            tenantId = res.getJSONObject("profile").getString("tenantId");
            // The profile's "id" replaces the user id taken from the question, and that value is
            // what goes into the output.
            userId = res.getJSONObject("profile").getString("id");
        } catch (Exception e) {
            log.error("用户权限获取用户应用和版本查询失败:{}", e);
            // Any failure while calling the service or reading the response ends the pipeline
            // here.
            return Output.finish().keep("reply", "用户权限获取用户应用和版本查询失败");
        }

        // 校验km接口返回的版本信息和应用列表
        if (Objects.isNull(res) || StringUtils.isEmpty(tenantVersion) || CollectionUtils.isEmpty(tenantAppCodes)) {
            return Output.finish().keep("reply", "用户权限获取用户应用和版本查询失败");
        }
        log.info("SearchAppAndVersionExecutor version is: {}", tenantVersion);
        log.info("SearchAppAndVersionExecutor tenantAppCodes is: {}", tenantAppCodes);

        // Passes through so later executors can read "version", "applicationCodes", "tenantId" and
        // "userId".
        return Output.through("version", tenantVersion).keep("applicationCodes", tenantAppCodes).keep("tenantId", tenantId).keep("userId", userId);
    }
}
