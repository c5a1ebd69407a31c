/*
 * Decides which permitted datasets a question should use, or why none can be chosen. doProcess
 * starts from the dataSets_with_permission list in the context. When the question names dataset
 * ids, it passes the whole permitted list on. Otherwise it asks the DML search service or
 * MatchDatasetPipeline for matching applications and returns one of three things: a no-dataset
 * reply with similar-dataset suggestions, a multi-application reply, or the permitted datasets
 * whose ids the single match lists. Every path except the multi-application one appends an entry
 * to the shared logCheckDtos list.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.DmlServiceInvoker;
import com.drarenor.chatbi.common.enums.MetricSearchResultEnum;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.common.util.StringUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.MatchDatasetPipeline;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.service.ApolloService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSetFinderExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(DataSetFinderExecutor.class);


    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_dataSet");
    }

    @Override
    public Output doProcess(JSONObject context) {
        // Reuses the context's list so earlier entries are kept, and creates a new thread-safe
        // list only when none exists.
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos"); //检查结果

        Question question = context.getObject("question", Question.class);
        String routerKey = question.getRouterKey();
        String token = question.getToken();
        String locale = question.getLocale();

        // A missing key means an empty list, and every filter below then yields no datasets.
        List<JSONObject> dataSets_with_permission = (List<JSONObject>) context.getOrDefault("dataSets_with_permission", new ArrayList<>());
        StringBuilder result = new StringBuilder();
        JSONObject input = new JSONObject();
        input.put("dataSets_with_permission", dataSets_with_permission);
        // An explicit id list on the question skips searching. Only its emptiness is tested, and
        // every permitted dataset is returned, each given metricName copied from datasetName in
        // place.
        if (CollectionUtils.isNotEmpty(question.getDatasetIdList())) {
            for (JSONObject temp : dataSets_with_permission) {
                temp.put("metricName", temp.getString("datasetName"));
            }
            //3.返回结果
            LogCheckDto logCheckDto = new LogCheckDto();
            JSONObject successResult = new JSONObject();
            successResult.put("dataSetIds", dataSets_with_permission.stream().map(temp -> temp.getString("datasetId")).collect(Collectors.toList()));
            logCheckDto.buildParams("DataSetFinder", LogUtils.SUCCESS, input.toJSONString(), successResult.toJSONString(), "");
            logCheckDtos.add(logCheckDto);
            return Output.through("final_dataSet", dataSets_with_permission).keep("logCheckDtos", logCheckDtos);
        }
        JSONArray appDataSets = new JSONArray();
        ApolloService apolloService = SpringContextUtil.getBean(ApolloService.class);
        // The config switch chooses the search. Exactly the string "true" uses the DML service;
        // any other value, including null, uses MatchDatasetPipeline.
        String value = apolloService.getMatchtableSwitch();
        if ("true".equals(value)) {
            try {
                JSONObject param = new JSONObject();
                List<String> applicationCodes = Objects.isNull(context.getObject("applicationCodes", List.class)) ? new ArrayList<>() : context.getObject("applicationCodes", List.class);
                param.put("question", context.getObject("question", Question.class).getMessage());
                param.put("applicationCode", applicationCodes);
                param.put("version", context.getString("version"));
                // Permitted ids are sent only when dataSets_all_permission is present and false;
                // when the key is absent or true, an empty id list is sent.
                if (context.containsKey("dataSets_all_permission") && !context.getBoolean("dataSets_all_permission")) {
                    param.put("datasetIds", dataSets_with_permission.stream().map(temp -> temp.getString("datasetId")).collect(Collectors.toList()));
                } else {
                    param.put("datasetIds", new ArrayList<>());
                }
                DmlServiceInvoker bean = SpringContextUtil.getBean(DmlServiceInvoker.class);
                appDataSets = bean.datasetSearchResult(param, token, locale, routerKey);
            } catch (Exception e) {
                appDataSets = new JSONArray();
                log.error("AI中台找表失败:{}", e);
                //加入到日志中
                result.append("AI中台找表失败，可能是DML服务不可用，失败原因:").append("【").append(e.getMessage()).append("】");
            }
        } else {
            appDataSets = MatchDatasetPipeline.process(context);
        }
        //未找到数据集时，检索相似数据集作为推荐句子的参数
        if (CollectionUtils.isEmpty(appDataSets)) {
            // When no match is found, the question text is stored as origin_finally_question
            // before retrieve(context) runs on the same context. The raw message is used when the
            // original final question is empty.
            String originFinallyQuestion = context.getObject("question", Question.class).getOriginFinallyQuestion();
            if (StringUtils.isEmpty(originFinallyQuestion)) {
                originFinallyQuestion = context.getObject("question", Question.class).getMessage();
            }
            context.put("origin_finally_question", originFinallyQuestion);
            String productVersion = context.getObject("question", Question.class).getProductVersion();
            Retrieve retrieve;
            // The standard edition uses the V1 similar-dataset retriever; every other product
            // version, including null, uses V2.
            if (ProductVersionEnum.STANDARD_EDITION.getCode().equals(productVersion)) {
                retrieve = Retrieve.DATASET_ALIKE_V1;
            } else {
                retrieve = Retrieve.DATASET_ALIKE_V2;
            }
            // Takes the _source of each search hit; a null response gives an empty list.
            List<JSONObject> dataSets = Optional.ofNullable(retrieve.retrieve(context))
                    .map(temps -> {
                        return temps.getJSONObject("hits").getJSONArray("hits").stream().
                                map(hit -> ((JSONObject) hit).getJSONObject("_source")).collect(Collectors.toList());
                    }).orElse(Lists.newArrayList());
            //3.返回结果
            LogCheckDto logCheckDto = new LogCheckDto();
            // Logged with a fixed error code and a retry hint. The result text is empty unless the
            // DML call failed.
            logCheckDto.buildParams("DataSetFinder", "P.SCRUMBI.901.0131", input.toJSONString(), result.toString(), "请等待3分钟再重试，如果没有恢复，请联系系统管理员检查DML服务");
            logCheckDtos.add(logCheckDto);
            // success is false and need_sentences_4_without_dataset is true, with the similar
            // datasets formatted for the question's locale. reply holds a message key, not display
            // text.
            return Output.through().keep("success", false)
                    .keep("need_sentences_4_without_dataset", true)
                    .keep("sentences_param_4_without_dataset", StringUtil.buildSentencesParamNoneMetric(dataSets, locale))
                    .keep("reply", "message.scrumbi.no.metric.4.sentence")
                    .keep("logCheckDtos", logCheckDtos);
        }
        //判断应用是否有多个
        if (appDataSets.size() > 1) {
            // Each search result entry stands for one application. With more than one, the flow
            // returns each entry's code and name through Output.finish and adds no log entry.
            List<JSONObject> applications = new ArrayList<>();
            for (Object dataSet : appDataSets) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("applicationCode", ((JSONObject) dataSet).getString("applicationCode"));
                jsonObject.put("applicationName", ((JSONObject) dataSet).getString("applicationName"));
                applications.add(jsonObject);
            }
            return Output.finish("reply", "message.scrumbi.more.app").keep(MetricSearchResultEnum.MORE_APP_MORE_METRIC.getKey(), MetricSearchResultEnum.MORE_APP_MORE_METRIC.getValue()).keep("more_app_list", applications);
        }
        // Exactly one application remains here. Its datasetIds are intersected with the permitted
        // list in permitted order, so an id the search returns without permission is dropped.
        // Example: search ids [a, b] and permitted [b, c] give [b].
        JSONArray allDatasetIds = new JSONArray();
        for (Object dataSet : appDataSets) {
            allDatasetIds.addAll(((JSONObject) dataSet).getJSONArray("datasetIds"));
        }
        List<JSONObject> dataSets = dataSets_with_permission.stream().filter(temp -> allDatasetIds.contains(temp.getString("datasetId"))).collect(Collectors.toList());
        for (JSONObject temp : dataSets) {
            temp.put("metricName", temp.getString("datasetName"));
        }
        //有结果，没有多应用
        LogCheckDto logCheckDto = new LogCheckDto();
        JSONObject successResult = new JSONObject();
        successResult.put("dataSetIds", dataSets.stream().map(temp -> temp.getString("datasetId")).collect(Collectors.toList()));
        logCheckDto.buildParams("DataSetFinder", LogUtils.SUCCESS, input.toJSONString(), successResult.toJSONString(), "");
        logCheckDtos.add(logCheckDto);
        // final_search_dimension_entities is set true only on this search-matched path, not on the
        // explicit-id path above.
        return Output.through("final_dataSet", dataSets).
                keep("final_search_dimension_entities", true).
                keep("logCheckDtos", logCheckDtos);
    }


}
