/*
 * Finds the metrics a user's question refers to and picks the pipeline branch that follows.
 * doProcess either hands off to SearchMetricRollBackExecutor when a config switch is on, or calls
 * matchestMetricsSearch. That method writes search conditions and candidate standard words into
 * the shared context, then queries Retrieve.METRIC and Retrieve.METRIC_V2. doProcess then ends the
 * flow with one of several results: a system error, no metric, a no-metric branch that hands the
 * full metric list to an LLM fallback, no permission, several applications, or a final_metric
 * result. Diagnostic LogCheckDto entries collect in one list and go out with every result except
 * the system-error one.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.enums.MetricSearchResultEnum;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.reasoning.sse.SseSendService;
import com.drarenor.chatbi.service.TranslateService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;

/**
 * Has no instance fields, so all per-request state lives in the context JSONObject passed to
 * doProcess, which matchestMetricsSearch also mutates.
 */
@Slf4j
public class SearchMetricExecutor implements Executor {

    public static final String SPLITE = "&&&&";
    
    @Override
    public Output doProcess(JSONObject context) {
        // 环境变量中获取开关
        Environment environment = SpringContextUtil.getBean(Environment.class);
        // getProperty returns null when the key is absent, and the check below treats null the
        // same as false.
        Boolean synonymOldSwitch = environment.getProperty("synonym.old.switch", Boolean.class);
        log.info("搜索指标是否走老es开关:{}", synonymOldSwitch);
        if (!Objects.isNull(synonymOldSwitch) && synonymOldSwitch) {
            // The delegate's Output is returned as is, so none of the steps below run or write to
            // context.
            SearchMetricRollBackExecutor searchMetricRollBackExecutor = SpringContextUtil.getBean(SearchMetricRollBackExecutor.class);
            return searchMetricRollBackExecutor.doProcess(context);
        }


        // These are declared before the try so the catch branch can still return them; if the
        // search throws, metrics stays null and the three lists stay empty.
        List<JSONObject> metrics = null;
        List<JSONObject> metric_standard_synonyms_before_filter = new ArrayList<>();
        List<JSONObject> metric_standard_synonyms_after_filter = new ArrayList<>();
        List<JSONObject> distinctMetricStandardWords4Gpt = new ArrayList<>();
        // Reuses the list an earlier step left in context so its entries are kept; otherwise a new
        // list is created, which only reaches later steps through the Output keys below.
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
        try {
        
            // 检索指标
            metrics  = this.matchestMetricsSearch(context);
            // matchestMetricsSearch writes these keys only on its synonym path; the metricIds
            // shortcut leaves them unset, so the empty defaults apply.
            metric_standard_synonyms_before_filter = (List)context.getOrDefault("metric_standard_synonyms_before_filter", new ArrayList<>());
            metric_standard_synonyms_after_filter = (List)context.getOrDefault("metric_standard_synonyms_after_filter", new ArrayList<>());
            distinctMetricStandardWords4Gpt = (List)context.getOrDefault("distinctMetricStandardWords4Gpt", new ArrayList<>());

        } catch (Exception e) {
            // Any exception from the search ends the pipeline with the system-error reply, and the
            // diagnostic list is not passed on in this branch.
            log.error("指标搜索失败：{}", e);
            return Output.finish("success", false)
                .keep("reply", "message.scrumbi.rh.or.es.sys.error")
                .keep("metric_standard_synonyms_before_filter", metric_standard_synonyms_before_filter)
                .keep("metric_standard_synonyms_after_filter", metric_standard_synonyms_after_filter)
                .keep("distinctMetricStandardWords4Gpt", distinctMetricStandardWords4Gpt);
        }

        // Only the pre-filter candidates are serialized as the input field of every LogCheckDto
        // built below.
        JSONObject input = new JSONObject();
        input.put("metric_standard_synonyms_before_filter", metric_standard_synonyms_before_filter);


        JSONObject result = new JSONObject();
        result.put("metric_standard_synonyms_after_filter", metric_standard_synonyms_after_filter);
        result.put("metrics", metrics);

        // 没有找到指标
        if (CollectionUtils.isEmpty(metrics)) {

            log.info("搜指标没搜到");
            // Drops the flag matchestMetricsSearch set for its first phase, so this second METRIC
            // retrieval runs with the same context minus that flag.
            context.remove("not_query_all");
            // Reads the Elasticsearch response shape hits.hits[]._source; a null response becomes
            // an empty list.
            metrics = Optional.ofNullable(Retrieve.METRIC.retrieve(context))
                .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream()
                    .map(hit -> ((JSONObject) hit).getJSONObject("_source")).collect(Collectors.toList()))
                .orElse(Lists.newArrayList());

            // Nothing is returned even without the flag, so the flow ends with the no-metric reply
            // and a diagnostic that points at tenant version or application permissions.
            if (CollectionUtils.isEmpty(metrics) ) {
                LogCheckDto logCheckDto = new LogCheckDto();
                logCheckDto.buildParams("SearchMetric", "U.SCRUMBI.901.0110", input.toJSONString(),
                        "用户已订购应用下无任何指标，可能是租户【" + context.getString("tenantId") + "】" + "和应用版本不相同或未配置应用权限",
                        "1.确认用户权限在权限管理界面是否正确。\n" + "2.问题是在测试区，租户版本1.0需发版指标所在的应用，2.0需切版指标所在的应用。\n" +
                                "3.进入系统的发版或切版操作界面，执行操作。\n" +
                                "4.备份数据后发版或切版，完成后检查系统是否正常，否则联系平台技术支持人员。");
                logCheckDtos.add(logCheckDto);
                return Output.finish("success", false)
                    .keep("metric_standard_synonyms_before_filter", metric_standard_synonyms_before_filter)
                    .keep("metric_standard_synonyms_after_filter", metric_standard_synonyms_after_filter)
                    .keep("distinctMetricStandardWords4Gpt", distinctMetricStandardWords4Gpt)
                    .keep("reply", "message.scrumbi.no.metric.error").keep("logCheckDtos", logCheckDtos);
            }

            Map<String,List<JSONObject>> groupedMetrics =
                    metrics.stream().collect(Collectors.groupingBy(metric -> metric.getString("applicationCode")));

            List<List<String>> gptParam = new ArrayList<>();
            List<String> apps = new ArrayList<>();
            // apps is filled in the same order buildMetricParams walks the same unchanged map, so
            // "应用1" in the prompt text matches apps.get(0).
            groupedMetrics.entrySet().forEach(g->{
                List<String> metricNames = new ArrayList<>();
                List<JSONObject> value = g.getValue();
                value.forEach(v->{
                    metricNames.add(v.getString("metricName"));
                });
                gptParam.add(metricNames);
                apps.add(g.getKey());
            });
            LogCheckDto logCheckDto = new LogCheckDto();
            logCheckDto.buildParams("SearchMetric", LogUtils.WARING, input.toJSONString(), "未匹配到相关指标，接下来将使用LLM兜底检索指标，可能原因是未配置指标或未配置指标同义词",
                    "1.打开指标和同义词的配置页面。\n" +
                    "2.确认所问指标是否已配置，指标信息是否完整。\n" +
                    "3.检查指标的同义词是否已设置，确保其准确性。\n" +
                            "4.保存并重新发版操作，若不解决，联系平台技术支持人员。");
            logCheckDtos.add(logCheckDto);
            // Keeps the full per-application metric list in context for the LLM fallback step that
            // follows this branch.
            context.put("all_metric_list",groupedMetrics);
            // Output.through keeps the pipeline going with the NO_METRIC marker, unlike the finish
            // results that end it.
            return Output.through(MetricSearchResultEnum.NO_METRIC.getKey(), MetricSearchResultEnum.NO_METRIC.getValue())
                    .keep("no_metric_gpt_param",this.buildMetricParams(groupedMetrics)).keep("no_metric_apps",apps)
                .keep("metric_standard_synonyms_before_filter", metric_standard_synonyms_before_filter)
                .keep("metric_standard_synonyms_after_filter", metric_standard_synonyms_after_filter)
                .keep("distinctMetricStandardWords4Gpt", distinctMetricStandardWords4Gpt)
                .keep("logCheckDtos", logCheckDtos);
        }  

