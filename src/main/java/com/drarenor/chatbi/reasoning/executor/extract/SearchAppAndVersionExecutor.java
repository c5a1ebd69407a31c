/*
 * Looks up the user's subscribed apps and tenant version through KnowledgemapsService and enforces
 * an app-code permission switch. It then narrows the app codes and application records to the
 * requested app and to an app type derived from the product version. Each outcome after the token
 * check appends a LogCheckDto to the list carried in the context under "logCheckDtos" and returns
 * that list, so entries build up across steps. Failures finish with a reply. Success passes
 * through the version, codes, tenant, user, app systems and an application-to-name map.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.constant.Constants;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.service.KnowledgemapsService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchAppAndVersionExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(SearchAppAndVersionExecutor.class);

    @Override
    public Output doProcess(final JSONObject context) {
        // 读取入参

        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>)context.get("logCheckDtos");
        final String userToken = context.getObject("question", Question.class).getToken();
        final String routerKey = context.getObject("question", Question.class).getRouterKey();
        final String appCode = context.getObject("question", Question.class).getAppCode();
        String userId = context.getObject("question", Question.class).getUserId();
        log.info("SearchAppAndVersionExecutor routerKey is exist: {}", routerKey);

        // An empty token returns before any log entry is made.
        if (StringUtils.isEmpty(userToken)){
            return Output.through("version", "2.0");
        }

        JSONObject res = null;
        String tenantVersion, tenantId;
        List<String> tenantAppCodes = new ArrayList<>();
        List<HashMap> applications = new ArrayList<>();
        // Holds the request parameters that go into every log entry below; on a permission failure
        // "tenantAppCodes" is also added.
        JSONObject input = new JSONObject();
        input.put("userToken", userToken);
        input.put("routerKey", routerKey);
        input.put("userId", userId);
        try {
            KnowledgemapsService bean = SpringContextUtil.getBean(KnowledgemapsService.class);
            res = bean.getUserAppAndVersion(userToken, routerKey, userId);

            // 获取租户应用列表
            JSONArray tenantAppInfos = res.getJSONObject("response").getJSONArray("appCodes");
            tenantAppCodes = tenantAppInfos.stream().map(Object::toString).collect(Collectors.toList());

            // 获取租户的版本信息
            tenantVersion = res.getJSONObject("response").getString("tenantVersion");
            tenantId = res.getJSONObject("profile").getString("tenantId");
            // The profile's "userId" replaces the question's user id for the permission
            // instructions, the log and the output.
            userId = res.getJSONObject("profile").getString("userId");
            // Raw maps, read further down by the keys "application", "appType", "appSystem",
            // "name" and "code".
            applications = (List<HashMap>) res.getJSONObject("response").getObject("applications",List.class);
        } catch (Exception e) {
            log.error("用户权限获取用户应用和版本查询失败:{}", e);
            LogCheckDto logCheckDto = new LogCheckDto();
            StringBuilder result = new StringBuilder();
            result.append("查询用户订购的应用和租户版本失败，可能是KM服务不可用，失败原因:").append("【").append(e.getMessage()).append("】");
            // The log entry for an exception carries the exception message in its result text.
            logCheckDto.buildParams("SearchAppAndVersion", "P.SCRUMBI.901.0105", input.toJSONString(), result.toString(), "请等待3分钟再重试，如果没有恢复，请联系系统管理员检查KM服务");
            logCheckDtos.add(logCheckDto);
            return Output.finish().keep("reply", "用户权限获取用户应用和版本查询失败").keep("logCheckDtos",logCheckDtos);
        }

        // 校验km接口返回的版本信息和应用列表
        if (Objects.isNull(res) || StringUtils.isEmpty(tenantVersion) || CollectionUtils.isEmpty(tenantAppCodes)) {
            LogCheckDto logCheckDto = new LogCheckDto();
            StringBuilder result = new StringBuilder();
            result.append("查询用户订购的应用和租户版本为空，可能是KM服务不可用");
            // The log entry for an empty lookup stores the raw service response as its result.
            logCheckDto.buildParams("SearchAppAndVersion", "P.SCRUMBI.901.0105", input.toJSONString(), res.toJSONString(), "请等待3分钟再重试，如果没有恢复，请联系系统管理员检查KM服务");
            logCheckDtos.add(logCheckDto);
            return Output.finish().keep("reply", "用户权限获取用户应用和版本查询失败").keep("logCheckDtos",logCheckDtos);
        }
        log.info("SearchAppAndVersionExecutor version is: {}", tenantVersion);
        log.info("SearchAppAndVersionExecutor tenantAppCodes is: {}", tenantAppCodes);

        // Denies access only when checkAppPermission finds the switch open and the requested code
        // missing from the full tenant list.
        if (!checkAppPermission(context, tenantAppCodes)){
            LogCheckDto logCheckDto = new LogCheckDto();
            input.put("tenantAppCodes",tenantAppCodes);
            final String applicationCode = context.getObject("question", Question.class).getAppCode();
            logCheckDto.buildParams("SearchAppAndVersion", "U.SCRUMBI.901.0106", input.toJSONString(), new StringBuilder().append("识别到用户无此应用【").append(applicationCode).append("】").append("的权限").toString(), new StringBuilder().append("1.登录鼎捷云的用户管理模块。\n"
                    + "2.搜索并找到用户【").append(userId).append("】").append("的权限设置页面。\n"
                    + "3.点击“编辑”为用户添加").append("【").append(applicationCode).append("】").append("的权限。\n"
                    + "4.让用户重新登录，检查是否能正常使用应用，若不能，联系平台技术支持人员。").toString());
            logCheckDtos.add(logCheckDto);
            String locale = context.getObject("question", Question.class).getLocale();
            return Output.finish().keep("reply", "message.scrumbi.no.appcode.permission").keep("logCheckDtos",logCheckDtos);
        }


        // The requested app code replaces the tenant list only after the permission check, which
        // used the full list.
        if (StringUtils.isNotEmpty(appCode)){
            tenantAppCodes = Arrays.asList(appCode);
        }

        List<String> appSystems = new ArrayList<>();
        Map<String,String> appMap = new HashMap<>();
        String productVersion = context.getObject("question", Question.class).getProductVersion();
        // 旗舰版按应用类型12过滤，其余按6过滤
        Integer appType = 6;
        if (!StringUtils.isEmpty(productVersion)
                && !ProductVersionEnum.STANDARD_EDITION.getCode().equals(productVersion)) {
            if (ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)) {
                appType = 12;
            }
        } else {
            appType = 6;
        }
        if (CollectionUtils.isNotEmpty(applications)){
            if (StringUtils.isNotEmpty(appCode)){
                // When an app code is requested, keeps only the records whose "application" equals
                // it.
                applications = applications.stream().filter(app -> appCode.equals(app.get("application"))).collect(Collectors.toList());
            }
            if (Objects.nonNull(appType)){
                Integer finalAppType = appType;
                // Applied every time, because appType is never null; finalAppType is the
                // effectively final copy the lambda needs.
                applications = applications.stream().filter(app -> finalAppType == app.get("appType")).collect(Collectors.toList());
            }
            // A record without "appSystem" yields a null entry, so the list has one entry per
            // filtered record.
            appSystems = applications.stream().map(app->{
                    if (Objects.isNull(app.get("appSystem"))){
                        return null;
                    }else {
                        return app.get("appSystem").toString();
                    }
                }
            ).collect(Collectors.toList());
            // Maps each filtered record's application code to its name; if two records share a
            // code, the later record's name is the one kept.
            for (HashMap application : applications){
                appMap.put(application.get("application").toString(),application.get("name").toString());
            }
        }

        // Keeps only the tenant codes that match some filtered record's "code". For example,
        // tenant codes [A, B] with requested A give [A], but if A's record has appType 12 under
        // the standard edition, the result is empty.
        List<String> appCodes = applications.stream().map(app->app.get("code").toString()).collect(Collectors.toList());
        tenantAppCodes = tenantAppCodes.stream().filter(tAppCode->appCodes.contains(tAppCode)).collect(Collectors.toList());

        LogCheckDto logCheckDto = new LogCheckDto();
        JSONObject result = new JSONObject();
        result.put("version",tenantVersion);
        result.put("applicationCodes",tenantAppCodes);
        result.put("tenantId",tenantId);
        result.put("userId",userId);
        // The success entry records the resolved values and has an empty suggestion.
        logCheckDto.buildParams("SearchAppAndVersion", LogUtils.SUCCESS, input.toJSONString(), result.toJSONString(), "");
        logCheckDtos.add(logCheckDto);
        return Output.through("version", tenantVersion).keep("applicationCodes", tenantAppCodes).keep("tenantId", tenantId).keep("userId", userId).keep("appSystems",appSystems).keep("appMap", appMap).keep("logCheckDtos", logCheckDtos);
    }

    /**
     * Returns false only when an app code is requested, a switch config is found, its first hit's
     * "value" equals APPCODE_PERMISSION_OPEN, and the code is missing from the tenant list; every
     * other case returns true. It leaves "switchName" in the context, which Retrieve.SWITCH_CONFIG
     * reads for the lookup.
     */
    private Boolean checkAppPermission(final JSONObject context, List<String> tenantAppCodes){
        final String applicationCode = context.getObject("question", Question.class).getAppCode();
        if(StringUtils.isNotEmpty(applicationCode)){
            context.put("switchName","appcode_permission_switch");
            // Collects the "_source" of each hit under hits.hits; a null retrieve result becomes
            // an empty list, which allows access.
            List<JSONObject> configList = Optional.ofNullable(Retrieve.SWITCH_CONFIG.retrieve(context))
                    .map(temps -> temps.getJSONObject("hits").getJSONArray("hits")
                            .stream().map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                            .collect(Collectors.toList()))
                    .orElse(Lists.newArrayList());
            if (CollectionUtils.isNotEmpty(configList)){
                // Only the first hit decides.
                JSONObject jsonObject = configList.get(0);
                if (Constants.APPCODE_PERMISSION_OPEN.equals(jsonObject.getInteger("value"))){
                    return tenantAppCodes.contains(applicationCode);
                }
            }
        }
        return true;
    }
}
