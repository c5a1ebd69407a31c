/*
 * Decides whether the current question maps to configured scenes and stores the matched scenes in
 * the shared JSONObject context for later executors. doProcess first narrows the requested
 * group-by dimensions and picks a template code, then passes two gates (checkSceneExist,
 * checkPrModeScene) before fetching scenes from KnowledgemapsService. Scenes are fetched either by
 * the question's own scene code (debug modes only) or by template, target and dimensions. They are
 * then filtered by queryPermissionSceneOrMetric and shaped with buildProductLineInfo. Each early
 * exit returns Output.through with a reply message key and have_scene_flag false, while success
 * returns Output.finish with have_scene_flag true; the name helpers only feed a diagnostic entry
 * written when no scene matches in mixed mode.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.enums.DebugMode;
import com.drarenor.chatbi.common.enums.SpecialModeEnum;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.PipelineFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.KnowledgemapsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@Slf4j
public class CheckSceneExistExecutor implements Executor {

    @Override
    public boolean onCondition(JSONObject context) {
        // The executor runs when either key is present in the context; their values are not read
        // here, so a key mapped to null still enables it.
        return context.containsKey("scelect_scene") || context.containsKey("scelect_scene_metric_mix");
    }


    @Override
    public Output doProcess(JSONObject context) {
        // Reuses the diagnostic list left by earlier executors so their entries are kept; a new
        // CopyOnWriteArrayList is only put back into the context when an entry is added further
        // down.
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");

        //按数据源取对应的本地化话术
        if (Objects.nonNull(context.getString("datasourceId"))) {
            // locale_sentences is keyed by datasource id; when the map or the id's entry is
            // missing, sentences is set to null.
            context.put("sentences", ((Map) context.getOrDefault("locale_sentences", new HashMap())).get(context.getString("datasourceId")));
        }
        //无场景模板
        if (context.containsKey("no_template")) {
            // A missing template stops before any dimension or scene work, with no reply key set.
            return Output.through().keep("have_scene_flag", false);
        }

        //获取有效维度
        List<String> schemas = ((List<JSONObject>) ((JSONObject) context.getOrDefault("schemas", new JSONObject())).getOrDefault("Schemas", new ArrayList<>())).stream().map(inner_hit -> ((JSONObject) inner_hit).getString("name")).collect(Collectors.toList());

        // group_by of the Dimension object, or an empty array when Dimension is absent, so the
        // filtering loop below is skipped.
        JSONArray jsonArray = Optional.ofNullable(context.getJSONObject("Dimension")).map(e -> e.getJSONArray("group_by")).orElse(new JSONArray());
        // Only read inside the loop below, so it is only touched when group_by has entries.
        JSONArray dimensions = context.getJSONArray("allDimensions");
        JSONArray promptsDimension = new JSONArray();
        // A group-by name is kept when some allDimensions entry has that name and the schema name
        // list also contains it. For example, group_by [region, month] with allDimensions names
        // region and month and schema names [region] gives [region]. A name listed twice in
        // allDimensions is added twice.
        if (CollectionUtils.isNotEmpty(jsonArray)) {
            jsonArray.forEach(json ->
                    dimensions.forEach(dimension -> {
                        // The round trip through a JSON string turns each element, whatever its
                        // runtime type, into a JSONObject so getString can be used.
                        JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(dimension));
                        if (jsonObject.getString("name").equals(json) && schemas.contains(json)) {
                            promptsDimension.add(json);
                        }
                    }));
        }
        String dataSourceId = context.getString("datasourceId");
        //专门处理"explain:"开头的话术
        String question = context.getObject("question", Question.class).getMessage().replace("explain:", "");

        // distinct keeps the first occurrence order, so [region, region, month] becomes [region,
        // month].
        context.put("final_dimension", CollectionUtils.isEmpty(promptsDimension) ? new JSONArray() : new JSONArray(promptsDimension.stream().distinct().collect(Collectors.toList())));

        // The template code defaults to the intent code and may be overridden just below.
        context.put("templateCode", context.getString(PipelineFactory.PipelineKey.INTENT_CODE.getKey()));
        JSONArray final_dimension = context.getJSONArray("final_dimension");
        // Only the sales datasource with the ranking intent switches to ranking_diff, and only
        // when the question, with any "explain:" prefix removed, contains the word for change in
        // either of its two written forms.
        if ("sales".equals(dataSourceId) && "ranking".equals(context.getString(PipelineFactory.PipelineKey.INTENT_CODE.getKey())) && (question.contains("变化") || question.contains("變化"))) {
            context.put("templateCode", "ranking_diff");

        }
        String templateCode = context.getString("templateCode");

        // Fails only when the context flag sceneNotExist equals "1".
        boolean checkSceneExistResult = checkSceneExist(context);
        String locale = context.getObject("question", Question.class).getLocale();
        if (Objects.isNull(checkSceneExistResult) || !checkSceneExistResult) {
            return Output.through().keep("checkSceneExist", checkSceneExistResult).keep("reply", "message.scrumbi.check.scenes").keep("have_scene_flag", false);
        }
        // Outside PR_PARAM mode with a scene code this is always true; otherwise the given scene
        // code must be among the scenes matched by template, target and dimensions.
        boolean checkResult = checkPrModeScene(context, templateCode, dataSourceId, final_dimension);
        if (Objects.isNull(checkResult) || !checkResult) {
            return Output.through().keep("checkPrModeScene", checkResult).keep("reply", "message.scrumbi.not.match.scenes").keep("have_scene_flag", false);
        }
        String sceneCode = context.getObject("question", Question.class).getSceneCode();
        String debugMode = context.getObject("question", Question.class).getDebugMode();

        try {
            /** 根据场景code 获取千亿【计费话单】配套的goodId **/
            String sceneCodeRes;
            // The question's scene code is honoured only in DEBUG and PR_PARAM modes; otherwise it
            // is null and scenes are found by matching instead.
            if(DebugMode.DEBUG.getCode().equals(debugMode) || DebugMode.PR_PARAM.getCode().equals(debugMode)){
                sceneCodeRes = sceneCode;
            }else {
                sceneCodeRes = null;
            }

            List<JSONObject> jsonObjects = new ArrayList<>();
            JSONObject jsonObjectII = new JSONObject();
            // This single descriptor becomes the scene list when a scene code is in use; it is
            // built even when the code is null but then discarded below.
            jsonObjectII.put("sceneCode",sceneCodeRes);

            if(StringUtils.isNotEmpty(sceneCodeRes)){
                KnowledgemapsService bean = SpringContextUtil.getBean(KnowledgemapsService.class);
                JSONObject params = new JSONObject();
                String sceneCodeII = context.getObject("question", Question.class).getSceneCode();
                params.put("sceneCode", sceneCodeII);
                try {
                    List<String> applicationCodes = Objects.isNull(context.getObject("applicationCodes", List.class)) ? new ArrayList() : context.getObject("applicationCodes", List.class);

                    params.put("applicationCodes", applicationCodes);

                    params.put("version", context.getString("version"));

                    // The lookup result is copied with applicationCode renamed to appCode, which
                    // queryPermissionSceneOrMetric later reads. productLine is kept for
                    // buildProductLineInfo.
                    JSONObject jsonObject = bean.querySceneMaps(params,context);
                    if(!Objects.isNull(jsonObject)){
                        jsonObjectII.put("billingGoodsId",jsonObject.getString("billingGoodsId"));
                        jsonObjectII.put("appCode",jsonObject.getString("applicationCode"));
                        jsonObjectII.put("appName",jsonObject.getString("applicationName"));
                        List<String> productLines = (List<String>) jsonObject.getOrDefault("productLine", new ArrayList());
                        jsonObjectII.put("productLine",productLines);

                    }
                } catch (Exception e) {
                    log.error("根据场景编码查询场景异常：",e);
                    // A failed lookup by scene code ends the step with its own reply rather than
                    // falling back to matching.
                    return Output.through().keep("reply", "message.scrumbi.query.billgoods.error").keep("have_scene_flag", false);

                }
            }

            jsonObjects.add(jsonObjectII);



            // Matching by template, target and dimensions uses the same parameter set that
            // checkPrModeScene builds.
            KnowledgemapsService bean = SpringContextUtil.getBean(KnowledgemapsService.class);
            JSONObject params = new JSONObject();
            params.put("templateCode", context.getString("templateCode"));
            params.put("targetId", dataSourceId);
            params.put("dimension", final_dimension);
            List<String> applicationCodes = Objects.isNull(context.getObject("applicationCodes", List.class)) ? new ArrayList() : context.getObject("applicationCodes", List.class);

            params.put("applicationCodes", applicationCodes);

            params.put("version", context.getString("version"));

            String routerKey = context.getObject("question", Question.class).getRouterKey();

            String token = context.getObject("question", Question.class).getToken();
            /** 有场景编码则直接使用按编码查询到的场景，否则按模板、目标和维度查询场景 **/
            jsonObjects = StringUtils.isNotEmpty(sceneCodeRes) ? jsonObjects : bean.getKmScenes(params, locale, context);
            // Either the scene-code descriptor or the matched scenes reach this point; an empty
            // match goes to the diagnostic branch.
            if (CollectionUtils.isNotEmpty(jsonObjects)) {
                //获取场景指标权限信息
                List<JSONObject> permissionList = queryPermissionSceneOrMetric(token, routerKey, context, jsonObjects);
                //说明用户无场景或者指标权限
                if (!CollectionUtils.isNotEmpty(permissionList)) {
                    // A null or empty result from the permission query means the user may see none
                    // of the matched scenes.
                    context.put("scenePermission", true);
                    log.warn("user not exist scene permission");
                    return Output.through().keep("reply", "message.scrumbi.no.scene.permission").keep("have_scene_flag", false);
                }
                jsonObjects = permissionList;
                // More than one permitted scene flags the multi-scene mode so the user can choose,
                // except in TEST mode.
                if (jsonObjects.size() > 1 && !DebugMode.TEST.getCode().equals(debugMode)) {
                    context.put("special_mode", SpecialModeEnum.MORE_SCENE.getValue());
                }
                //构建多产品线参数
                if (jsonObjects.size() == 1) {
                    // Product line info is built only for a single scene and must be read before
                    // productLine is removed from every scene just below.
                    context.put("finalProductLineInfo", buildProductLineInfo(jsonObjects.get(0)));
                }
                //无论单产品线和多产品线，都把productLine删除
                jsonObjects.forEach(jsonObject -> jsonObject.remove("productLine"));

                // The scene list stored here is the one the TEST-mode check after the try block
                // reads.
                context.put("scenes", jsonObjects);
            } else {
                log.warn("获取场景失败");
                // The diagnostic entry is written only for the mixed scene-metric selection; the
                // placeholder words target, template and dimensions in the hint are replaced by
                // the resolved names.
                if (context.containsKey("scelect_scene_metric_mix")) {
                    String targetName = StringUtils.defaultString(getTargetName(context));
                    String templateName = StringUtils.defaultString(getTemplateName(context));
                    List<String> dimensionNames = getDimensionNames(context);

                    JSONObject input = new JSONObject();
                    input.put("targetName", targetName);
                    input.put("templateName", templateName);
                    input.put("dimensionNames", dimensionNames);

                    LogCheckDto logCheckDto = new LogCheckDto();
                    logCheckDto.buildParams("ChatResultVo", LogUtils.WARING, input.toJSONString(), "未匹配到合适场景,可能因为没有配置该场景，或没有发版导致已配置的场景没有生效", ("1.依次检查场景中目标=target，角度=template，维度=dimensions的配置。\n" +
                            "2.对于未配置的部分，添加相应的配置信息，已配置的检查配置是否正确。\n" +
                            "3.保存配置，进行发版切版操作，若仍有问题，联系平台技术支持人员。")
                            .replace("template", templateName)
                            .replace("target", targetName)
                            .replace("dimensions", dimensionNames.toString()));
                    logCheckDtos.add(logCheckDto);
                    context.put("logCheckDtos", logCheckDtos);
                }
                //测试模式无场景下继续进入下一步
                if (StringUtils.isEmpty(debugMode) || DebugMode.DEBUG.getCode().equals(debugMode)) {
                    // With no debug mode or in DEBUG mode an empty match ends here. TEST and
                    // PR_PARAM modes continue and can finish with have_scene_flag true even though
                    // no scenes were stored.
                    return Output.through().keep("reply", "message.scrumbi.no.scenes").keep("have_scene_flag", false);
                }
            }
        } catch (Exception e) {
            log.error("获取场景失败", e);
            // Any other failure, including a missing question object, is reported as no scenes
            // found.
            return Output.through().keep("reply", "message.scrumbi.no.scenes").keep("have_scene_flag", false);
        }

        //测试模式下校验指定的场景是否在匹配到的场景中
        List<JSONObject> scenes = (List<JSONObject>) context.getOrDefault("scenes", new ArrayList<>());
        // In TEST mode with a scene code, that code must be among the stored scenes; a match sets
        // autoChoiceScene to 1 so that scene can be chosen automatically.
        if (StringUtils.isNotEmpty(sceneCode) && DebugMode.TEST.getCode().equals(debugMode) && CollectionUtils.isNotEmpty(scenes)) {
            List<String> sceneCodes = scenes.stream().map(scene -> scene.getString("sceneCode")).collect(Collectors.toList());
            if (!sceneCodes.contains(sceneCode)) {
                return Output.through().keep("reply", "message.scrumbi.test.mode.not.match.scene").keep("have_scene_flag", false);
            }
            context.put("autoChoiceScene", 1);
        }
        return Output.finish().keep("have_scene_flag", true);
    }

    /**
     * Any value other than the string "1", including absence, counts as the scene existing.
     */
    public boolean checkSceneExist(JSONObject context) {
        String sceneExist = context.getString("sceneNotExist");
        if ("1".equals(sceneExist)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true whenever the PR_PARAM check does not apply. In PR_PARAM mode with a scene code,
     * it queries matching scenes and returns false when none match, the code is not among them, or
     * the query throws.
     */
    public boolean checkPrModeScene(JSONObject context, String templateCode, String datasourceId, JSONArray dimension) {
        String debugMode = context.getObject("question", Question.class).getDebugMode();
        String sceneCode = context.getObject("question", Question.class).getSceneCode();
        String locale = context.getObject("question", Question.class).getLocale();
        context.getObject("question", Question.class).getRouterKey();
        context.getObject("question", Question.class).getToken();
        JSONObject params = new JSONObject();
        params.put("templateCode", templateCode);
        params.put("targetId", datasourceId);
        params.put("dimension", dimension);

        List<String> applicationCodes = Objects.isNull(context.getObject("applicationCodes", List.class)) ? new ArrayList() : context.getObject("applicationCodes", List.class);

        params.put("applicationCodes", applicationCodes);

        params.put("version", context.getString("version"));



        KnowledgemapsService bean = SpringContextUtil.getBean(KnowledgemapsService.class);
        try {
            // The service bean is obtained before this test, so it is fetched even when the check
            // is skipped.
            if (!DebugMode.PR_PARAM.getCode().equals(debugMode) || !StringUtils.isNotEmpty(sceneCode)) {
                return true;
            }
            List<JSONObject> kmScenes = bean.getKmScenes(params, locale, context);
            if (CollectionUtils.isEmpty(kmScenes) || !kmScenes.stream().map(kmScene -> kmScene.getString("sceneCode")).collect(Collectors.toList()).contains(sceneCode)) {
                return false;
            }
        } catch (Exception e) {
            log.error("检查pr模式场景匹配异常", e);
            return false;
        }
        return true;
    }


    /**
     * 查询用户场景或者指标权限
     */
    public List<JSONObject> queryPermissionSceneOrMetric(String token, String routerKey, JSONObject context, List<JSONObject> scenes) {
        // When the metric switch is off, the scenes pass through without any permission query.
        if (!ConvertorJsonCommonMethod.queryMetricSwitch(context)) {
            return scenes;
        }
        String userId = context.getObject("question", Question.class).getUserId();
        // Distinct application codes and scene codes are sent in one query for all scenes.
        List<String> applicationCodes = scenes.stream().map(t -> t.getString("appCode")).distinct().collect(Collectors.toList());
        List<String> metricOrSceneCodes = scenes.stream().map(t -> t.getString("sceneCode")).distinct().collect(Collectors.toList());
        KnowledgemapsService bean = SpringContextUtil.getBean(KnowledgemapsService.class);

        try {
            JSONObject res = bean.queryPermissionSceneOrMetric(token, routerKey, userId, applicationCodes, metricOrSceneCodes);
            // A null response leaves every scene permitted, while an empty response list means no
            // permission.
            if (res == null) {
                return scenes;
            }
            List<String> permissionList = Objects.isNull(res.getObject("response", List.class)) ? new ArrayList() : res.getObject("response", List.class);

            if (!CollectionUtils.isNotEmpty(permissionList)) {
                // A null return is what doProcess treats as the user lacking permission.
                return null;
            } else {
                List<JSONObject> newResult = new ArrayList<>();
                // Only scenes whose sceneCode appears in the permitted list are kept, in their
                // original order.
                scenes.forEach(jsonObject -> {
                    if (permissionList.contains(jsonObject.getString("sceneCode"))) {
                        newResult.add(jsonObject);
                    }
                });
                return newResult;
            }
        } catch (Exception e) {
            log.error("用户场景指标权限获取失败:{}", e);
            // A failed permission query keeps all scenes rather than blocking the user.
            return scenes;
        }
    }

    /**
     * Wraps each product line string in its own object, so [A, B] becomes [{productLine: A},
     * {productLine: B}]. A scene without productLine gives an empty list.
     */
    public List<JSONObject> buildProductLineInfo(JSONObject sceneObject) {
        List<JSONObject> productLineInfo = new ArrayList<>();
        try {
            List<String> productLines = (List<String>) sceneObject.getOrDefault("productLine", new ArrayList<>());
            for (String productLine : productLines) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("productLine", productLine);
                productLineInfo.add(jsonObject);
            }
        } catch (Exception e) {
            log.error("构建多产品线参数异常：", e);
            return productLineInfo;
        }
        return productLineInfo;
    }


    /**
     * Returns the datasourceName of the target whose datasourceId equals the context's. It falls
     * back to the raw datasourceId when no target matches and to "" when targets is absent.
     */
    public String getTargetName(JSONObject context) {

        String targetName = Optional.ofNullable(context.getObject("targets", List.class)).map(targets -> {
            for (Object t : targets) {
                JSONObject jsonObject = (JSONObject) t;
                if (StringUtils.isNotEmpty(context.getString("datasourceId")) && (context.getString("datasourceId").equals(jsonObject.getString("datasourceId")))) {
                    return jsonObject.getString("datasourceName");
                }
            }
            return context.getString("datasourceId");
        }).orElse("");
        return targetName;
    }

    /**
     * Same lookup as getTargetName for templates: a matching templateName, else the templateCode
     * itself, else "" when templates is absent.
     */
    public String getTemplateName(JSONObject context) {

        String templateName = Optional.ofNullable(context.getObject("templates", List.class)).map(templates -> {
            for (Object t : templates) {
                JSONObject jsonObject = (JSONObject) t;
                if (StringUtils.isNotEmpty(context.getString("templateCode")) && (context.getString("templateCode").equals(jsonObject.getString("templateCode")))) {
                    return jsonObject.getString("templateName");
                }
            }
            return context.getString("templateCode");
        }).orElse("");
        return templateName;
    }

    /**
     * Maps each final_dimension name to its schema title, in schema list order. For example,
     * schemas [{name: month, title: Month}, {name: region, title: Region}] with final_dimension
     * [region, month] gives [Month, Region]; names without a schema entry are dropped.
     */
    public List<String> getDimensionNames(JSONObject context) {
        JSONArray dimensionArray = context.getJSONArray("final_dimension");
        List<String> dimensionNames = new ArrayList<>();
        List<JSONObject> schemaList = (List<JSONObject>) ((JSONObject) context.getOrDefault("schemas", new JSONObject())).getOrDefault("Schemas", new ArrayList<>());
        if (CollectionUtils.isNotEmpty(schemaList)) {
            for (Object t : schemaList) {
                JSONObject jsonObject = (JSONObject) t;
                if (CollectionUtils.isNotEmpty(dimensionArray)) {
                    dimensionArray.forEach(d -> {
                        if (d.toString().equals(jsonObject.getString("name"))) {
                            dimensionNames.add(jsonObject.getString("title"));
                        }
                    });
                }
            }
        }
        return dimensionNames;
    }


}