        // 指标权限判断
        if (CollectionUtils.isNotEmpty(metrics)
                && ConvertorJsonCommonMethod.queryMetricSwitch(context)) {
            metrics = ConvertorJsonCommonMethod.filterMetricPermission(context, metrics);
            if (CollectionUtils.isEmpty(metrics)) {
                LogCheckDto logCheckDto = new LogCheckDto();
                // The message lists the metrics stored under noPermissionMetrics, or an empty set
                // when that key is absent.
                logCheckDto.buildParams("SearchMetric", "U.SCRUMBI.901.0109", input.toJSONString(), "识别到用户无此指标" + context.getOrDefault("noPermissionMetrics", new HashSet<>()).toString() + "权限",
                        "1.登录鼎捷云的权限管理部分，选择相应用户和应用。\n" + "2.查找相关指标，查看其权限设置。\n" +
                                "3.确保用户或用户组有相应的指标访问权限。\n" +
                                "4.若权限缺失，添加权限，重新测试指标访问，若问题存在，联系平台技术支持人员。");
                logCheckDtos.add(logCheckDto);
                return Output.finish("success", false)
                        .keep("reply", "message.scrumbi.no.metric.permission")
                        .keep("metric_standard_synonyms_before_filter", metric_standard_synonyms_before_filter)
                        .keep("metric_standard_synonyms_after_filter", metric_standard_synonyms_after_filter)
                        .keep("distinctMetricStandardWords4Gpt", distinctMetricStandardWords4Gpt)
                        .keep("no_metric_permission_flag", 1)
                        .keep("logCheckDtos", logCheckDtos);
            }
        }


