/*
 * Works out which data-source targets a chat question refers to, then returns them with their
 * field schemas trimmed and reshaped for later pipeline steps. doProcess first calls
 * matchestTargetsSearch, which picks one of three routes: a lookup by an explicit targetId, a
 * choice matched against the previous turn's target-selection prompt, or a search on the question
 * after translate has mapped every string involved to its simplified and traditional Chinese
 * forms. doProcess then checks schemas against dictionary entries for the same application code
 * and version, and merges hits that share a datasourceId. It handles zero or several targets by
 * asking the user in multi-dialogue mode, checks the scene code, and rewrites each target's
 * schemas into the output. All steps share the context JSONObject: the search writes
 * target_standard_name, the simplified and traditional keys, not_query_all and logCheckDtos into
 * it, and the retrievals that follow read them.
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
import com.drarenor.chatbi.common.util.CommonUtil;
import com.drarenor.chatbi.common.util.DateTimeUtil;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.common.util.RegexUtil;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.common.util.StringUtil;
import com.drarenor.chatbi.config.LeadCorrectSentences;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.service.IamService;
import com.drarenor.chatbi.service.KnowledgemapsService;
import com.drarenor.chatbi.service.MessageUtils;
import com.drarenor.chatbi.service.TranslateService;
import com.github.houbb.opencc4j.util.ZhConverterUtil;
import com.google.common.collect.Lists;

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
 * 根据已识别到的标准词列表对应去es查询出相关联的目标
 */
