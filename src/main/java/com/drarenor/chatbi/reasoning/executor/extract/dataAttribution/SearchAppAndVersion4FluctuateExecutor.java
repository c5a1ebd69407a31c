/*
 * Looks up the applications a user has subscribed to and the tenant version through
 * KnowledgemapsService. The token, router key and user id come from "fluctuateRequest" when
 * present, and from "dataAttributionRequest" otherwise. With no token the default version "2.0" is
 * passed on without a service call. On success the version, application codes, tenant id and the
 * profile's user id are passed on. On any exception a LogCheckDto is added to the log list, and
 * the run finishes with a reply.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataAttribution;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.dataAttribution.DataAttributionRequest;
import com.drarenor.chatbi.beans.pojos.dataAttribution.FluctuateRequest;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.KnowledgemapsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchAppAndVersion4FluctuateExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(SearchAppAndVersion4FluctuateExecutor.class);

    @Override
    public Output doProcess(JSONObject reasoningContext){
        // An existing list is reused so earlier check records are kept; a new list is only placed
        // in the context on the failure path.
        List<LogCheckDto> logCheckDtos = Objects.isNull(reasoningContext.get("logCheckDtos"))?
                new CopyOnWriteArrayList<>():(List<LogCheckDto>)reasoningContext.get("logCheckDtos");
        String userToken = null;
        String routerKey = null;
        String userId = null;
        FluctuateRequest fluctuateRequest = reasoningContext.getObject("fluctuateRequest", FluctuateRequest.class);
        if (Objects.nonNull(fluctuateRequest)){
            userToken = reasoningContext.getObject("fluctuateRequest", FluctuateRequest.class).getToken();
            routerKey = reasoningContext.getObject("fluctuateRequest", FluctuateRequest.class).getRouterKey();
            userId = reasoningContext.getObject("fluctuateRequest", FluctuateRequest.class).getUserId();
        }else {
            // Without a fluctuate request the context must hold a "dataAttributionRequest".
            userToken = reasoningContext.getObject("dataAttributionRequest", DataAttributionRequest.class).getToken();
            routerKey = reasoningContext.getObject("dataAttributionRequest", DataAttributionRequest.class).getRouterKey();
            userId = reasoningContext.getObject("dataAttributionRequest", DataAttributionRequest.class).getUserId();
        }

        log.info("SearchAppAndVersionExecutor routerKey is exist: {}", routerKey);
        // 未传token时使用默认版本
        if (StringUtils.isEmpty(userToken)) {
            return Output.through("version", "2.0");
        }

        JSONObject res = null;
        List<String> tenantAppCodes = new ArrayList<>();
        // Built only so that the failure record can show the request parameters.
        JSONObject input = new JSONObject();
        input.put("userToken", userToken);
        input.put("routerKey", routerKey);
        input.put("userId",userId);

        String tenantVersion;
        String tenantId;
        try {
            KnowledgemapsService bean = SpringContextUtil.getBean(KnowledgemapsService.class);
            res = bean.getUserAppAndVersion(userToken, routerKey, userId);

            // Expects "response.appCodes", "response.tenantVersion" and
            // "profile.tenantId"/"profile.userId". A missing object throws inside the try and
            // takes the failure path below.
            JSONArray tenantAppInfos = res.getJSONObject("response").getJSONArray("appCodes");
            tenantAppCodes = tenantAppInfos.stream().map(Object::toString).collect(Collectors.toList());
            tenantVersion = res.getJSONObject("response").getString("tenantVersion");
            tenantId = res.getJSONObject("profile").getString("tenantId");
            // The user id from the service profile replaces the one taken from the request.
            userId = res.getJSONObject("profile").getString("userId");

        } catch (Exception e){
            log.error("用户权限获取用户应用和版本查询失败:{}", e);
            LogCheckDto logCheckDto = new LogCheckDto();
            StringBuilder result = new StringBuilder();
            result.append("查询用户订购的应用和租户版本失败，可能是KM服务不可用，失败原因:").append("【").append(e.getMessage()).append("】");
            // Records the step name, an error code, the input JSON, the failure reason and advice
            // for the user.
            logCheckDto.buildParams("SearchAppAndVersion", "P.SCRUMBI.901.0105", input.toJSONString(),result.toString(),"请等待3分钟再重试，如果没有恢复，请联系系统管理员检查KM服务");
            logCheckDtos.add(logCheckDto);
            return Output.finish().keep("reply", "用户权限获取用户应用和版本查询失败").keep("logCheckDtos",logCheckDtos);

        }
        // The version goes out through Output.through, and the codes, tenant id and user id are
        // added with keep.
        return Output.through("version", tenantVersion).keep("applicationCodes",tenantAppCodes).keep( "tenantId", tenantId).keep("userId", userId);
    }
}
