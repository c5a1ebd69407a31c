/*
 * Picks the metrics and datasets (targets) that a chat question is about and hands them to the
 * next pipeline step as mixModeMetrics and mixModeTargets. doProcess takes the first route that
 * applies: an explicit target id (given, or found through a scene code), then an explicit metric
 * id list, then a keyword route. The keyword route gathers candidate standard words from search
 * hits and configured synonyms, filters them against the question, and fetches the matching
 * metrics and targets. It then checks synonyms, metric permissions and whether more than one
 * application is involved. When no candidate survives, getMetricByGpt loads every metric so a
 * language model can choose. All helpers share one mutable JSONObject context, so the keys they
 * write are read by later Retrieve calls and by the steps that follow.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.enums.AppSystemEnum;
import com.drarenor.chatbi.common.enums.DebugMode;
import com.drarenor.chatbi.common.enums.MetricSearchResultEnum;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.common.util.StringUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.service.KnowledgemapsService;
import com.drarenor.chatbi.service.MessageUtils;
import com.drarenor.chatbi.service.TranslateService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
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
 * 综合查询指标、数据集
 */
public class SearchMetricTargetMixExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(SearchMetricTargetMixExecutor.class);

    /**
     * The pipeline runs doProcess only for requests whose appSystem equals the metric application
     * value; any other value, including a missing one, returns false.
     */
    @Override
    public boolean onCondition(JSONObject context) {
        return AppSystemEnum.METRIC.getValue().equals(context.getString("appSystem"));
    }

    @Override
    public Output  doProcess(JSONObject context) {
        // Reuses the shared log list from the context, or starts a thread-safe one, and stores it
        // back. The helper methods look the list up from the context again, so their entries land
        // in this same list.
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos"))? new CopyOnWriteArrayList<>():(List<LogCheckDto>)context.get("logCheckDtos");
        context.put("logCheckDtos",logCheckDtos);
        JSONObject input = new JSONObject();

        String appSystem = context.getString("appSystem");
        // Returns a pass-through result for the dataset application value, before any search has
        // run.
        if(AppSystemEnum.DATASET.getValue().equals(appSystem)){//数据集避免执行
            return Output.through();
        }
        /**
         * 指定targetId
         */
        String targetId = context.getObject("question", Question.class).getTargetId();
        // A scene code is only resolved when no target id was given. If the lookup finds nothing
        // it yields null, and the question goes on to the later routes.
        String sceneCode = context.getObject("question", Question.class).getSceneCode();
        if(StringUtils.isEmpty(targetId) && StringUtils.isNotBlank(sceneCode)){
            targetId = queryTargetIdBySceneCode(context,sceneCode);
        }
        List<JSONObject> targets = null;
        if(StringUtils.isNotEmpty(targetId)){
            context.put("targetId",targetId);
            // Retrieve.TARGET takes only the context, so the targetId written just above is what
            // narrows this search. Each hit's _source document becomes one target.
            try {
                targets = Optional.ofNullable(Retrieve.TARGET.retrieve(context))
                        .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit)
                        .getJSONObject("_source")).collect(Collectors.toList())).orElse(Lists.newArrayList());
            }catch (Exception e){
                log.error("SearchMetricTargetMixExecutor query ES fail",e);
                LogCheckDto logCheckDto = new LogCheckDto();
                input.put("targetId",targetId);
                logCheckDto.buildParams("SearchTargetsource","P.SCRUMBI.502.0204",input.toJSONString(),"查询ES失败，可能是因为调用的ES服务不可用，失败原因：【errorMsg】".replace("errorMsg",String.valueOf(e.getMessage())),"请等待30秒再重试，如果没有恢复，请联系系统管理员检查ES服务");
                logCheckDtos.add(logCheckDto);
                context.put("logCheckDtos",logCheckDtos);
            }
            // If the search threw, targets is still null rather than empty; the warning is logged
            // in both cases.
            if(CollectionUtils.isEmpty(targets)){
                log.warn("query target by targetId is empty targetId={}",targetId);
            }
            // The explicit-target route always ends here with an empty metric list. It skips the
            // synonym, permission and multi-application checks.
            return Output.through("mixModeTargets",targets).keep("mixModeMetrics",new ArrayList<>());
        }

        /***指定metricIdList*/
        List<String> metricIds = context.getObject("question", Question.class).getMetricIdList();
        List<JSONObject> metrics = null;
        if(CollectionUtils.isNotEmpty(metricIds)){
            context.put("metricIds",metricIds);
            // This metric search has no try/catch, so a failing search propagates to the caller
            // instead of being written to logCheckDtos.
            metrics = Optional.ofNullable(Retrieve.METRIC.retrieve(context))
                    .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream()
                            .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                            .collect(Collectors.toList())).orElse(Lists.newArrayList());
            if(CollectionUtils.isEmpty(metrics)){
                log.warn("query metric by metricId is empty metricIds={}",metricIds);
            }
            // The explicit-metric route mirrors the target route: the metrics are returned with an
            // empty target list.
            return Output.through("mixModeTargets",new ArrayList<>()).keep("mixModeMetrics",metrics);
        }

        // The keyword searches below run with not_query_all set. getMetricByGpt removes it before
        // its own metric search, so the fallback search runs without this flag.
        context.put("not_query_all", "1");
        //选取指标
        String applicationCode = context.getObject("question", Question.class).getAppCode();
        if (StringUtils.isNotEmpty(applicationCode)){
            // A question-level appCode narrows the search to that one application. Otherwise the
            // context's applicationCodes list is used, or an empty list when it is absent.
            context.put("appCodesCondition", Arrays.asList(applicationCode));
        }else {
            List<String> applicationCodes = Objects.isNull(context.getObject("applicationCodes", List.class)) ? new ArrayList<>() : (List<String>) context.getObject("applicationCodes", List.class);
            context.put("appCodesCondition", applicationCodes);
        }
        //查询base_standard_words
        String questionMsg = context.getObject("question", Question.class).getMessage().replace("explain:","");
        String originFinallyQuestion = context.getObject("question", Question.class).getOriginFinallyQuestion();
        if (StringUtils.isEmpty(originFinallyQuestion)) {
            originFinallyQuestion = context.getObject("question", Question.class).getMessage();
        }
        // TranslateService returns the question in Simplified (zh_CN) and Traditional (zh_TW)
        // script. Both forms are later used to search and to filter.
        JSONObject cnAndTw = translateMetric(questionMsg);
        String simplified_use_question =  cnAndTw.getString("zh_CN");
        String traditional_use_question =  cnAndTw.getString("zh_TW");

        List<JSONObject> allAccurateStandardWords = new ArrayList<>();
        //规则拦截
        String strategy = specialStrategy(context);
        //是指标智询调用
        if ("metric".equals(strategy)) {
            List<JSONObject> metricsAccurateStandardWords = getMetricsAccurateStandardWords(context, cnAndTw, originFinallyQuestion);
            log.info("metricsAccurateStandardWords = {}",metricsAccurateStandardWords);
            allAccurateStandardWords.addAll(metricsAccurateStandardWords);
        } else if ("dataflow".equals(strategy)) {
            List<JSONObject> targetsAccurateStandardWords = getTargetsAccurateStandardWords(context,cnAndTw,originFinallyQuestion);
            log.info("targetsAccurateStandardWords = {}",targetsAccurateStandardWords);
            allAccurateStandardWords.addAll(targetsAccurateStandardWords);
        } else {
            List<JSONObject> targetsAccurateStandardWords = getMixAccurateStandardWords(context,cnAndTw,originFinallyQuestion);
            log.info("targetsAccurateStandardWords = {}",targetsAccurateStandardWords);
            allAccurateStandardWords.addAll(targetsAccurateStandardWords);
        }
        /**
         * 匹配前的base_standard_words
         */
        context.put("mix_standard_synonyms_before_filter",allAccurateStandardWords);

        // Filtering is tried against the original question first, then the Simplified form, then
        // the Traditional form. The first non-empty result wins, so a hit on the original text
        // stops the other two tries.
        List<JSONObject> standardWords = DataProcessAfterSearchExecutor.filterLongestStandardWordsV3(allAccurateStandardWords, originFinallyQuestion);
        if (CollectionUtils.isEmpty(standardWords)) {
            standardWords = DataProcessAfterSearchExecutor.filterLongestStandardWordsV3(allAccurateStandardWords, simplified_use_question);
        }
        if (CollectionUtils.isEmpty(standardWords)) {
            standardWords = DataProcessAfterSearchExecutor.filterLongestStandardWordsV3(allAccurateStandardWords, traditional_use_question);
        }
        //为空检索指标
        if (!"dataflow".equals(strategy) && CollectionUtils.isEmpty(standardWords)) {
            return getMetricByGpt(context, input, logCheckDtos);
        }

        log.info("standardWords:{}",standardWords);
        context.put("mix_standard_synonyms_after_filter",standardWords);
        List<JSONObject> targetStandardWords = new ArrayList<>();
        List<JSONObject> metricStandardWords = new ArrayList<>();
        List<JSONObject> synonymsStandardWords = new ArrayList<>();
        // Each word is sorted by its dataSources field. A synonyms word is added to all three
        // lists, so it can match a metric or a target and is also checked by the synonym
        // validation below.
        for (JSONObject standardWord: standardWords){
            if("metric".equals(standardWord.getString("dataSources")) || "synonyms".equals(standardWord.getString("dataSources")))
                metricStandardWords.add(standardWord);
            if("target".equals(standardWord.getString("dataSources")) || "synonyms".equals(standardWord.getString("dataSources")))
                targetStandardWords.add(standardWord);
            if("synonyms".equals(standardWord.getString("dataSources")))
                synonymsStandardWords.add(standardWord);
        }
        /**
         * 同义词与指标或者数据集关联校验
         */
        List<String> notExistMetricOrTargetNameList = new ArrayList<>();
        List<JSONObject> targetList = new ArrayList<>();
        // 根据数据标准名称去匹配
        if (CollectionUtils.isNotEmpty(targetStandardWords)){
            context.put("target_standard_synonyms_after_filter",targetStandardWords);
            //数据集选取范围，数据集的 '数据集名称'、'关联同义词'
            try {
                // TARGET_V2 reads the filtered target words that were put into the context just
                // above. If it fails, targetList stays empty and an error log entry is added.
                targetList = Optional.ofNullable(Retrieve.TARGET_V2.retrieve(context))
                        .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit)
                                .getJSONObject("_source")).collect(Collectors.toList())).orElse(Lists.newArrayList());
            }catch (Exception e){
                log.error("SearchMetricTargetMixExecutor query target ES fail",e);
                LogCheckDto logCheckDto = new LogCheckDto();
                input.put("target_standard_synonyms_after_filter",targetStandardWords);
                logCheckDto.buildParams("SearchMetricTargetMixExecutor","P.SCRUMBI.502.0204",input.toJSONString(),"查询ES失败，可能是因为调用的ES服务不可用，失败原因：【errorMsg】".replace("errorMsg",String.valueOf(e.getMessage())),"请等待30秒再重试，如果没有恢复，请联系系统管理员检查ES服务");
                logCheckDtos.add(logCheckDto);
                context.put("logCheckDtos",logCheckDtos);
            }
            // Each target gets compare_fields: the compare_field of every target word whose
            // standard_name equals the target's datasourceName, ignoring case. For example, a
            // target "Sales" matched by words "sales" and "SALES" gets both of their compare_field
            // values.
            for (JSONObject target: targetList){
                List<String> compare_fields = new ArrayList<>();
                for (JSONObject targetStandardWord: targetStandardWords){
                    if (targetStandardWord.getString("standard_name").equalsIgnoreCase(target.getString("datasourceName"))){
                        compare_fields.add(targetStandardWord.getString("compare_field"));
                    }
                }
                target.put("compare_fields",compare_fields);
            }
        }
        List<JSONObject> metricList = new ArrayList<>();
        // 根据指标名称去匹配
        if (CollectionUtils.isNotEmpty(metricStandardWords)){
            context.put("metric_standard_synonyms_after_filter",metricStandardWords);
            //选取指标
            try {
                // METRIC_V2 reads metric_standard_synonyms_after_filter from the context in the
                // same way. A failure leaves metricList empty and adds an error log entry.
                metricList = Optional.ofNullable(Retrieve.METRIC_V2.retrieve(context))
                        .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit)
                                .getJSONObject("_source")).collect(Collectors.toList())).orElse(Lists.newArrayList());
            }catch (Exception e){
                log.error("SearchMetricTargetMixExecutor query metric ES fail",e);
                LogCheckDto logCheckDto = new LogCheckDto();
                input.put("metric_standard_synonyms_after_filter",metricStandardWords);
                logCheckDto.buildParams("SearchMetricTargetMixExecutor","P.SCRUMBI.502.0204",input.toJSONString(),"查询ES失败，可能是因为调用的ES服务不可用，失败原因：【errorMsg】".replace("errorMsg",String.valueOf(e.getMessage())),"请等待30秒再重试，如果没有恢复，请联系系统管理员检查ES服务");
                logCheckDtos.add(logCheckDto);
                context.put("logCheckDtos",logCheckDtos);
            }
            // Builds compare_fields for each metric by matching standard_name against metricName,
            // ignoring case, just as was done for targets.
            for (JSONObject metric: metricList){
                List<String> compare_fields = new ArrayList<>();
                for (JSONObject metricStandardWord: metricStandardWords){
                    if (metricStandardWord.getString("standard_name").equalsIgnoreCase(metric.getString("metricName"))){
                        compare_fields.add(metricStandardWord.getString("compare_field"));
                    }
                }
                metric.put("compare_fields",compare_fields);
            }
        }

        // Synonym validation runs only when at least one synonym word survived the filter.
        if (CollectionUtils.isNotEmpty(synonymsStandardWords)){
            List<String> metricTargetNames = new ArrayList<>();
            // 匹配到的指标/数据集放到一个集合中
            for (JSONObject metric: metricList){
                metricTargetNames.add(metric.getString("metricName"));
            }
            for (JSONObject target: targetList){
                metricTargetNames.add(target.getString("datasourceName"));
            }
            // When nothing was found at all, the compare_field of every target-side word is
            // reported. This includes target-sourced words as well as synonyms.
            if (CollectionUtils.isEmpty(metricTargetNames)){
                for (JSONObject targetStandardWord: targetStandardWords){
                    notExistMetricOrTargetNameList.add(targetStandardWord.getString("compare_field"));
                }
            } else {
                //同义词按照下标分组，每个同义词-数据标准最后放到一个集合中
                Map<List<Integer>, List<JSONObject>> groupedMap = synonymsGroupByPosition(synonymsStandardWords);
                // 匹配到指标或者数据集的同义词数量
                for (Map.Entry<List<Integer>, List<JSONObject>> entry : groupedMap.entrySet()) {
                    // Starts from the group size and subtracts one for each member whose
                    // standard_name or compare_field is not among the found names. For example, a
                    // group of 3 with no matches reaches 0 and is reported. The same group with
                    // one match ends at 1 and is not reported.
                    int foundTargetOrMetricSize = entry.getValue().size();
                    for (JSONObject jsonObject: entry.getValue()){
                        if (metricTargetNames.contains(jsonObject.getString("standard_name")) || metricTargetNames.contains(jsonObject.getString("compare_field"))){
                            continue;
                        }
                        foundTargetOrMetricSize--;
                    }
                    // 数量为0
                    if (foundTargetOrMetricSize == 0){
                        for (JSONObject synonymsWords: entry.getValue()){
                            notExistMetricOrTargetNameList.add(synonymsWords.getString("compare_field"));
                        }
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(notExistMetricOrTargetNameList)){
                String locale = context.getObject("question", Question.class).getLocale();
                // 查询多语言
                MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
                // The names are made unique through a HashSet, so their order in the reply is not
                // the order in which they were collected.
                List<String> distinctNames = new ArrayList<>(new HashSet<>(notExistMetricOrTargetNameList));
                String s = StringUtil.formatListToBracketsV2(distinctNames);
                String reply = messageUtils.getMessageByLangNameWithFormat("message.scrumbi.not.related.target.metric", locale,
                        s);
                // Ends the pipeline with success false and a localized reply naming the unrelated
                // words. scelect_metric is set to true in this result.
                return Output.finish("success", false).keep("scelect_metric", true).keep("reply", reply)
                        .keep("mix_standard_synonyms_before_filter", context.getOrDefault("mix_standard_synonyms_before_filter", new ArrayList<>()))
                        .keep("mix_standard_synonyms_after_filter", context.getOrDefault("mix_standard_synonyms_after_filter", new ArrayList<>()));
            }
        }

        // Synonym validation passed, but no metric or target was retrieved. Outside dataflow this
        // falls back to the model-based metric choice.
        if (!"dataflow".equals(strategy) && CollectionUtils.isEmpty(targetList) && CollectionUtils.isEmpty(metricList)) {
            return getMetricByGpt(context, input, logCheckDtos);
        }

        //targetList为空，指标筛选权限
        if (CollectionUtils.isNotEmpty(metricList) && CollectionUtils.isEmpty(targetList) && Objects.nonNull(metricList) && ConvertorJsonCommonMethod.queryMetricSwitch(context)) {
            metricList = ConvertorJsonCommonMethod.filterMetricPermission(context, metricList);
            if (CollectionUtils.isEmpty(metricList)) {
                LogCheckDto logCheckDto = new LogCheckDto();
                // The log message includes whatever set the context holds under
                // noPermissionMetrics, or an empty set when the key is absent.
                logCheckDto.buildParams("SearchMetricTargetMixExecutor", "U.SCRUMBI.901.0109", input.toJSONString(),
                        "识别到用户无此指标" + context.getOrDefault("noPermissionMetrics", new HashSet<>()).toString() + "权限", "1.登录鼎捷云的权限管理部分，选择相应用户和应用。" +
                                "\n2.查找相关指标，查看其权限设置。" +
                                "\n3.确保用户或用户组有相应的指标访问权限。" +
                                "\n4.若权限缺失，添加权限，重新测试指标访问，若问题存在，联系平台技术支持人员。");
                logCheckDtos.add(logCheckDto);
                return Output.finish("success", false).keep("reply", "message.scrumbi.no.metric.permission")
                        .keep("mix_standard_synonyms_before_filter", context.getOrDefault("mix_standard_synonyms_before_filter", new ArrayList<>()))
                        .keep("mix_standard_synonyms_after_filter", context.getOrDefault("mix_standard_synonyms_after_filter", new ArrayList<>()))
                        .keep("no_metric_permission_flag", 1)
                        .keep("logCheckDtos", logCheckDtos);
            }
        }


        // The multi-application check is skipped in PR_PARAM debug mode, so results from several
        // applications can pass through together.
        if (!DebugMode.PR_PARAM.getCode().equals(context.getObject("question", Question.class).getDebugMode())){
            Set<String> appCodes = new HashSet<>();
            for (JSONObject jsonObject: metricList){
                appCodes.add(jsonObject.getString("applicationCode"));
            }
            for (JSONObject jsonObject: targetList){
                appCodes.add(jsonObject.getString("applicationCode"));
            }
            // Collects applicationCode values from both metrics and targets. Two or more distinct
            // codes, where a null code also counts as one, mean the user must choose an
            // application.
            if (appCodes.size() > 1){
                List<String> appList = new ArrayList<>(appCodes);
                // If no application name can be resolved, the list is empty, no choice is asked
                // for, and the mixed results pass through.
                List<JSONObject> applicationNames = queryApplicationName(context, appList);
                if (CollectionUtils.isNotEmpty(applicationNames)){
                    return Output.finish("reply","message.scrumbi.more.app").keep("scelect_metric",true)
                            .keep(MetricSearchResultEnum.MORE_APP_MORE_METRIC.getKey(),MetricSearchResultEnum.MORE_APP_MORE_METRIC.getValue())
                            .keep("more_app_list",applicationNames);
                }
            }
        }


        // A success entry records the selected targets and metrics as JSON before they are handed
        // on.
        LogCheckDto logCheckDto = new LogCheckDto();
        JSONObject result =new JSONObject();
        result.put("mixModeTargets", targetList);
        result.put("mixModeMetrics", metricList);
        logCheckDto.buildParams("SearchMetricTargetMixExecutor", LogUtils.SUCCESS, input.toJSONString(),result.toJSONString(), "");
        logCheckDtos.add(logCheckDto);

        // Normal end of the keyword route: both lists, the log list and the before/after filter
        // diagnostics go to the next step.
        return  Output.through("mixModeTargets", targetList)
                .keep("mixModeMetrics", metricList)
                .keep("logCheckDtos",logCheckDtos)
                .keep("mix_standard_synonyms_before_filter", context.getOrDefault("mix_standard_synonyms_before_filter", new ArrayList<>()))
                .keep("mix_standard_synonyms_after_filter", context.getOrDefault("mix_standard_synonyms_after_filter", new ArrayList<>()));
    }

    /**
     * Fallback for when no metric could be matched: loads every metric in scope and prepares a
     * prompt text from them.
     */
    private Output getMetricByGpt(JSONObject context, JSONObject input, List<LogCheckDto> logCheckDtos) {
        // Removing the flag changes the context that the metric search below reads. scelect_metric
        // is also set in the context here, not only in the Output.
        context.remove("not_query_all");
        context.put("scelect_metric",true);
        // This search has no try/catch, so a failure propagates out of doProcess.
        List<JSONObject> allMetric = Optional.ofNullable(Retrieve.METRIC.retrieve(context))
                .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream()
                        .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                        .collect(Collectors.toList())).orElse(Lists.newArrayList());
        //查询所有指标 时，结果为空
        if(CollectionUtils.isEmpty(allMetric)){
            LogCheckDto logCheckDto = new LogCheckDto();
            logCheckDto.buildParams("SearchMetricTargetMixExecutor", "U.SCRUMBI.901.0110", input.toJSONString(),
                    "用户已订购应用下无任何指标，可能是租户【"+context.getString("tenantId")+"】和应用版本不相同或未配置应用权限",
                    "1.确认用户权限在权限管理界面是否正确。\n" +
                            "2.问题是在测试区，租户版本1.0需发版指标所在的应用，2.0需切版指标所在的应用。\n" +
                            "3.进入系统的发版或切版操作界面，执行操作。\n" +
                            "4.备份数据后发版或切版，完成后检查系统是否正常，否则联系平台技术支持人员。");
            logCheckDtos.add(logCheckDto);
            return Output.finish("success",false).keep("logCheckDtos",logCheckDtos)
                    .keep("mix_standard_synonyms_before_filter", context.getOrDefault("mix_standard_synonyms_before_filter", new ArrayList<>()))
                    .keep("mix_standard_synonyms_after_filter", context.getOrDefault("mix_standard_synonyms_after_filter", new ArrayList<>()))
                    .keep("reply", "message.scrumbi.no.metric.error");
        }
        // Metrics are grouped by applicationCode. The one map instance feeds both the apps list
        // and buildMetricParams, so apps.get(0) is the application labelled 应用1 in the prompt,
        // apps.get(1) is 应用2, and so on.
        Map<String, List<JSONObject>> groupedMetrics = allMetric.stream()
                .collect(Collectors.groupingBy(metric -> metric.getString("applicationCode")));
        List<List<String>> gptParam = new ArrayList<>();
        List<String> apps = new ArrayList<>();
        // Builds apps in the map's iteration order. buildMetricParams walks the same unchanged map
        // later, so the numbering of the two lists matches.
        groupedMetrics.entrySet().forEach( g -> {
            List<String> metricNames = new ArrayList<>();
            List<JSONObject> value = g.getValue();
            value.forEach(v -> {
                metricNames.add(v.getString("metricName"));
            });
            gptParam.add(metricNames);
            apps.add(g.getKey());
        });
        // A warning entry records that no configured metric or synonym matched and that the model
        // fallback is about to run.
        LogCheckDto logCheckDto = new LogCheckDto();
        logCheckDto.buildParams("SearchMetricTargetMixExecutor", LogUtils.WARING, input.toJSONString(),
                "未匹配到相关指标，接下来将使用LLM兜底检索指标，可能原因是未配置指标或未配置指标同义词",
                "1.打开指标和同义词的配置页面。\n" +
                        "2.确认所问指标是否已配置，指标信息是否完整。\n" +
                        "3.检查指标的同义词是否已设置，确保其准确性。\n" +
                        "4.保存并重新发版操作，若不解决，联系平台技术支持人员。");
        logCheckDtos.add(logCheckDto);

        // The full grouped metric map is left in the context for later steps, next to the prompt
        // text placed in the Output.
        context.put("all_metric_list", groupedMetrics);
        // Passes on a NO_METRIC marker together with the prompt text (no_metric_gpt_param) and the
        // application codes in prompt order (no_metric_apps).
        return Output.through(MetricSearchResultEnum.NO_METRIC.getKey(),MetricSearchResultEnum.NO_METRIC.getValue())
                .keep("no_metric_gpt_param", buildMetricParams(groupedMetrics))
                .keep("no_metric_apps",apps)
                .keep("logCheckDtos",logCheckDtos)
                .keep("mix_standard_synonyms_before_filter", context.getOrDefault("mix_standard_synonyms_before_filter", new ArrayList<>()))
                .keep("mix_standard_synonyms_after_filter", context.getOrDefault("mix_standard_synonyms_after_filter", new ArrayList<>()));
    }

    /**
     * Resolves a scene code to a target id. It uses its own parameter object, so the lookup does
     * not write anything into the shared context.
     */
    private String queryTargetIdBySceneCode(JSONObject context,String sceneCode) {
        try {
            JSONObject params = new JSONObject();
            List<String> applicationCodes = (List<String>) context.getObject("applicationCodes", List.class);
            params.put("sceneCode",sceneCode);
            params.put("version",context.getString("version"));
            params.put("applicationCodes",applicationCodes);
            // The scene search receives the sceneCode, the version and the context's
            // applicationCodes. Each hit's _source document becomes one scene.
            List<JSONObject> scenes = Optional.ofNullable(Retrieve.SCENE.retrieve(params))
                    .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream()
                            .map(hit -> ((JSONObject) hit).getJSONObject("_source"))
                            .collect(Collectors.toList())).orElse(new ArrayList<>());
            if(CollectionUtils.isNotEmpty(scenes)){
                // Only the first scene's targetId is used. Null is returned when there are no
                // scenes or when the lookup throws.
                return scenes.get(0).getString("targetId");
            }
            log.info("根据场景编码获取schemas为空");
        }catch (Exception e){
            log.error("根据场景编码获取schemas失败:{} ",e);
        }
        return null;
    }


    //构建指标gpt参数
    public String buildMetricParams(Map<String, List<JSONObject>> groupedMetrics) {
        // 遍历分组后的 Map<String, List<JSONObject>>
        StringBuilder result = new StringBuilder();
        // Applications are labelled 应用1, 应用2 and so on in the map's iteration order; the real
        // application codes never appear in the text. For example, two entries give an "应用1:"
        // block followed by an "应用2:" block.
        int count = 1; // 用于给应用加序号
        for (Map.Entry<String, List<JSONObject>> entry : groupedMetrics.entrySet()) {
            String appName =  "应用" + count;
            List<JSONObject> metrics = entry.getValue();
            String s = appendMetricNames(appName, metrics);
            result.append(s);  // 将组装结果追加到 result
            count++;  // 增加序号
        }
        return result.toString();
    }

    // 处理一个应用的多个指标
    private String appendMetricNames(String appName, List<JSONObject> metrics) {
        // Produces a header line, then one line "  - name" or "  - name: description" per metric,
        // then a blank line. For example, metric 销量 with description 月销量 gives "  - 销量: 月销量".
        StringBuilder result = new StringBuilder();
        // 输出应用名称
        if(StringUtils.isNotEmpty(appName)){
            result.append(appName).append(":\n");
        }
        for (JSONObject metric : metrics) {
            String metricName = metric.getString("metricName");
            String description = metric.getString("description");
            // 输出每个指标的名称
            result.append("  - ").append(metricName);
            // 如果指标描述不为空，则拼接指标描述
            if (StringUtils.isNotEmpty(description) && !"null".equals(description)) {
                // A description is appended only when it is non-empty and not the literal text
                // null.
                result.append(": ").append(description);
            }
            result.append("\n");
        }
        // 换行分隔下一应用
        result.append("\n");
        // The trailing newline leaves a blank line between application blocks when
        // buildMetricParams joins them.
        return result.toString();  // 返回组装结果
    }


    /**
     * Resolves application codes to display names for the choose-an-application reply. Any failure
     * is logged and yields an empty list, so doProcess then continues without asking.
     */
    private List<JSONObject> queryApplicationName(JSONObject context, List<String> keysList) {
        List<JSONObject> multiAppInfos = new ArrayList<>();
        String userToken = context.getObject("question", Question.class).getToken();
        KnowledgemapsService knowledgemapsService = SpringContextUtil.getBean(KnowledgemapsService.class);
        try {
            // The lookup uses the user's token from the question, so the result depends on what
            // that user may see.
            List<JSONObject> applicationNames = knowledgemapsService.queryApplicationName(userToken, keysList);
            if (CollectionUtils.isNotEmpty(applicationNames)) {
                JSONObject application = new JSONObject();
                for (JSONObject jsonObject : applicationNames) {
                    // A code-to-name map is built first. If two results share a code, the later
                    // name replaces the earlier one.
                    application.put(jsonObject.getString("code"), jsonObject.getString("name"));
                }
                // The output follows keysList order. Codes without a non-blank name are dropped,
                // so the result can be shorter than keysList.
                for (String appCode : keysList) {
                    String applicationName = application.getString(appCode);
                    if (StringUtils.isNotBlank(applicationName)) {
                        JSONObject metricsAppInfo = new JSONObject();
                        metricsAppInfo.put("applicationCode", appCode);
                        metricsAppInfo.put("applicationName", applicationName);
                        multiAppInfos.add(metricsAppInfo);
                    }
                }
            }
        } catch (Exception e) {
            log.error("queryApplicationName error", e);
        }
        return multiAppInfos;
    }

    /**
     * Builds candidate standard words for the dataflow strategy: the target search hits plus the
     * configured synonyms.
     */
    private List<JSONObject> getTargetsAccurateStandardWords(JSONObject context, JSONObject cnAndTw, String originFinallyQuestion){
        String simplified_use_question = cnAndTw.getString("zh_CN");
        String traditional_use_question = cnAndTw.getString("zh_TW");

        List<JSONObject> questionSearchedTargets = new ArrayList<>();
        List<JSONObject> accurateStandardWords = new ArrayList<>();
        // Retrieve.TARGET takes only the context, so the two translated forms and the original
        // question are written there first, the latter under the key orginal_question.
        context.put("simplified_use_question",simplified_use_question);
        context.put("traditional_use_question",traditional_use_question);
        context.put("orginal_question", originFinallyQuestion);
        // A failed search is logged and recorded in the log list; the method then goes on with no
        // target hits and still adds the synonym words.
        try {
            questionSearchedTargets = Optional.ofNullable(Retrieve.TARGET.retrieve(context))
                    .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit)
                            .getJSONObject("_source")).collect(Collectors.toList())).orElse(Lists.newArrayList());
        }catch (Exception e){
            log.error("SearchMetricTargetMixExecutor query target ES fail",e);
            // doProcess has already stored the shared list in the context, so this lookup returns
            // that same list and the new entry is visible to it.
            List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos"))? new CopyOnWriteArrayList<>():(List<LogCheckDto>)context.get("logCheckDtos");
            LogCheckDto logCheckDto = new LogCheckDto();
            JSONObject input = new JSONObject();
            input.put("simplified_use_question",simplified_use_question);
            input.put("traditional_use_question",traditional_use_question);
            input.put("orginal_question", originFinallyQuestion);
            logCheckDto.buildParams("SearchMetricTargetMixExecutor","P.SCRUMBI.502.0204",input.toJSONString(),"查询ES失败，可能是因为调用的ES服务不可用，失败原因：【errorMsg】".replace("errorMsg",String.valueOf(e.getMessage())),"请等待30秒再重试，如果没有恢复，请联系系统管理员检查ES服务");
            logCheckDtos.add(logCheckDto);
            context.put("logCheckDtos",logCheckDtos);
        }
        log.info("targetsSearchedKey:{}",questionSearchedTargets);

        // Each target hit becomes a standard word of the synonym-word shape. Its datasourceName is
        // both the standard_name and the only match word, and its dataSources is target.
        if(CollectionUtils.isNotEmpty(questionSearchedTargets)){
            questionSearchedTargets.forEach(t->{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("applicationCodes", Arrays.asList(t.getString("applicationCode")));
                jsonObject.put("version", t.getString("version"));
                jsonObject.put("standard_name", t.getString("datasourceName"));
                jsonObject.put("match_words", Arrays.asList(t.getString("datasourceName")));
                jsonObject.put("entity_type", "target");
                jsonObject.put("dataSources", "target");
                accurateStandardWords.add(jsonObject);
            });
        }
        log.info("accurateStandardWords:{}",accurateStandardWords);
        // Synonym words come after the target hits in the returned list, tagged with the entity
        // type target.
        List<JSONObject> standardSynonymsWords = getStandardSynonymsWords(context, "target");
        if(CollectionUtils.isNotEmpty(standardSynonymsWords)){
            accurateStandardWords.addAll(standardSynonymsWords);
        }
        return accurateStandardWords;
    }

    /**
     * Builds candidate standard words for the metric strategy: the metric search hits plus the
     * synonyms, with the original question written to the context under origin_finally_question.
     */
    private List<JSONObject> getMetricsAccurateStandardWords(JSONObject context,JSONObject cnAndTw, String originFinallyQuestion){
        String simplified_use_question = cnAndTw.getString("zh_CN");
        String traditional_use_question = cnAndTw.getString("zh_TW");

        List<JSONObject> questionSearchedMetrics = new ArrayList<>();
        List<JSONObject> accurateStandardWords = new ArrayList<>();
        // These keys in the shared context are what Retrieve.METRIC receives in place of explicit
        // arguments.
        context.put("simplified_use_question",simplified_use_question);
        context.put("traditional_use_question",traditional_use_question);
        context.put("origin_finally_question", originFinallyQuestion);
        try {
            // A search failure adds an error entry to the shared log list and leaves the metric
            // hit list empty.
            questionSearchedMetrics = Optional.ofNullable(Retrieve.METRIC.retrieve(context))
                    .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit)
                            .getJSONObject("_source")).collect(Collectors.toList())).orElse(Lists.newArrayList());
        }catch (Exception e){
            List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos"))? new CopyOnWriteArrayList<>():(List<LogCheckDto>)context.get("logCheckDtos");
            log.error("SearchMetricTargetMixExecutor query metric ES fail",e);
            LogCheckDto logCheckDto = new LogCheckDto();
            JSONObject input = new JSONObject();
            input.put("simplified_use_question",simplified_use_question);
            input.put("traditional_use_question",traditional_use_question);
            input.put("origin_finally_question", originFinallyQuestion);
            logCheckDto.buildParams("SearchMetricTargetMixExecutor","P.SCRUMBI.502.0204",input.toJSONString(),"查询ES失败，可能是因为调用的ES服务不可用，失败原因：【errorMsg】".replace("errorMsg",String.valueOf(e.getMessage())),"请等待30秒再重试，如果没有恢复，请联系系统管理员检查ES服务");
            logCheckDtos.add(logCheckDto);
            context.put("logCheckDtos",logCheckDtos);
        }
        log.info("metricsSearchedKey:{}",questionSearchedMetrics);

        // Each metric hit is turned into a standard word whose standard_name and only match word
        // are its metricName, with dataSources set to metric.
        if(CollectionUtils.isNotEmpty(questionSearchedMetrics)){
            questionSearchedMetrics.forEach(t->{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("applicationCodes", Arrays.asList(t.getString("applicationCode")));
                jsonObject.put("version", t.getString("version"));
                jsonObject.put("standard_name", t.getString("metricName"));
                jsonObject.put("match_words", Arrays.asList(t.getString("metricName")));
                jsonObject.put("entity_type", "metric");
                jsonObject.put("dataSources", "metric");
                accurateStandardWords.add(jsonObject);
            });
        }
        // Synonyms are appended last, with entity type metric.
        List<JSONObject> standardSynonymsWords = getStandardSynonymsWords(context, "metric");
        if(CollectionUtils.isNotEmpty(standardSynonymsWords)){
            accurateStandardWords.addAll(standardSynonymsWords);
        }

        return accurateStandardWords;
    }

    /**
     * Builds candidate standard words for the mixed strategy. The order is metric hits, then
     * target hits, then synonyms, and each search failure is recorded separately.
     */
    private List<JSONObject> getMixAccurateStandardWords(JSONObject context, JSONObject cnAndTw, String originFinallyQuestion){
        String simplified_use_question = cnAndTw.getString("zh_CN");
        String traditional_use_question = cnAndTw.getString("zh_TW");

        List<JSONObject> questionSearchedMetrics = new ArrayList<>();
        List<JSONObject> accurateStandardWords = new ArrayList<>();
        context.put("simplified_use_question",simplified_use_question);
        context.put("traditional_use_question",traditional_use_question);
        context.put("origin_finally_question", originFinallyQuestion);
        try {
            // The metric search runs first. A failure there does not stop the target search below.
            questionSearchedMetrics = Optional.ofNullable(Retrieve.METRIC.retrieve(context))
                    .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit)
                            .getJSONObject("_source")).collect(Collectors.toList())).orElse(Lists.newArrayList());
        }catch (Exception e){
            List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos"))? new CopyOnWriteArrayList<>():(List<LogCheckDto>)context.get("logCheckDtos");
            log.error("SearchMetricTargetMixExecutor query metric ES fail",e);
            LogCheckDto logCheckDto = new LogCheckDto();
            JSONObject input = new JSONObject();
            input.put("simplified_use_question",simplified_use_question);
            input.put("traditional_use_question",traditional_use_question);
            input.put("origin_finally_question", originFinallyQuestion);
            logCheckDto.buildParams("SearchMetricTargetMixExecutor","P.SCRUMBI.502.0204",input.toJSONString(),"查询ES失败，可能是因为调用的ES服务不可用，失败原因：【errorMsg】".replace("errorMsg",String.valueOf(e.getMessage())),"请等待30秒再重试，如果没有恢复，请联系系统管理员检查ES服务");
            logCheckDtos.add(logCheckDto);
            context.put("logCheckDtos",logCheckDtos);
        }
        log.info("metricsSearchedKey:{}",questionSearchedMetrics);

        if(CollectionUtils.isNotEmpty(questionSearchedMetrics)){
            questionSearchedMetrics.forEach(t->{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("applicationCodes", Arrays.asList(t.getString("applicationCode")));
                jsonObject.put("version", t.getString("version"));
                jsonObject.put("standard_name", t.getString("metricName"));
                jsonObject.put("match_words", Arrays.asList(t.getString("metricName")));
                jsonObject.put("entity_type", "metric");
                jsonObject.put("dataSources", "metric");
                accurateStandardWords.add(jsonObject);
            });
        }

        // Target search for the mixed strategy, read from the same context as the metric search
        // above.
        List<JSONObject> questionSearchedTargets = new ArrayList<>();
        // The target search reads the original question under orginal_question, while the metric
        // search above used origin_finally_question, so both keys are set.
        context.put("orginal_question",originFinallyQuestion);
        try {
            // Retrieve.TARGET sees everything the metric search left in the context, including the
            // translated question forms.
            questionSearchedTargets = Optional.ofNullable(Retrieve.TARGET.retrieve(context))
                    .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream().map(hit -> ((JSONObject) hit)
                            .getJSONObject("_source")).collect(Collectors.toList())).orElse(Lists.newArrayList());
        }catch (Exception e){
            log.error("SearchMetricTargetMixExecutor query target ES fail",e);
            List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos"))? new CopyOnWriteArrayList<>():(List<LogCheckDto>)context.get("logCheckDtos");
            LogCheckDto logCheckDto = new LogCheckDto();
            JSONObject input = new JSONObject();
            input.put("simplified_use_question",simplified_use_question);
            input.put("traditional_use_question",traditional_use_question);
            input.put("orginal_question", originFinallyQuestion);
            logCheckDto.buildParams("SearchMetricTargetMixExecutor","P.SCRUMBI.502.0204",input.toJSONString(),"查询ES失败，可能是因为调用的ES服务不可用，失败原因：【errorMsg】".replace("errorMsg",String.valueOf(e.getMessage())),"请等待30秒再重试，如果没有恢复，请联系系统管理员检查ES服务");
            logCheckDtos.add(logCheckDto);
            context.put("logCheckDtos",logCheckDtos);
        }
        log.info("targetsSearchedKey:{}",questionSearchedTargets);

        if(CollectionUtils.isNotEmpty(questionSearchedTargets)){
            questionSearchedTargets.forEach(t->{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("applicationCodes", Arrays.asList(t.getString("applicationCode")));
                jsonObject.put("version", t.getString("version"));
                jsonObject.put("standard_name", t.getString("datasourceName"));
                jsonObject.put("match_words", Arrays.asList(t.getString("datasourceName")));
                jsonObject.put("entity_type", "target");
                jsonObject.put("dataSources", "target");
                accurateStandardWords.add(jsonObject);
            });
        }

        // Synonyms are added once, with the entity type mixMetricTarget, after both kinds of
        // search hits.
        List<JSONObject> standardSynonymsWords = getStandardSynonymsWords(context, "mixMetricTarget");
        if(CollectionUtils.isNotEmpty(standardSynonymsWords)){
            accurateStandardWords.addAll(standardSynonymsWords);
        }

        return accurateStandardWords;
    }

    /**
     * Turns the context's standardSynonymsWords into candidate words of the same shape as the
     * search hits. Every one gets dataSources synonyms and the given entity type. The result is
     * empty when the context holds none.
     */
    public static List<JSONObject> getStandardSynonymsWords(JSONObject context, String type) {
        List<JSONObject> accurateStandardWords = new ArrayList<>();
        List<JSONObject> standardSynonymsWords = (List<JSONObject>) context.getObject("standardSynonymsWords", List.class);
        if (CollectionUtils.isNotEmpty(standardSynonymsWords)) {
            for (JSONObject standardSynonymsWord : standardSynonymsWords) {
                JSONObject jsonObject = new JSONObject();
                // A synonym with no tenant_id is limited to the application in its assistant_id. A
                // tenant synonym instead takes the whole applicationCodes value from the context.
                if (StringUtils.isEmpty(standardSynonymsWord.getString("tenant_id"))) {
                    jsonObject.put("applicationCodes", Arrays.asList(standardSynonymsWord.getString("assistant_id")));
                } else {
                    jsonObject.put("applicationCodes", context.get("applicationCodes"));
                }
                jsonObject.put("version", context.getString("version"));
                jsonObject.put("entity_type", type);
                // The synonyms tag is what doProcess later uses to route the word to both the
                // metric and the target lists.
                jsonObject.put("dataSources", "synonyms");
                jsonObject.put("standard_name", standardSynonymsWord.getString("standard_name"));
                jsonObject.put("match_words", standardSynonymsWord.get("match_words"));
                accurateStandardWords.add(jsonObject);
            }
        }
        return accurateStandardWords;

    }

    /**
     * Returns the question in both Chinese scripts as a JSONObject with zh_CN and zh_TW keys,
     * which the other methods read.
     */
    private JSONObject translateMetric(String key) {
        TranslateService bean = SpringContextUtil.getBean(TranslateService.class);
        return bean.cnAndTw(key);
    }

    /**
     * 决定检索策略：dataflow 走数据集检索，metric 走指标检索，null 走指标与数据集混合检索
     */
    private String specialStrategy (JSONObject context) {
        // The checks are ordered: any dataflow condition wins over the metric conditions, and null
        // (mixed search) is returned only when neither applies.
        Question question = context.getObject("question", Question.class);
        String debugMode = question.getDebugMode();
        String sceneCode = question.getSceneCode();
        String targetId = question.getTargetId();
        List<String> metricIds = question.getMetricIdList();

        //指定参数走dataflow检索方式
        if (StringUtils.isNotEmpty(debugMode) &&
                (debugMode.equals(DebugMode.PARAM.getCode()) || debugMode.equals(DebugMode.PR_PARAM.getCode())
                    || debugMode.equals(DebugMode.DEBUG.getCode()) || debugMode.equals(DebugMode.TEST.getCode()))
                || StringUtils.isNotEmpty(sceneCode) || StringUtils.isNotEmpty(targetId) || "dataflow".equals(question.getMethod())) {
            // dataflow is chosen for the PARAM, PR_PARAM, DEBUG and TEST debug modes, a non-empty
            // sceneCode or targetId, or method dataflow. For example, a sceneCode whose lookup
            // found no target reaches this point and selects dataflow.
            return "dataflow";
        //不指定参数，但是指标散装检索
        }else if (CollectionUtils.isNotEmpty(metricIds) ||
                (StringUtils.isNotEmpty(debugMode) && (debugMode.equals(DebugMode.DEBUG_METRIC.getCode()))) || "metric".equals(question.getMethod())) {
            // metric is chosen for a non-empty metric id list, the DEBUG_METRIC debug mode, or
            // method metric.
            return "metric";
        //不指定参数，指标混合检索
        } else {
            // Null means both metric and target candidates are gathered.
            return null;
        }
    }

    /**
     * Groups synonym words by their position array. Arrays with the same integers in the same
     * order form one key, because List equality compares element by element.
     */
    private Map<List<Integer>, List<JSONObject>> synonymsGroupByPosition(List<JSONObject> jsonObjects) {
        Map<List<Integer>, List<JSONObject>> groupedMap = new HashMap<>();

        try {
            for (JSONObject jsonObject : jsonObjects) {
                // 提取 position 字段并转换为 List<Integer>
                JSONArray positionArray = jsonObject.getJSONArray("position");
                // The position is copied into a List<Integer> so it can serve as a HashMap key.
                List<Integer> position = new ArrayList<>();
                for (int i = 0; i < positionArray.size(); i++) {
                    position.add(positionArray.getIntValue(i));
                }

                // 将对象按 position 进行分组
                groupedMap.computeIfAbsent(position, k -> new ArrayList<>()).add(jsonObject);
            }
        } catch (Exception e) {
            // Any failure, such as a word without a position array, is logged and only the groups
            // built before it are returned, so later words are missing from the validation.
            log.error("groupByPosition error", e);
        }
        return groupedMap;
    }
}