        // Grouping is redone after permission filtering because filtering can remove every metric
        // of an application.
        Map<String, List<JSONObject>> groupedMetrics = CollectionUtils.isEmpty(metrics) ? Maps.newHashMap() : metrics.stream()
                .collect(Collectors.groupingBy(metric -> metric.getString("applicationCode")));

        // 指标多应用分组 list[Map: [applicationCode: 应用编码， applicationName: 应用名称 ]]
        if (groupedMetrics.size() > 1) {

            List<JSONObject> metricsAppInfos = new ArrayList<>();
            groupedMetrics.entrySet().forEach(g->{
                // Each group is non-empty, so the first metric safely supplies the application's
                // code and name.
                JSONObject groupedMetric = g.getValue().get(0);
                JSONObject metricsAppInfo = new JSONObject();
                metricsAppInfo.put("applicationCode",groupedMetric.getString("applicationCode"));
                metricsAppInfo.put("applicationName",groupedMetric.getString("applicationName"));
                metricsAppInfos.add(metricsAppInfo);
            });

            log.info("搜指标真走到多应用了：{}", JSONObject.toJSONString(metrics));

            LogCheckDto logCheckDto = new LogCheckDto();
            logCheckDto.buildParams("SearchMetric", LogUtils.SUCCESS, input.toJSONString(), JSONObject.toJSONString(metrics),"");
            logCheckDtos.add(logCheckDto);

            return Output.finish("reply", "message.scrumbi.more.app")
                .keep(MetricSearchResultEnum.MORE_APP_MORE_METRIC.getKey(), MetricSearchResultEnum.MORE_APP_MORE_METRIC.getValue())
                .keep("more_app_list", metricsAppInfos)
                .keep("metric_size", Objects.nonNull(metrics) ? metrics.size() : 0)
                .keep("metric_standard_synonyms_before_filter", metric_standard_synonyms_before_filter)
                .keep("metric_standard_synonyms_after_filter", metric_standard_synonyms_after_filter)
                .keep("distinctMetricStandardWords4Gpt", distinctMetricStandardWords4Gpt)
                .keep("logCheckDtos", logCheckDtos);
        }

        LogCheckDto logCheckDto = new LogCheckDto();
        logCheckDto.buildParams("SearchMetric", LogUtils.SUCCESS, input.toJSONString(), JSONObject.toJSONString(metrics),"");
        logCheckDtos.add(logCheckDto);
        // The question object is assumed present; the search step above read it without a null
        // check.
        Question question = context.getObject("question", Question.class);
        //发送新文本信息
        // 拼接指标名称
        String metricNames = "";
        if(CollectionUtils.isNotEmpty(metrics)){
            // Produces the List.toString form, for example "[销售额, 毛利]" for two metrics.
            metricNames = metrics.stream().map(m -> m.getString("metricName")).collect(Collectors.toList()).toString();
        }
        SseSendService sseSendService = SpringContextUtil.getBean(SseSendService.class);
        // Sends asynchronously, using the question's own streaming flag.
        sseSendService.asyncSendAQDetailAndSCTitle(question, metricNames, question.isIfStream(), context);

