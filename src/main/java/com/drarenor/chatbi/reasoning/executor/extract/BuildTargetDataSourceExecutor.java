/*
 * Resolves which data source (target) a scene-mode question is answered from, and which schema
 * columns of that target may be used. Candidate targets come from "mixModeTargets". With none, the
 * pipeline finishes with a no-target reply. With several in multi-dialogue mode, it finishes with
 * a list for the user to choose from; otherwise the first target is kept. An optional scene code
 * is then checked against the knowledge-map service. Each remaining target gets its schema list
 * cleaned, wrapped and annotated. The targets, synonym hints and a log-check record are then
 * placed on the pass-through output.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.constant.Constants;
import com.drarenor.chatbi.common.enums.DebugMode;
import com.drarenor.chatbi.common.enums.SpecialModeEnum;
import com.drarenor.chatbi.common.util.DateTimeUtil;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.common.util.StringUtil;
import com.drarenor.chatbi.config.LeadCorrectSentences;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.service.KnowledgemapsService;
import com.drarenor.chatbi.service.MessageUtils;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 构建数据源和数据表的关系
 *
 */
public class BuildTargetDataSourceExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(BuildTargetDataSourceExecutor.class);

    /**
     * Format for a synonym hint: the synonym, then "=", then the data source name.
     */
    public static final String ANALYSIS_APPEND_EX = "%s=%s";

    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_scene") || context.containsKey("scelect_scene_metric_mix");
    }

    @Override
    public Output doProcess(JSONObject context) {
        // Only the normal path returns this pass-through output. Every early exit below returns a
        // finished output instead.
        Output output = Output.through();
        Question question = context.getObject("question", Question.class);
        // Removes every "explain:" marker from the message, so synonym matching later runs on the
        // plain question text.
        String questionMsg = question.getMessage().replace("explain:", "");
        String sceneCode = question.getSceneCode();
        String debugMode = question.getDebugMode();
        Boolean multiDialogue = question.isMultiDialogue();

        // Snapshot of the request, used only as the input field of the log-check record at the
        // end.
        JSONObject input = new JSONObject();

        input.put("applicationCodes", Objects.isNull(context.getObject("applicationCodes", List.class)) ? new ArrayList<>() : context.getObject("applicationCodes", List.class));
        input.put("version", context.getString("version"));
        input.put("question", questionMsg);
        input.put("debugMode", debugMode);
        input.put("sceneCode", sceneCode);
        input.put("multiDialogue", multiDialogue);

        // Repeats the onCondition test; when neither key is present the empty pass-through output
        // is returned.
        if (context.containsKey("scelect_scene") || context.containsKey("scelect_scene_metric_mix")) {

            // Flattens the dictionary search response (hits.hits[*]._source) into schema entries;
            // a null response gives an empty list, so every schema would later be filtered out.
            List<JSONObject> allSchemas = Optional.ofNullable(Retrieve.DICTIONARY.retrieve(context)).map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject)hit).getJSONObject("_source")).collect(Collectors.toList())).orElse(new ArrayList<>());
            //目标数据源
            List<JSONObject> targets = (List<JSONObject>) context.getOrDefault("mixModeTargets", new ArrayList<>());
            // No candidates: finish with random suggested sentences and the no-target log fields,
            // which the logKey template references by name.
            if (CollectionUtils.isEmpty(targets)) {
                return Output.finish("sentences", LeadCorrectSentences.achieveRandomSens((Map<String, List<String>>) context.get("locale_sentences")))
                        .keep("reply", "message.scrumbi.no.target.alike")
                        .keep("target_size", 0)
                        .keep("logProblemDescription", Constants.NO_TARGET_LOG_VALUE.get(0))
                        .keep("logTimestamp", DateTimeUtil.format(new Date()))
                        .keep("logErrorContent", Constants.NO_TARGET_LOG_VALUE.get(1))
                        .keep("logTroubleGuide", Constants.NO_TARGET_LOG_VALUE.get(2))
                        .keep("logKey", "问题位置：语义服务组件(SCRUMBI)\n问题描述：{logProblemDescription}\n发生时间：{logTimestamp}\n错误内容：{logErrorContent}\n可能原因及排错指引：{logTroubleGuide}")
                        .keep("no_target", "Y");
            }
            // Several targets outside multi-dialogue mode are reduced to the first one in place;
            // that target skips the dictionary filtering done in the single-target branch.
            if (targets.size() > 1) {
                //【来源数据源】中展示多个数据集
                if (Objects.isNull(multiDialogue) || !multiDialogue) {
                    JSONObject jsonObject = targets.get(0);
                    targets.clear();
                    targets.add(jsonObject);
                } else {
                    Map<String, List<String>> result = new HashMap<>();
                    // Collects the suggested sentences stored under each candidate's datasourceId,
                    // for the reply offered alongside the choice list.
                    targets.stream().map(t -> t.getString("datasourceId")).forEach(id -> result.put(id, ((Map<String, List<String>>)context.get("locale_sentences")).get(id)));
                    context.put("special_mode", SpecialModeEnum.MORE_TARGET.getValue());
                    List<JSONObject> list = new ArrayList<>();
                    String locale = context.getObject("question", Question.class).getLocale();
                    targets.forEach(t -> {
                        JSONObject jsonObject1 = new JSONObject();
                        jsonObject1.put("targetId", t.getString("datasourceId"));
                        // Target names are converted to Traditional Chinese for the zh_TW locale
                        // and to Simplified Chinese for every other locale.
                        jsonObject1.put("targetName", "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(t.getString("datasourceName")) : ZhConverterUtil.toSimple(t.getString("datasourceName")));
                        list.add(jsonObject1);
                    });
                    context.put("more_target", list);

                    MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
                    // Names pass through a HashSet, so duplicates collapse but the listed order is
                    // not kept.
                    String param = StringUtil.formatListToBrackets(new ArrayList<>(new HashSet<>(targets.stream().map(t -> t.getString("datasourceName")).collect(Collectors.toList()))), locale);
                    String reply = messageUtils.getMessageByLangNameWithFormat("message.scrumbi.one.more.target", locale, param);
                    return Output.finish("sentences", LeadCorrectSentences.achieveRandomSens(result))
                            .keep("target_size", targets.size())
                            .keep("reply", reply)
                            .keep("scelect_scene", Boolean.TRUE);
                }
            } else {

                // Single target: keep only schema columns whose names appear in the dictionary for
                // the same applicationCode and version.
                JSONObject existing = targets.get(0);
                List<String> existSchemasVolidate = allSchemas.stream().filter(a -> existing.getString("applicationCode").equals(a.getString("applicationCode")) && existing.getString("version").equals(a.getString("version"))).map(a -> a.getString("name")).collect(Collectors.toList());
                JSONArray jsonArray = CollectionUtils.isEmpty(existing.getJSONArray("schemas")) ? new JSONArray() : existing.getJSONArray("schemas");
                // Rebuilds the filtered list as a fresh JSONArray through a JSON string round
                // trip.
                jsonArray = JSONArray.parseArray(JSON.toJSONString(jsonArray.stream().filter(j -> existSchemasVolidate.contains(((JSONObject)j).getString("name"))).collect(Collectors.toList())));
                existing.put("schemas", jsonArray.stream().distinct().collect(Collectors.toList()));
                targets.clear();
                targets.add(existing);
            }

            Set<String> appedAnalysisWords = new HashSet<>();
            JSONObject sceneBySceneCode = null;
            // With a scene code, the scene must resolve in the knowledge map. A lookup that throws
            // or returns null ends the pipeline with the check-scenes reply.
            if (StringUtils.isNotEmpty(sceneCode)) {
                KnowledgemapsService bean = SpringContextUtil.getBean(KnowledgemapsService.class);
                JSONObject params = new JSONObject();
                params.put("sceneCode", sceneCode);
                try {
                    List<String> applicationCodes = Objects.isNull(context.getObject("applicationCodes", List.class)) ? new ArrayList<>() : context.getObject("applicationCodes", List.class);
                    params.put("applicationCodes", applicationCodes);
                    params.put("version", context.getString("version"));
                    sceneBySceneCode = bean.querySceneMaps(params, context);
                } catch (Exception e) {
                    log.info("检查到入参的场景编码不存在或查询km异常");
                }

                if (Objects.isNull(sceneBySceneCode)) {
                    return Output.finish("sceneNotExist", "1")
                            .keep("reply", "message.scrumbi.check.scenes")
                            .keep("target_size", targets.size());
                }
            }
            JSONObject finalSceneBySceneCode = sceneBySceneCode;
            // peek does the per-target work. It runs only because the terminal forEach consumes
            // the stream, and forEach then hands each target to output.keep.
            targets.stream().peek(datasource -> {
                JSONArray schemas = Objects.isNull(datasource.getJSONArray("schemas")) ? new JSONArray() : datasource.getJSONArray("schemas");
                // In DEBUG or PR_PARAM mode, the target's schemas are replaced by those configured
                // for the scene, filtered against the dictionary by the scene's applicationCode
                // and version.
                if (StringUtils.isNotEmpty(sceneCode) && (DebugMode.DEBUG.getCode().equals(debugMode) || DebugMode.PR_PARAM.getCode().equals(debugMode))) {
                    KnowledgemapsService bean = SpringContextUtil.getBean(KnowledgemapsService.class);
                    // Only DEBUG mode also swaps the target's id and name for the scene's target.
                    if (DebugMode.DEBUG.getCode().equals(debugMode)) {
                        datasource.put("datasourceId", finalSceneBySceneCode.getString("targetId"));
                        datasource.put("datasourceName", finalSceneBySceneCode.getString("targetName"));
                    }
                    try {
                        JSONObject schemasBySceneCode = bean.getSchemasBySceneCode(sceneCode, context);
                        schemas = Objects.isNull(schemasBySceneCode) ? new JSONArray() : schemasBySceneCode.getJSONArray("schemas");
                        List<String> schemasVolidate = allSchemas.stream().filter(a -> schemasBySceneCode.getString("applicationCode").equals(a.getString("applicationCode")) && schemasBySceneCode.getString("version").equals(a.getString("version"))).map(a -> a.getString("name")).collect(Collectors.toList());
                        log.info("查询到的schemasVolidate：{}", schemasVolidate);
                        List<Object> objects = schemas.stream().filter(s -> schemasVolidate.contains(((JSONObject)s).getString("name"))).collect(Collectors.toList());
                        // Refills the same array in place with the surviving entries; any
                        // exception leaves schemas as last assigned and is only logged.
                        schemas.clear();
                        for (Object object : objects) {
                            schemas.add(object);
                        }
                    } catch (Exception e) {
                        log.error("获取场景失败", e);
                    }
                }
                // Strips these flags from each column object, which mutates the schema objects
                // held by the target.
                List<JSONObject> collect = schemas.stream().map(schema -> (JSONObject) schema).peek(schema -> {
                    schema.remove("hasDefault");
                    schema.remove("required");
                    schema.remove("ifChecked");

                }).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(collect)) {
                    // MONTH is always dropped. The company-name column is added only when the
                    // question mentions a company entity and the column is absent. Both steps are
                    // skipped when the list is empty.
                    collect.removeIf(schema -> "MONTH".equals(schema.getString("name")));
                    boolean hasEocCompanyName = collect.stream().anyMatch(schema -> "eoc_company_name".equals(schema.getString("name")));
                    if(checkCompanyIsExist(context) && !hasEocCompanyName) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("dataType", "string");
                        jsonObject.put("name", "eoc_company_name");
                        jsonObject.put("title", "公司名称");
                        collect.add(jsonObject);
                    }
                }

                JSONObject schemaJsonObject = new JSONObject();
                schemaJsonObject.put("Schemas", collect);
                log.info("output end dict Schemas:{}", collect);
                // Changes "schemas" from an array into an object {"Schemas": [...]}, with the
                // column names also listed separately in "schemasNames".
                datasource.put("schemas", schemaJsonObject);
                datasource.put("schemasNames", collect.stream().map(e -> e.getString("name")).collect(Collectors.toList()));

                List<String> synonyms = datasource.getObject("synonym", ArrayList.class);
                String datasourceName = datasource.getString("datasourceName");
                // For each synonym found in the question that differs from the target's name, add
                // a hint. For example, synonym "销量" and name "销售额" give "销量=销售额". The set removes
                // repeats across targets.
                if (CollectionUtils.isNotEmpty(synonyms) && StringUtils.isNotBlank(datasourceName)) {
                    synonyms.stream().forEach(sy -> {
                        if (questionMsg.contains(sy) && !datasourceName.equals(sy)) {
                            appedAnalysisWords.add(String.format(ANALYSIS_APPEND_EX, sy, datasourceName));
                        }
                    });
                }
            }).forEach(output::keep);

            // Appends to the log-check list already in the context when one exists, otherwise to a
            // new CopyOnWriteArrayList.
            List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>(): (List<LogCheckDto>) context.get("logCheckDtos");
            LogCheckDto logCheckDto = new LogCheckDto();
            JSONObject result = new JSONObject();
            result.put("targets", targets);
            logCheckDto.buildParams("SearchTargetsource", LogUtils.SUCCESS, input.toJSONString(), result.toJSONString(), "");
            logCheckDtos.add(logCheckDto);
            output.keep("targets", targets)
                    .keep("appedAnalysisWords", appedAnalysisWords)
                    .keep("target_size", targets.size())
                    .keep("logCheckDtos", logCheckDtos);
        }
        return output;
    }

    /**
     * True when any recognized standard word has entity type "公司名称"; a missing or empty list gives
     * false.
     */
    private boolean checkCompanyIsExist(JSONObject context) {
        List<JSONObject> companyWords = (List<JSONObject>) context.get("originalStandardWords");
        if(CollectionUtils.isNotEmpty(companyWords)) {
            for (JSONObject companyWord : companyWords) {
                if("公司名称".equals(companyWord.getString("entity_type"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