public class SearchTargetsourceExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(SearchTargetsourceExecutor.class);

    /**
     * Pattern for the entries of appedAnalysisWords, built as synonym then datasource name; for a
     * synonym "营收" that appears in the question and a target named "收入", it yields "营收=收入".
     */
    public static final String ANALYSIS_APPEND_EX = "%s=%s";

    /**
     * Delimiter used to join several strings into one translation request and to split the results
     * back apart; translate lines up the pieces by index, so the joined strings must not contain
     * it.
     */
    public static final String SPLITE = "&&&&";

    /**
     * Returns a finishing Output when no target, several targets or a missing scene must be
     * reported to the user. Otherwise it returns a pass-through Output that carries the cleaned
     * targets, their count, the synonym analysis words and the accumulated check log.
     */
    @Override
    public Output doProcess(JSONObject context) {
        // Default pass-through result; each processed target and the final keys are added to it
        // and it is returned only if no early exit fires.
        Output output = Output.through();
        // The "explain:" prefix is stripped so that the synonym containment check near the end
        // compares against the bare question text.
        String question = context.getObject("question", Question.class).getMessage().replace("explain:", "");
        final String sceneCode = context.getObject("question", Question.class).getSceneCode();

        String debugMode = context.getObject("question", Question.class).getDebugMode();
        Boolean multiDialogue = context.getObject("question", Question.class).isMultiDialogue();
        String routerKey = context.getObject("question", Question.class).getRouterKey();

        // 记录 es索引参数
        JSONObject input = new JSONObject();
        // Snapshot of the request recorded as the input of every check-log entry this method
        // writes; a missing applicationCodes list is recorded as an empty list.
        input.put("applicationCodes", Objects.isNull(context.getObject("applicationCodes", List.class))?new ArrayList():context.getObject("applicationCodes", List.class));
        input.put("version", context.getString("version"));
        input.put("question", question);
        input.put("debugMode", debugMode);
        input.put("sceneCode", sceneCode);
        input.put("multiDialogue", multiDialogue);

        // May return null when an explicit targetId lookup fails, which CollectionUtils.isEmpty
        // treats the same as an empty list. The dictionary retrieval that follows unwraps the
        // standard search response shape, hits.hits[*]._source, into a list of schema entries. A
        // null response becomes an empty list, and then every schema is filtered out below.
        List<JSONObject> targets = matchestTargetsSearch(context);
        //更正ES索引数据中schemas
        List<JSONObject> allSchemas = Optional.ofNullable(Retrieve.DICTIONARY.retrieve(context))
                .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit).getJSONObject("_source")).collect(Collectors.toList()))
                .orElse(new ArrayList<>());
        // No target was found: a check-log entry is always added, then either the turn ends
        // (single-turn) or a list of all configured targets is offered (multi-dialogue).
        if (CollectionUtils.isEmpty(targets)) {
            // 移除一次性标识
            context.remove("not_query_all");
            // 目标为空时，多轮模式下列出所有已配置目标供用户选择
            List<JSONObject> allTargets =
                    Optional.ofNullable(Retrieve.TARGET.retrieve(context))
                            .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit).getJSONObject("_source")).collect(Collectors.toList()))
                            .orElse(Lists.newArrayList());
            // Reuses the log list already in the context so entries from earlier executors
            // accumulate; a new thread-safe list is created only when none exists.
            List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
            LogCheckDto logCheckDto = new LogCheckDto();
            Map<String, JSONObject> targetsAndSynonyms = (Map<String, JSONObject>) context.getOrDefault("targetsAndSynonyms", new HashMap<>());
            String targetsSynonyms = null;
            // Synonyms are looked up only when the synonym map is present and a standard target
            // name was identified, so the log message can name what was searched for.
            if(!targetsAndSynonyms.isEmpty() && org.apache.commons.lang3.StringUtils.isNotBlank(context.getString("target_standard_name"))){
                JSONObject jsonObject = targetsAndSynonyms.get(context.getString("target_standard_name"));
                if(jsonObject!=null && StringUtils.isNotEmpty(jsonObject.getString("match_words"))){
                    List<String> synonyms = jsonObject.getObject("match_words", List.class);
                    targetsSynonyms = String.join(",", synonyms);
                }
            }
            // The word "target" in the message is replaced by the joined synonyms in 【】 brackets,
            // for example 【a,b】, or deleted when no synonyms were found.
            logCheckDto.buildParams("SearchTargetsource", "U.SCRUMBI.901.0203", input.toJSONString(), "根据问句查不到任何的已知目标target，可能因为没有配置目标，或由于多语言、错别字或没有发版导致已配置的目标没有生效".replace("target", StringUtils.isBlank(targetsSynonyms) ? "" : "【" + targetsSynonyms + "】"),
                    "1.找到场景配置页面，查找问句中的目标是否已配置。\n" +
                            "2.若未配置，添加目标及其相关指标信息。\n" +
                            "3.维护或添加目标的同义词。\n" +
                            "4.进行发版切版操作，若问题持续，联系平台技术支持人员。");
            logCheckDtos.add(logCheckDto);
            // A null multiDialogue flag is treated the same as single-turn.
            if (Objects.isNull(multiDialogue) || !multiDialogue) {
                // Ends the pipeline with a random guiding sentence built from locale_sentences and
                // the reply message key for "no similar target".
                return Output.finish("sentences", LeadCorrectSentences.achieveRandomSens((Map<String, List<String>>) context.get("locale_sentences"))).keep("reply", "message.scrumbi.no.target.alike").keep("target_size", 0).keep("logCheckDtos", logCheckDtos);
            } else {
                // Keyed by datasourceId so a target appearing in several hits is listed once; a
                // later hit with the same id overwrites the name.
                HashMap<String, String> targetMap = new HashMap<>();
                allTargets.forEach(t -> targetMap.put(t.getString("datasourceId"),t.getString("datasourceName")));
                // Passes through instead of finishing so later steps can show the choice list;
                // each target_list line has the form - "Name", one per line.
                return Output.through("no_target","Y").keep("target_size",0)
                        .keep("alike_target_size",1)
                        .keep("target_list", targetMap.entrySet().stream().map(e -> e.getValue()).collect(Collectors.toList()).stream().map(s -> "- \"" + s + "\"").collect(Collectors.joining("\n")))
                        .keep("targetMapDistinctById",targetMap)
                        .keep("allTarget",allTargets)
                        .keep("logProblemDescription", Constants.NO_TARGET_LOG_VALUE.get(0))
                        .keep("logTimestamp", DateTimeUtil.format(new Date()))
                        .keep("logErrorContent", Constants.NO_TARGET_LOG_VALUE.get(1))
                        .keep("logTroubleGuide", Constants.NO_TARGET_LOG_VALUE.get(2)).keep("logKey","问题位置：语义服务组件(SCRUMBI)\n" +
                                "问题描述：{logProblemDescription}\n" +
                                "发生时间：{logTimestamp}\n" +
                                "错误内容：{logErrorContent}\n" +
                                "可能原因及排错指引：{logTroubleGuide}")
                        .keep("logCheckDtos", logCheckDtos);
            }
        }
        // With a single hit, only schemas whose name appears in the dictionary for that target's
        // application code and version are kept.
        if (1 == targets.size()) {
            //更正targets中schemas
            JSONObject existing = targets.get(0);
            List<String> existSchemasVolidate = allSchemas.stream().filter(a -> existing.getString("applicationCode").equals(a.getString("applicationCode")) &&
                            existing.getString("version").equals(a.getString("version"))).map(a -> a.getString("name")).
                    collect(Collectors.toList());
            // A null or empty schemas array is treated as an empty array so the filter below
            // yields an empty list.
            JSONArray jsonArray = CollectionUtils.isEmpty(existing.getJSONArray("schemas")) ? new JSONArray() : existing.getJSONArray("schemas");
            // Round-trips through a JSON string to rebuild a JSONArray from the filtered stream.
            jsonArray = JSONArray.parseArray(JSON.toJSONString(jsonArray.stream().filter(j -> existSchemasVolidate.contains(((JSONObject) j).getString("name"))).collect(Collectors.toList())));
            // distinct uses JSONObject equality, which compares map contents, so identical schema
            // entries collapse to one.
            existing.put("schemas", jsonArray.stream().distinct().collect(Collectors.toList()));
            targets.clear();
            targets.add(existing);
        } else {
            //合并targets中相同id 部分schemas数据
            targets = targets.stream().collect(Collectors.collectingAndThen(
                    Collectors.toMap(
                            jsonObj -> jsonObj.getString("datasourceId"),
                            jsonObj -> jsonObj,
                            (existing, replacement) -> {
                                // The merge function runs only when two hits share a datasourceId;
                                // a target that occurs once passes through toMap untouched, with
                                // its schemas unfiltered. On a collision, the existing entry's
                                // schemas survive if their name is in the dictionary for its
                                // application code and version, or if they are already marked
                                // ifChecked "1".
                                List<String> existSchemasVolidate = allSchemas.stream().filter(a -> existing.getString("applicationCode").equals(a.getString("applicationCode")) &&
                                                existing.getString("version").equals(a.getString("version"))).map(a -> a.getString("name")).
                                        collect(Collectors.toList());
                                JSONArray jsonArray = CollectionUtils.isEmpty(existing.getJSONArray("schemas")) ? new JSONArray() : existing.getJSONArray("schemas");
                                jsonArray = JSONArray.parseArray(JSON.toJSONString(jsonArray.stream().filter(j -> existSchemasVolidate.contains(((JSONObject) j).getString("name")) || "1".equals(((JSONObject) j).getString("ifChecked"))).collect(Collectors.toList())));
                                // The replacement's schemas are filtered against the dictionary
                                // for the replacement's own application code and version, then
                                // appended.
                                if (CollectionUtils.isNotEmpty(replacement.getJSONArray("schemas"))) {
                                    List<String> replacementSchemasVolidate = allSchemas.stream().filter(a -> replacement.getString("applicationCode").equals(a.getString("applicationCode")) &&
                                                    replacement.getString("version").equals(a.getString("version"))).map(a -> a.getString("name")).
                                            collect(Collectors.toList());
                                    jsonArray.addAll(JSONArray.parseArray(JSON.toJSONString(replacement.getJSONArray("schemas").stream().filter(j -> replacementSchemasVolidate.contains(((JSONObject) j).getString("name")) || "1".equals(((JSONObject) j).getString("ifChecked"))).collect(Collectors.toList()))));
                                }
                                // Marking every merged schema ifChecked "1" lets them all survive
                                // the filter above if a third hit with the same id is merged into
                                // this accumulated entry.
                                jsonArray.forEach(j -> ((JSONObject) j).put("ifChecked", "1"));
                                existing.put("schemas", jsonArray.stream().distinct().collect(Collectors.toList()));
                                // The first occurrence is kept, so its non-schema fields such as
                                // name and version win over the replacement's.
                                return existing;
                            }
                    ),
                    map -> new ArrayList<JSONObject>(new HashSet<>(map.values()))
            ));
        }

        // A set, so the same synonym=name pair found through several targets is recorded once.
        Set<String> appedAnalysisWords = new HashSet<>();
        //多轮状态，满足条件且找到了超过一个target时，进行提问给出建议
        if (targets.size() > 1) {
            // In single-turn mode only the first target is kept. After a multi-hit merge the list
            // order comes from HashMap and HashSet iteration, not from search ranking.
            if (Objects.isNull(multiDialogue) || !multiDialogue) {
                JSONObject jsonObject = targets.get(0);
                targets.clear();
                targets.add(jsonObject);
            } else {
                // Maps each remaining target id to that id's guide sentences from
                // locale_sentences; one is picked from these for the reply.
                Map<String, List<String>> result = new HashMap<>();
                targets.stream().map(t -> t.getString("datasourceId")).forEach(id -> result.put(id, ((Map<String, List<String>>) context.get("locale_sentences")).get(id)));

                // special_mode and more_target are written into the shared context for the steps
                // that build the selection reply.
                context.put("special_mode", SpecialModeEnum.MORE_TARGET.getValue());
                List<JSONObject> list = new ArrayList<>();
                String locale = context.getObject("question", Question.class).getLocale();
                targets.forEach(t -> {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("targetId",t.getString("datasourceId"));
                    // Names are shown in traditional Chinese for the zh_TW locale and in
                    // simplified Chinese for every other locale.
                    jsonObject.put("targetName","zh_TW".equals(locale)?ZhConverterUtil.toTraditional(t.getString("datasourceName")):ZhConverterUtil.toSimple(t.getString("datasourceName")));
                    list.add(jsonObject);
                });
                context.put("more_target", list);
                MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
                // Target names are de-duplicated through a HashSet and then formatted as a
                // bracketed list for the locale; these brackets are what the next turn's prompt
                // parsing reads back.
                String param = StringUtil.formatListToBrackets(new ArrayList<>(new HashSet(targets.stream().map(t -> t.getString("datasourceName")).collect(Collectors.toList()))),locale);
                String reply = messageUtils.getMessageByLangNameWithFormat("message.scrumbi.one.more.target",locale,param);
                return Output.finish("sentences", LeadCorrectSentences.achieveRandomSens(result))
                        .keep("target_size", targets.size())
                        .keep("reply", reply);
            }
        }
        // 按场景编码查询场景，不存在时直接结束
        JSONObject sceneBySceneCode = null;
        // The scene is checked only when a scene code was given; without one, processing goes
        // straight to shaping the targets.
        if (StringUtils.isNotEmpty(sceneCode)) {
            KnowledgemapsService bean = SpringContextUtil.getBean(KnowledgemapsService.class);
            JSONObject params = new JSONObject();
            params.put("sceneCode",sceneCode);
            final String userToken = context.getObject("question", Question.class).getToken();
            try {
                List<String> applicationCodes = Objects.isNull(context.getObject("applicationCodes", List.class))?new ArrayList<>():(List<String>) context.getObject("applicationCodes", List.class);
                params.put("applicationCodes", applicationCodes);
                params.put("version", context.getString("version"));
                // Any exception from the scene query is caught and only logged, leaving
                // sceneBySceneCode null so the check below ends the turn.
                sceneBySceneCode = bean.querySceneMaps(params,context);
            } catch (Exception e) {
                log.info("检查到入参的场景编码不存在或查询km异常");
            }

            // An unknown scene code ends the pipeline with the check-scenes reply and the current
            // target count.
            if (Objects.isNull(sceneBySceneCode)) {
                return Output.finish("sceneNotExist", "1").keep("reply", "message.scrumbi.check.scenes").keep("target_size", targets.size());
            }
        }

        //需定义成变量，不然targets.stream()进行单一处理时，使用会报错
        JSONObject finalSceneBySceneCode = sceneBySceneCode;
        // peek runs because forEach is the terminal operation; each target is changed in place and
        // then handed to output.keep. The same objects stay in targets, so the changes also reach
        // the targets list returned below.
        targets.stream().peek(datasource -> {
            // applicationCode and version are dropped only after the schema filtering above has
            // used them for dictionary matching.
            datasource.remove("applicationCode");
            datasource.remove("version");
            JSONArray schemas = Objects.isNull(datasource.getJSONArray("schemas")) ? new JSONArray() : datasource.getJSONArray("schemas");
            // In DEBUG or PR_PARAM mode with a scene code, the target's schemas are replaced by
            // the scene's schemas.
            if (StringUtils.isNotEmpty(sceneCode) && (DebugMode.DEBUG.getCode().equals(debugMode) || DebugMode.PR_PARAM.getCode().equals(debugMode))) {
                KnowledgemapsService bean = SpringContextUtil.getBean(KnowledgemapsService.class);
                // Only DEBUG also swaps in the scene's target id and name. finalSceneBySceneCode
                // is non-null here, because a non-empty scene code with a null scene already
                // returned earlier.
                if (DebugMode.DEBUG.getCode().equals(debugMode)) {
                    datasource.put("datasourceId", finalSceneBySceneCode.getString("targetId"));
                    datasource.put("datasourceName", finalSceneBySceneCode.getString("targetName"));
                }
                try {
                    final String userToken = context.getObject("question", Question.class).getToken();
                    // A null scene-schema result gives an empty schemas array.
                    JSONObject schemasBySceneCode = bean.getSchemasBySceneCode(sceneCode, context);
                    schemas = Objects.isNull(schemasBySceneCode) ? new JSONArray() : schemasBySceneCode.getJSONArray("schemas");
                    //schemas按字典校验过滤
                    List<String> schemasVolidate = allSchemas.stream().filter(a -> schemasBySceneCode.getString("applicationCode").equals(a.getString("applicationCode")) &&
                                    schemasBySceneCode.getString("version").equals(a.getString("version"))).map(a -> a.getString("name")).
                            collect(Collectors.toList());
                    log.info("查询到的schemasVolidate：{}", schemasVolidate);
                    // Keeps only scene schemas whose name is in the dictionary for the scene's
                    // application code and version.
                    List<Object> objects = schemas.stream().filter(s -> schemasVolidate.contains(((JSONObject) s).getString("name"))).collect(Collectors.toList());
                    // Clears and refills the same JSONArray instead of reassigning it.
                    schemas.clear();
                    for (Object object : objects) {
                        schemas.add(object);
                    }
                } catch (Exception e) {
                    // On failure, schemas keeps whatever value it held when the exception was
                    // thrown.
                    log.error("获取场景失败", e);
                }

            }
            // Strips the internal flags hasDefault, required and ifChecked from each schema; peek
            // mutates the schema objects themselves.
            List<JSONObject> collect = schemas.stream().map(schema -> (JSONObject) schema)
                    .peek(schema -> {
                        schema.remove("hasDefault");
                        schema.remove("required");
                        schema.remove("ifChecked");

                    })
                    .collect(Collectors.toList());

            // Runs only when at least one schema remains, so a target without schemas never gains
            // the company field.
            if(CollectionUtils.isNotEmpty(collect)){
                // The MONTH field is always dropped from the exposed schemas.
                collect.removeIf(schema -> "MONTH".equals(schema.getString("name")));
                boolean hasEocCompanyName = collect.stream().anyMatch(schema -> "eoc_company_name".equals(schema.getString("name")));
                // A string field eoc_company_name, titled "company name" in Chinese, is added when
                // the question contained a company-name entity and the schemas lack it.
                if(checkCompanyIsExist(context) && !hasEocCompanyName){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("dataType","string");
                    jsonObject.put("name","eoc_company_name");
                    jsonObject.put("title","公司名称");
                    collect.add(jsonObject);
                }
            }
            // The schemas field is replaced by an object of the form {"Schemas":[...]}, and
            // schemasNames gets a plain list of field names.
            JSONObject schemaJsonObject = new JSONObject();
            schemaJsonObject.put("Schemas", collect);
            log.info("output end dict Schemas:{}", collect);
            datasource.put("schemas", schemaJsonObject);
            datasource.put("schemasNames", collect.stream().map(e -> e.getString("name")).collect(Collectors.toList()));
            List<String> synonyms = (List<String>) datasource.getObject("synonym", ArrayList.class);
            String datasourceName = datasource.getString("datasourceName");
            if (CollectionUtils.isNotEmpty(synonyms) && StringUtils.isNotBlank(datasourceName)) {
                synonyms.stream().forEach(sy -> {
                    // A synonym counts only when it appears literally in the question and differs
                    // from the target's own name.
                    if (question.contains(sy) && !datasourceName.equals(sy)) {
                        appedAnalysisWords.add(String.format(ANALYSIS_APPEND_EX, sy, datasourceName));
                    }
                });
            }
        }).forEach(output::keep);
        // The success log entry records the final, reshaped targets as its result and uses an
        // empty guidance text.
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
        LogCheckDto logCheckDto = new LogCheckDto();
        JSONObject result = new JSONObject();
        result.put("targets",targets);
        logCheckDto.buildParams("SearchTargetsource", LogUtils.SUCCESS, input.toJSONString(), result.toJSONString(), "");
        logCheckDtos.add(logCheckDto);

        // target_size counts the targets after merging and any single-turn trimming.
        return output.keep("targets", targets)
                .keep("appedAnalysisWords", appedAnalysisWords)
                .keep("target_size", targets.size())
                .keep("logCheckDtos", logCheckDtos);
    }

    /**
     * Returns true only when some entry of originalStandardWords has the entity_type meaning
     * company name; a null or empty list gives false.
     */
    private boolean checkCompanyIsExist(JSONObject context) {
        List<JSONObject> companyWords = (List<JSONObject>) context.get("originalStandardWords");
        if(CollectionUtils.isNotEmpty(companyWords)){
            for (JSONObject companyWord : companyWords) {
                if("公司名称".equals(companyWord.getString("entity_type"))){
                    return true;
                }
            }
        }
        return false;

    }

    //问句+多轮
    private List<JSONObject> matchestTargetsSearch(JSONObject context) {
        // Finds candidate targets for the question and leaves the standard target name and its
        // simplified and traditional forms in the context. An explicit targetId is looked up
        // directly. Otherwise a choice offered in the previous turn is matched first, and failing
        // that, the translated question and the standard words found in the search hits drive the
        // target retrieval.
        final String userToken = context.getObject("question", Question.class).getToken();
        final String routerKey = context.getObject("question", Question.class).getRouterKey();
        final String sessionId = context.getObject("question", Question.class).getSessionId();
        final Boolean multiDialogue = context.getObject("question", Question.class).isMultiDialogue();

        final String targetId = context.getObject("question", Question.class).getTargetId();
        final String asaCode = context.getObject("question", Question.class).getAsaCode();

        List<JSONObject> targets = null;
        // An explicit targetId is written into the context for the retrieval to use, and the
        // result is returned at once, with no translation or standard-word step.
        if (StringUtils.isNotEmpty(targetId)) {
            context.put("targetId", targetId);
            try {
                targets = Optional.ofNullable(Retrieve.TARGET.retrieve(context))
                        .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit).getJSONObject("_source")).collect(Collectors.toList()))
                        .orElse(Lists.newArrayList());
            }catch (Exception e){
                // A failed search adds an error entry and writes the log list back into the
                // context so doProcess picks it up; targets stays null.
                List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
                log.error("SearchTargetsourceExecutor query ES fail",e);
                LogCheckDto logCheckDto = new LogCheckDto();
                JSONObject input = new JSONObject();
                input.put("targetId",targetId);
                logCheckDto.buildParams("SearchTargetsource", "P.SCRUMBI.502.0204", input.toJSONString(), "查询ES失败，可能是因为调用的ES服务不可用，失败原因：【errorMsg】".replace("errorMsg",String.valueOf(e.getMessage())),
                        "请等待30秒再重试，如果没有恢复，请联系系统管理员检查ES服务");
                logCheckDtos.add(logCheckDto);
                context.put("logCheckDtos", logCheckDtos);
            }
            return targets;
        }else {
            // Marks the search as limited to the question; doProcess removes this flag before
            // listing all targets when nothing is found.
            context.put("not_query_all", "1");
        }

        String target_standard_name = context.getString("target_standard_name");
        Map<String, JSONObject> targetsAndSynonyms = (Map<String, JSONObject>) context.getOrDefault("targetsAndSynonyms", new HashMap<>());

        String question = context.getObject("question", Question.class).getMessage().replace("explain:", "");
        String queryQuestion = question;

        String simpleMessage = context.getObject("question", Question.class).getSimpleMessage().replace("explain:", "");
        String querySimpleQuestion = simpleMessage;
        // Set only when the previous turn offered a target choice and the original message names
        // one of the offered options; it then decides which branch runs below.
        String matchVal = null;
        //多轮时，若上一轮回复为目标选择提示，则从原问句中匹配所选目标
        if (multiDialogue) {
            // A history lookup failure is only logged and leaves the list null, which skips the
            // choice matching.
            List<JSONObject> jsonObjects = null;
            try {
                IamService bean = SpringContextUtil.getBean(IamService.class);
                jsonObjects = bean.getLastedUserHistoryMessage(userToken, routerKey, sessionId, asaCode);
            } catch (Exception e) {
                log.error("历史数据查询失败");
            }
            if (CollectionUtils.isNotEmpty(jsonObjects)) {
                // 最新的一个元素对应的下标
                int lastQuestionIndex = jsonObjects.size() - 1;
                // 上一条消息为CUSTOM类型时取其prompt
                if (jsonObjects.get(lastQuestionIndex).getString("msgType").equals("CUSTOM")) {
                    // The prompt is the text of the last reply, taken only when that reply was of
                    // CUSTOM type.
                    String prompt = jsonObjects.get(lastQuestionIndex).getJSONObject("msgBody").getString("prompt");
                    if (StringUtils.isNotEmpty(prompt)) {
                        log.info("last answer,{} 和 targetId = {}", prompt,targetId);
                        // The previous prompt counts as a target-choice prompt when it matches the
                        // target-prompt pattern in either script and matches neither
                        // template-prompt pattern.
                        boolean moreTarget = (RegexUtil.targetPromptMatch(prompt) || RegexUtil.targetPromptMatchTW(prompt)) && (!RegexUtil.templatePromptMatch(prompt) && !RegexUtil.templatePromptMatchTW(prompt)) && StringUtils.isBlank(targetId);
                        // A prompt starting with the fixed sentence "only these kinds of data are
                        // supported, which one do you mean", in simplified or traditional form, is
                        // also treated as a target choice.
                        if (prompt.startsWith("当前仅支持对以下几类数据的问答，请问您是想要问哪类：")
                                || prompt.startsWith("當前僅支持對以下幾類數據的問答，請問您是想要問哪類：")
                                || moreTarget) {
                            // The bracketed values in the prompt are the target names offered in
                            // the previous turn.
                            List<String> bracketValList = CommonUtil.getBracketValList(prompt);
                            if (CollectionUtils.isNotEmpty(bracketValList)) {
                                String originQuestion = context.getObject("question", Question.class).getOriginMessage();
                                if(StringUtils.isNotBlank(originQuestion)){
                                    // A match becomes the standard target name and skips the
                                    // search branch. Without a match, the original message becomes
                                    // the query text so the search runs on what the user actually
                                    // typed.
                                    matchVal = CommonUtil.LongestPrefixMatch(bracketValList, originQuestion);
                                    if (StringUtils.isNotBlank(matchVal)) {
                                        target_standard_name = matchVal;
                                        context.put("target_standard_name", matchVal);
                                    }else {
                                        queryQuestion = originQuestion;
                                        querySimpleQuestion = ZhConverterUtil.toSimple(originQuestion);
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }

        // One translation call covers every string looked up later: the query text, the standard
        // name and every synonym, for example "q&&&&A&&&&a1&&&&a2".
        StringBuilder key = new StringBuilder(queryQuestion);
        if(StringUtils.isNotEmpty(target_standard_name)){
            key.append(SPLITE).append(target_standard_name);
        }
        if (!Objects.isNull(targetsAndSynonyms)) {
            targetsAndSynonyms.entrySet().forEach(t -> {
                JSONObject value = t.getValue();
                JSONArray synonyms = CollectionUtils.isEmpty(value.getJSONArray("synonyms")) ? new JSONArray() : value.getJSONArray("synonyms");
                synonyms.forEach(s -> key.append(SPLITE).append(s));
            });
        }
        // Maps each original, simplified and traditional string to its {cn, tw} pair.
        Map<String, JSONObject> cnAndTwMap = translate(key.toString());

        // No offered choice matched, so standard words are derived from a search on the translated
        // question.
        if(StringUtils.isEmpty(matchVal)){
            List<JSONObject> targetsSearchedKey = null;
            List<JSONObject> accurateStandardWords = new ArrayList<>();
            // Both script forms of the question go into the context for the question-based target
            // retrieval.
            context.put("simplified_use_question", cnAndTwMap.get(queryQuestion).getString("cn"));
            context.put("traditional_use_question", cnAndTwMap.get(queryQuestion).getString("tw"));

            if(StringUtils.isNotEmpty(target_standard_name)){
                context.put("simplified_target_standard_name", cnAndTwMap.get(target_standard_name).getString("cn"));
                context.put("traditional_target_standard_name", cnAndTwMap.get(target_standard_name).getString("tw"));
            }
            // A failed retrieval is logged and leaves targetsSearchedKey null, so no standard
            // words are collected and the name-based retrieval below is skipped.
            try {
                targetsSearchedKey = Optional.ofNullable(Retrieve.TARGET.retrieve(context))
                        .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit).getJSONObject("_source")).collect(Collectors.toList()))
                        .orElse(Lists.newArrayList());
            }catch (Exception e){
                List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
                log.error("SearchTargetsourceExecutor query ES fail",e);
                LogCheckDto logCheckDto = new LogCheckDto();
                JSONObject input = new JSONObject();
                input.put("simplified_use_question", cnAndTwMap.get(queryQuestion).getString("cn"));
                input.put("traditional_use_question", cnAndTwMap.get(queryQuestion).getString("tw"));

                if(StringUtils.isNotEmpty(target_standard_name)){
                    input.put("simplified_target_standard_name", cnAndTwMap.get(target_standard_name).getString("cn"));
                    input.put("traditional_target_standard_name", cnAndTwMap.get(target_standard_name).getString("tw"));
                }
                logCheckDto.buildParams("SearchTargetsource", "P.SCRUMBI.502.0204", input.toJSONString(), "查询ES失败，可能是因为调用的ES服务不可用，失败原因：【errorMsg】".replace("errorMsg",String.valueOf(e.getMessage())),
                        "请等待30秒再重试，如果没有恢复，请联系系统管理员检查ES服务");
                logCheckDtos.add(logCheckDto);
                context.put("logCheckDtos", logCheckDtos);
            }

            log.info("targetsSearchedKey:{}", targetsSearchedKey);
            if (CollectionUtils.isNotEmpty(targetsSearchedKey)) {
                // Distinct datasource names of the hits become the candidate standard words.
                List<String> datasourceNames = targetsSearchedKey.stream().map(t -> t.getString("datasourceName")).distinct().collect(Collectors.toList());

                //需要翻译，因为datasourceNames为简体或繁体，无法与targetsAndSynonyms里直接匹配
                Map<String, JSONObject> map = translate(String.join(SPLITE, datasourceNames));
                // The names' translations are merged into the shared map so they can be looked up
                // by either script.
                map.entrySet().forEach(m -> cnAndTwMap.put(m.getKey(), m.getValue()));

                //将datasourceNames对应的targetsAndSynonyms项加入accurateStandardWords，无对应项时以名称本身作为标准词
                datasourceNames.forEach(t -> {
                    // A name is matched against the synonym map under both its simplified and
                    // traditional forms, and each hit is added.
                    JSONObject simplifiedTargetsAndSynonyms = targetsAndSynonyms.get(cnAndTwMap.get(t).getString("cn"));
                    JSONObject traditionalTargetsAndSynonyms = targetsAndSynonyms.get(cnAndTwMap.get(t).getString("tw"));
                    if (!Objects.isNull(simplifiedTargetsAndSynonyms)) {
                        accurateStandardWords.add(simplifiedTargetsAndSynonyms);
                    }
                    if (!Objects.isNull(traditionalTargetsAndSynonyms)) {
                        accurateStandardWords.add(traditionalTargetsAndSynonyms);
                    }
                    // A name with no synonym-map entry is used as a bare standard word with no
                    // synonyms.
                    if (Objects.isNull(simplifiedTargetsAndSynonyms) && Objects.isNull(traditionalTargetsAndSynonyms)) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("standard_name", t);
                        accurateStandardWords.add(jsonObject);
                    }
                });
            }
            log.info("accurateStandardWords:{}", accurateStandardWords);
            //accurateStandardWords中的标准词及同义词转为简体
            for (JSONObject d : accurateStandardWords) {
                // Normalises each standard word to simplified Chinese. These are the same objects
                // held in targetsAndSynonyms, so that map's entries are rewritten too.
                d.put("standard_name", cnAndTwMap.get(d.getString("standard_name")).getString("cn"));
                JSONArray synonyms = CollectionUtils.isEmpty(d.getJSONArray("synonyms")) ? new JSONArray() : d.getJSONArray("synonyms");
                List<String> distinctSynonyms = new ArrayList<>();
                // Every synonym already has a translation because the combined key included all
                // synonyms.
                for (int i = 0; i < synonyms.size(); i++) {
                    String traditionalString = synonyms.getString(i);
                    String simplifiedString = cnAndTwMap.get(traditionalString).getString("cn");
                    distinctSynonyms.add(i, simplifiedString);
                }
                // Synonyms that become identical after simplification are collapsed.
                d.put("synonyms", new JSONArray(distinctSynonyms.stream().distinct().collect(Collectors.toList())));
            }

            // Standard words are picked by matching their simplified names against the simplified
            // question.
            List<JSONObject> standardWords = DataProcessAfterSearchExecutor.filterLongestStandardWords(accurateStandardWords, cnAndTwMap.get(queryQuestion).getString("cn"), "standard_name");
            // Several picked words are joined with spaces, for example "A B".
            target_standard_name = standardWords.stream().map(source -> source.getString("standard_name")).collect(Collectors.joining(" "));
            String simplified_target_standard_name = standardWords.stream().map(source -> cnAndTwMap.get(source.getString("standard_name")).getOrDefault("cn", "").toString()).collect(Collectors.joining(" "));
            String traditional_target_standard_name = standardWords.stream().map(source -> cnAndTwMap.get(source.getString("standard_name")).getOrDefault("tw", "").toString()).collect(Collectors.joining(" "));
            // If nothing was picked but candidates exist, the longest name is used and also serves
            // as both script forms. For "销售" and "销售额", "销售额" wins.
            if (CollectionUtils.isEmpty(standardWords) && CollectionUtils.isNotEmpty(accurateStandardWords)) {
                target_standard_name = accurateStandardWords.stream().map(json -> json.getString("standard_name")).max((name1, name2) -> Integer.compare(name1.length(), name2.length())).get();
                if(StringUtils.isEmpty(simplified_target_standard_name)){
                    simplified_target_standard_name = target_standard_name;
                    traditional_target_standard_name = target_standard_name;
                }
            }

            // A non-empty standard name drives a retrieval keyed on the name rather than the
            // question, and the name is stored for later steps.
            if (StringUtils.isNotEmpty(target_standard_name)) {
                context.put("simplified_target_standard_name", simplified_target_standard_name);
                context.put("traditional_target_standard_name", traditional_target_standard_name);
                targets = Optional.ofNullable(Retrieve.TARGET_NOQUESTION.retrieve(context))
                        .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit).getJSONObject("_source")).collect(Collectors.toList()))
                        .orElse(Lists.newArrayList());
                context.put("target_standard_name", target_standard_name);

                // When the name-based retrieval finds nothing, a fresh parameter object with only
                // application codes, version, the original question and the limit flag is
                // searched. The context keys set above therefore do not apply to this query.
                if (CollectionUtils.isEmpty(targets)) {
                    log.info("查询目标为空，走兜底逻辑组装原句查询");
                    String originFinallyQuestion = context.getObject("question", Question.class).getOriginFinallyQuestion();
                    JSONObject param = new JSONObject();
                    param.put("applicationCodes", context.get("applicationCodes"));
                    param.put("version", context.get("version"));
                    // Falls back to the current question when no original final question is
                    // recorded.
                    param.put("orginal_question", StringUtils.isEmpty(originFinallyQuestion) ? question : originFinallyQuestion);
                    param.put("not_query_all", "1");
                    targets =  Optional.ofNullable(Retrieve.TARGET.retrieve(param))
                            .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit).getJSONObject("_source")).collect(Collectors.toList()))
                            .orElse(Lists.newArrayList());
                }

            }
        }else{
            // The chosen name was appended to the translation key earlier, so its simplified and
            // traditional forms are already in the map.
            target_standard_name = matchVal;
            if (StringUtils.isNotEmpty(target_standard_name)) {
                context.put("simplified_target_standard_name", cnAndTwMap.get(target_standard_name).getString("cn"));
                context.put("traditional_target_standard_name", cnAndTwMap.get(target_standard_name).getString("tw"));
                targets = Optional.ofNullable(Retrieve.TARGET_NOQUESTION.retrieve(context))
                        .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit).getJSONObject("_source")).collect(Collectors.toList()))
                        .orElse(Lists.newArrayList());
                context.put("target_standard_name", target_standard_name);
            }
        }
        // Returns null when no standard name was found on either branch; doProcess handles that
        // like an empty result.
        return targets;
    }

    //将按SPLITE拼接的内容转为简繁体，原文、简体、繁体均映射到对应的简繁体结果
    private Map<String, JSONObject> translate(String key) {
        // Translates the whole joined string in one service call and splits the zh_CN result, the
        // zh_TW result and the original on the delimiter. Pieces are paired by position: for
        // "x&&&&y" with zh_CN "x1&&&&y1" and zh_TW "x2&&&&y2", each of x, x1 and x2 maps to {cn:
        // x1, tw: x2}.
        TranslateService bean = SpringContextUtil.getBean(TranslateService.class);
        JSONObject cnAndTw = bean.cnAndTw(key);
        String[] cn = cnAndTw.getString("zh_CN").split(SPLITE);
        String[] tw = cnAndTw.getString("zh_TW").split(SPLITE);
        String[] orginal = key.split(SPLITE);

        Map<String, JSONObject> cnAndTwMap = new HashMap<>();
        log.info("cn长度为：{},tw长度为：{},orginal长度为：{}", cn.length, tw.length, orginal.length);
        // The loop follows the simplified array's length, so the three arrays must line up piece
        // by piece. A later piece with the same text overwrites an earlier entry.
        for (int i = 0; i < cn.length; i++) {
            String cnString = cn[i];
            String twString = tw[i];
            JSONObject orginalJsonObject = new JSONObject();
            orginalJsonObject.put("cn", cnString);
            orginalJsonObject.put("tw", twString);
            cnAndTwMap.put(orginal[i], orginalJsonObject);
            JSONObject cnStringJsonObject = new JSONObject();
            cnStringJsonObject.put("cn", cnString);
            cnStringJsonObject.put("tw", twString);
            cnAndTwMap.put(cnString, cnStringJsonObject);
            JSONObject twStringJsonObject = new JSONObject();
            twStringJsonObject.put("cn", cnString);
            twStringJsonObject.put("tw", twString);
            cnAndTwMap.put(twString, twStringJsonObject);
        }
        return cnAndTwMap;
    }
}