        // return finalMetric
        return Output.through("final_metric", metrics)
            .keep(MetricSearchResultEnum.ONE_METRIC.getKey(), MetricSearchResultEnum.ONE_METRIC.getValue())
            .keep("metric_size", Objects.nonNull(metrics) ? metrics.size() : 0)
            .keep("billingGoodsId", Objects.nonNull(metrics) ? metrics.get(0).getString("billingGoodsId") : "")
                .keep("metric_standard_synonyms_before_filter", metric_standard_synonyms_before_filter)
                .keep("metric_standard_synonyms_after_filter", metric_standard_synonyms_after_filter)
                    .keep("distinctMetricStandardWords4Gpt", distinctMetricStandardWords4Gpt)
                    .keep("logCheckDtos", logCheckDtos);

    }

    /**
     * 同一应用下同名的指标，优先保留 prod 不为 common 的指标，否则取第一个
     * @param metrics
     * @return
     */
    private List<JSONObject> productPriority(List<JSONObject> metrics) {
        // Output order follows HashMap iteration over apps and names, not the input order.
        Map<String, List<JSONObject>> tempGroupedMetrics = metrics.stream()
                .collect(Collectors.groupingBy(metric -> metric.getString("applicationCode")));

        List<JSONObject> res = new ArrayList<>();
        tempGroupedMetrics.values().forEach(tempGroupedMetric -> {
            Map<String, List<JSONObject>> groupedByMetricName = tempGroupedMetric.stream()
                    .collect(Collectors.groupingBy(metric -> metric.getString("metricName")));

            List<JSONObject> result = groupedByMetricName.values().stream()
                    .map(group -> {
                        // For example, if app X has two entries named "revenue" with prod "common"
                        // and "erp", the "erp" one is kept; findAny may return any non-common
                        // entry when there are several.
                        JSONObject nonCommon =  group.stream().filter(metric -> !"common".equals(metric.getString("prod")))
                                .findAny().orElse(null);
                        return nonCommon != null ? nonCommon : group.get(0);
                    })
                    .collect(Collectors.toList());

            res.addAll(result);
        });

        return res;
    }

    /**
     * Returns the exact-ID lookup result when metric IDs are given; otherwise it returns the
     * METRIC_V2 hits for the filtered standard words, or null when no standard word survives
     * filtering, which doProcess treats as empty.
     */
    private List<JSONObject> matchestMetricsSearch(JSONObject context) {

        String applicationCode = context.getObject("question", Question.class).getAppCode();
        List<String> metricIds = context.getObject("question", Question.class).getMetricIdList();
        List<JSONObject> metrics = null;
        //首先判断是否传了单应用
        if (StringUtils.isNotEmpty(applicationCode)) {
            // A single app code on the question narrows the search to that application only.
            context.put("appCodesCondition", Arrays.asList(applicationCode));
        } else {
            // 未指定应用时使用上下文中的应用列表
            List<String> applicationCodes = Objects.isNull((List<String>) context.getObject("applicationCodes", List.class)) ? new ArrayList<>() : (List<String>) context.getObject("applicationCodes", List.class);
            context.put("appCodesCondition", applicationCodes);
        }
        // Explicit metric IDs skip the synonym matching entirely, so no synonym keys are written
        // to context.
        if (CollectionUtils.isNotEmpty(metricIds)) {
            context.put("metricIds", metricIds);
            metrics = Optional.ofNullable(Retrieve.METRIC.retrieve(context))
                .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream()
                    .map(hit -> ((JSONObject) hit).getJSONObject("_source")).collect(Collectors.toList()))
                .orElse(Lists.newArrayList());
            return metrics;
        }

        //第一阶段 使用原词进行检索
        context.put("not_query_all", "1");
        // The "explain:" prefix is stripped only from the text sent for translation; the fallback
        // for originFinallyQuestion uses the unstripped message.
        String questionMsg = context.getObject("question", Question.class).getMessage().replace("explain:", "");
        String originFinallyQuestion = context.getObject("question", Question.class).getOriginFinallyQuestion();

        if(StringUtils.isEmpty(originFinallyQuestion)){
            originFinallyQuestion = context.getObject("question", Question.class).getMessage();
        }

        // The result is expected to carry the simplified and traditional forms under the keys
        // zh_CN and zh_TW.
        JSONObject cnAndTw = translate(questionMsg);

        String simplified_use_question = cnAndTw.getString("zh_CN");
        String traditional_use_question = cnAndTw.getString("zh_TW");

        List<JSONObject> metricsSearchedKey = null;

        List<JSONObject> accurateStandardWords = new ArrayList<>();
        context.put("simplified_use_question", simplified_use_question);
        context.put("traditional_use_question", traditional_use_question);
        context.put("origin_finally_question", originFinallyQuestion);
        // The first-phase retrieval reads the three question variants just written to context.
        metricsSearchedKey = Optional.ofNullable(Retrieve.METRIC.retrieve(context))
            .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream()
                .map(hit -> ((JSONObject) hit).getJSONObject("_source")).collect(Collectors.toList()))
            .orElse(Lists.newArrayList());

        log.info("metricsSearchedKey:{}", metricsSearchedKey);
        if (CollectionUtils.isNotEmpty(metricsSearchedKey)) {
            // Each direct hit becomes a standard word whose only match word is its own metric
            // name, so exact names can pass the same longest-match filter as synonyms.
            metricsSearchedKey.forEach(t -> {
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("applicationCodes", Arrays.asList(t.getString("applicationCode")));
                jsonObject1.put("version", t.getString("version"));
                jsonObject1.put("standard_name", t.getString("metricName"));
                jsonObject1.put("match_words", Arrays.asList(t.getString("metricName")));
                jsonObject1.put("entity_type", t.getString("entity_type"));
                accurateStandardWords.add(jsonObject1);
            });
        }

        log.info("accurateStandardWords:{}", accurateStandardWords);

        //直接引入同义词返回的结果，后续进行匹配
        List<JSONObject> standardSynonymsWords = (List<JSONObject>) context.getObject("standardSynonymsWords", List.class);
        if (CollectionUtils.isNotEmpty(standardSynonymsWords)) {
            for(JSONObject standardSynonymsWord : standardSynonymsWords) {
                JSONObject jsonObject = new JSONObject();
                // A synonym with no tenant_id is bound to one application taken from assistant_id;
                // a tenant-level synonym gets all of the context's applicationCodes.
                if(StringUtils.isEmpty(standardSynonymsWord.getString("tenant_id"))) {
                    // 默认 assistantId 为应用Code
                    jsonObject.put("applicationCodes", Arrays.asList(standardSynonymsWord.getString("assistant_id")));
                } else {
                    jsonObject.put("applicationCodes", context.get("applicationCodes"));
                }
                // Synonym entries take the context's version, while direct hits above keep their
                // own.
                jsonObject.put("version", context.getString("version"));
                jsonObject.put("entity_type", standardSynonymsWord.getString("entity_type"));
                jsonObject.put("standard_name", standardSynonymsWord.getString("standard_name"));
                jsonObject.put("match_words", standardSynonymsWord.get("match_words"));
                accurateStandardWords.add(jsonObject);
            }

        }
        context.put("metric_standard_synonyms_before_filter", accurateStandardWords);

        // Tries the original final question first, then the simplified and traditional forms; the
        // first non-empty result wins.
        List<JSONObject> standardWords = DataProcessAfterSearchExecutor.filterLongestStandardWordsV2(accurateStandardWords, originFinallyQuestion);
        if(CollectionUtils.isEmpty(standardWords)){
            standardWords = DataProcessAfterSearchExecutor.filterLongestStandardWordsV2(accurateStandardWords, simplified_use_question);
        }
        if(CollectionUtils.isEmpty(standardWords)){
            standardWords = DataProcessAfterSearchExecutor.filterLongestStandardWordsV2(accurateStandardWords, traditional_use_question);
        }

        if(CollectionUtils.isEmpty(standardWords) && CollectionUtils.isNotEmpty(accurateStandardWords)){
            log.info("最长词滑动没找到任何词");
        }

        if (CollectionUtils.isNotEmpty(standardWords)){
            context.put("metric_standard_synonyms_after_filter", standardWords);
            //对结果进行去重
            Set<String> seen = new HashSet<>();
            // Duplicates are removed by the concatenation of standard_name and compare_field,
            // keeping the first occurrence; a missing compare_field concatenates as "null", so
            // "销售额" gives the key "销售额null".
            List<JSONObject> distinctMetricStandardWords =  standardWords.stream()
                    .filter(json -> {
                        String standardName = json.getString("standard_name");
                        String compareField = json.getString("compare_field");
                        return seen.add(standardName + compareField);
                    })
                    .collect(Collectors.toList());

            context.put("distinctMetricStandardWords",distinctMetricStandardWords);
            // The METRIC_V2 retrieval uses the distinctMetricStandardWords list stored in context
            // just above.
            metrics  = Optional.ofNullable(Retrieve.METRIC_V2.retrieve(context))
                .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream()
                    .map(hit -> ((JSONObject) hit).getJSONObject("_source")).collect(Collectors.toList()))
                .orElse(Lists.newArrayList());

            List<JSONObject> distinctMetricStandardWords4Gpt = new ArrayList<>();
            // Keeps a standard word for every returned metric with the same name inside one of the
            // word's applications; a word matching several metrics is added repeatedly, and
            // distinct() below removes the repeats by JSONObject equality.
            if(CollectionUtils.isNotEmpty(metrics) && CollectionUtils.isNotEmpty(distinctMetricStandardWords)){
                for(JSONObject metric : metrics){
                    for(JSONObject distinctMetricStandardWord : distinctMetricStandardWords){
                        if(metric.getString("metricName").equals(distinctMetricStandardWord.getString("standard_name")) && ((List<String>)distinctMetricStandardWord.get("applicationCodes")).contains(metric.getString("applicationCode"))){
                            distinctMetricStandardWords4Gpt.add(distinctMetricStandardWord);
                        }
                    }
                }
            }
            context.put("distinctMetricStandardWords4Gpt",distinctMetricStandardWords4Gpt.stream().distinct().collect(Collectors.toList()));
        }


        // This is still null here when no standard words survived the filters.
        return metrics;
    }

    /**
     * Looks up the Spring bean on each call instead of holding it in a field.
     */
    private JSONObject  translate(String key){
        TranslateService bean = SpringContextUtil.getBean(TranslateService.class);
        return bean.cnAndTw(key);
    }

    /**
     * Builds one text block per application, numbered from 1 in map iteration order; for example,
     * one app with metric "销售额" described as "月度" gives "应用1:\n  - 销售额: 月度\n\n".
     */
    public String buildMetricParams( Map<String,List<JSONObject>> groupedMetrics) {
        StringBuilder result = new StringBuilder();
        int count = 1;

        for (Map.Entry<String, List<JSONObject>> entry : groupedMetrics.entrySet()) {
            String appName = "应用" + count;
            List<JSONObject> metrics = entry.getValue();
            String s = appendMetricNames(appName,metrics);
            result.append(s);
            count++;
        }
        return result.toString();
    }

    /**
     * Builds one object per metric with its name under "metric" and its description only when one
     * is present.
     */
    private List<JSONObject> buildMetricParams4OneApp(List<JSONObject> metrics) {

        List<JSONObject> params = new ArrayList<>();

        for (JSONObject metric : metrics) {
            String description = metric.getString("description");
            JSONObject param = new JSONObject();
            param.put("metric",metric.getString("metricName"));
            if (StringUtils.isNotEmpty(description)) {
                param.put("description",description);
            }
            params.add(param);
        }

        return params;
    }

    /**
     * An empty appName leaves out the header line, and a description equal to the text "null" is
     * treated as missing.
     */
    private String appendMetricNames(String appName, List<JSONObject> metrics) {
        StringBuilder result = new StringBuilder();
        // 只有非空的时候拼入应用名称
        if (StringUtils.isNotEmpty(appName)) {
            result.append(appName).append(":\n");
        }

        for (JSONObject metric : metrics) {
            String metricName = metric.getString("metricName");
            String description = metric.getString("description");

            result.append("  - ").append(metricName);

            if (StringUtils.isNotEmpty(description) && !"null".equals(description)) {
                result.append(": ").append(description);
            }

            result.append("\n");
        }

        // The trailing blank line separates one application's block from the next when
        // buildMetricParams joins them.
        result.append("\n");
        return result.toString();
    }


}
