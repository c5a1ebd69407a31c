/*
 * Builds the final result for metric questions and adds to the context first. Contexts with
 * neither scelect_metric nor scelect_dataSet go straight to ExecutorFactory.ALIGN_OUTPUT_WITH_API.
 * Otherwise doProcess picks an intent, and buildApplicationList and matchSynonymShow write
 * application_list and synonymDebug into the same context. Only then does the chosen builder from
 * intentMap pass that context to ChatResultMetricVo.createResult. Both enrichment steps catch and
 * log their own errors, so a malformed list does not stop the result from being built.
 */
package com.drarenor.chatbi.reasoning.executor.output;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.vos.ChatResultMetricVo;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.common.enums.MetricIntentType;
import com.drarenor.chatbi.common.enums.MetricSearchResultEnum;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.executor.ExecutorFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class OutputDataMetricExecutor implements Executor {

    public static final String OUTPUT_KEY = "finalResult";

    /**
     * Filled once in the constructor. GRAPH supplies a JSONArray getter; APP, REPLY and METRIC
     * pass reply text with their matching result code.
     */
    private final EnumMap<MetricIntentType, Function<JSONObject, Output>> intentMap = new EnumMap<>(MetricIntentType.class);

    public OutputDataMetricExecutor() {
        intentMap.put(MetricIntentType.GRAPH, context -> finishWithResultVo(
                context,
                this::ofSolutionStep,
                ChatResult4MetricCode.GRAPH
        ));
        // APP, REPLY and METRIC use the reply text, or StringUtils.EMPTY when the key is absent.
        intentMap.put(MetricIntentType.APP, context -> Output.finish(
                OUTPUT_KEY,
                ChatResultMetricVo.createResult(
                        context,
                        context.containsKey("reply") ? context.getString("reply") : StringUtils.EMPTY,
                        ChatResult4MetricCode.APP
                )
        ));
        intentMap.put(MetricIntentType.REPLY, context -> Output.finish(
                OUTPUT_KEY,
                ChatResultMetricVo.createResult(
                        context,
                        context.containsKey("reply") ? context.getString("reply") : StringUtils.EMPTY,
                        ChatResult4MetricCode.REPLY
                )
        ));
        intentMap.put(MetricIntentType.METRIC, context -> Output.finish(
                OUTPUT_KEY,
                ChatResultMetricVo.createResult(
                        context,
                        context.containsKey("reply") ? context.getString("reply") : StringUtils.EMPTY,
                        ChatResult4MetricCode.METRIC
                )
        ));
    }
    @Override
    public Output doProcess(JSONObject context) {
        // Contexts without either selection key are delegated whole, and none of the enrichment
        // below runs for them.
        if (!context.containsKey("scelect_metric") && !context.containsKey("scelect_dataSet")) {
            return ExecutorFactory.ALIGN_OUTPUT_WITH_API.doProcess(context);
        }
        Boolean success = (Boolean) context.getOrDefault("success", Boolean.FALSE);
        MetricIntentType intentType = MetricIntentType.REPLY;
        // A non-empty value under the MORE_APP_MORE_METRIC key selects APP even when success is
        // true. Otherwise success true gives GRAPH, and a missing, null or false success gives
        // REPLY.
        if (StringUtils.isNotEmpty(context.getString(MetricSearchResultEnum.MORE_APP_MORE_METRIC.getKey()))) {
            log.info("真走到多应用了吗：{}", context);
            intentType = MetricIntentType.APP;
        } else if (Boolean.TRUE.equals(success)) {
            intentType = MetricIntentType.GRAPH;
        }
        // Used for an intent without an entry: it wraps the whole context in a one-element array,
        // because finishWithResultVo needs a JSONArray getter, and it uses UNKNOWN.
        Function<JSONObject, Output> action = intentMap.getOrDefault(
                intentType,
                data -> finishWithResultVo(
                        data,
                        jsonObject -> {
                            JSONArray array = new JSONArray();
                            array.add(jsonObject);
                            return array;
                        },
                        ChatResult4MetricCode.UNKNOWN
                )
        );
        // Both calls must come before action.apply, since the builder receives the context
        // afterwards. Swapping the order would leave application_list and synonymDebug out of the
        // context it gets.
        buildApplicationList(context);
        matchSynonymShow(context);
        return action.apply(context);
    }

    /**
     * Takes the first entry of final_dataSet when scelect_dataSet is present, otherwise of
     * final_metric, and stores its applicationName and applicationCode as a one-element
     * application_list. An empty or missing list leaves application_list untouched. A value that
     * is not a list raises a cast error, which is logged and swallowed.
     */
    private void buildApplicationList(JSONObject context) {
        try {
            List<JSONObject> metricList;
            if (context.containsKey("scelect_dataSet")) {
                metricList = (List<JSONObject>) context.getOrDefault("final_dataSet", new ArrayList<JSONObject>());
            } else {
                metricList = (List<JSONObject>) context.getOrDefault("final_metric", new ArrayList<JSONObject>());
            }
            if (CollectionUtils.isNotEmpty(metricList)) {
                JSONObject application = new JSONObject();
                // Only the first entry counts: three metrics from two applications still yield a
                // single application.
                application.put("appName", metricList.get(0).getString("applicationName"));
                application.put("appCode", metricList.get(0).getString("applicationCode"));
                List<JSONObject> applicationList = new ArrayList<>();
                applicationList.add(application);
                context.put("application_list", applicationList);
            }
        } catch (Exception e) {
            log.error("buildApplicationList is error", e);
        }
    }

    /**
     * Collects one display entry per standard word from the metric, dimension and other lists and
     * stores them as synonymDebug.synonymMatching. The context is written only at the end, so an
     * exception mid-way, or three empty lists, leave it unchanged.
     */
    private void matchSynonymShow(JSONObject context) {
        try {
            // Skipped when the multi-application marker is set, or when no_metric_permission_flag
            // is present whatever its value.
            if (StringUtils.isNotEmpty(context.getString(MetricSearchResultEnum.MORE_APP_MORE_METRIC.getKey()))) {
                return;
            }
            if (context.containsKey("no_metric_permission_flag")) {
                return;
            }
            List<JSONObject> synonymMatchingList = new ArrayList<>();
            List<JSONObject> metricList = (List<JSONObject>) context.getOrDefault("distinctMetricStandardWords", new ArrayList<>());
            if (CollectionUtils.isNotEmpty(metricList)) {
                for (JSONObject jsonObject : metricList) {
                    JSONObject synonymMatch = new JSONObject();
                    String compareField = jsonObject.getString("compare_field");
                    String standardName = jsonObject.getString("standard_name");
                    String entityType = jsonObject.getString("entity_type");
                    synonymMatch.put("standardWord", standardName);
                    // A metric entry without entity_type gets a fixed description and no
                    // matchWord. With an entity_type, its entityType is the fixed label 目标 rather
                    // than the entry's own type.
                    if (StringUtils.isBlank(entityType)) {
                        synonymMatch.put("description", "直接匹配指标");
                    } else {
                        synonymMatch.put("entityType", "目标");
                        synonymMatch.put("matchWord", compareField);
                    }
                    synonymMatchingList.add(synonymMatch);
                }
            }
            List<JSONObject> dimensionList = (List<JSONObject>) context.getOrDefault("distinctDimensionStandardWords", new ArrayList<>());
            if (CollectionUtils.isNotEmpty(dimensionList)) {
                for (JSONObject jsonObject : dimensionList) {
                    JSONObject synonymMatch = new JSONObject();
                    String compareField = jsonObject.getString("compare_field");
                    String standardName = jsonObject.getString("standard_name");
                    String entityType = jsonObject.getString("entity_type");
                    synonymMatch.put("standardWord", standardName);
                    // Dimension entries follow the same split, but keep their own entity_type
                    // value.
                    if (StringUtils.isBlank(entityType)) {
                        synonymMatch.put("description", "直接匹配指标");
                    } else {
                        synonymMatch.put("entityType", entityType);
                        synonymMatch.put("matchWord", compareField);
                    }
                    synonymMatchingList.add(synonymMatch);
                }
            }
            List<JSONObject> otherList = (List<JSONObject>) context.getOrDefault("distinctOtherStandardWords", new ArrayList<>());
            if (CollectionUtils.isNotEmpty(otherList)) {
                for (JSONObject jsonObject : otherList) {
                    JSONObject synonymMatch = new JSONObject();
                    String compareField = jsonObject.getString("compare_field");
                    String standardName = jsonObject.getString("standard_name");
                    String entityType = jsonObject.getString("entity_type");
                    // Other entries always carry standardWord, entityType and matchWord, even when
                    // those values are null.
                    synonymMatch.put("standardWord", standardName);
                    synonymMatch.put("entityType", entityType);
                    synonymMatch.put("matchWord", compareField);
                    synonymMatchingList.add(synonymMatch);
                }
            }
            // One metric and two dimensions give three entries. Empty lists everywhere give none,
            // and no synonymDebug key is written.
            if (CollectionUtils.isNotEmpty(synonymMatchingList)) {
                JSONObject synonymMatching = new JSONObject();
                synonymMatching.put("synonymMatching", synonymMatchingList);
                context.put("synonymDebug", synonymMatching);
            }
        } catch (Exception e) {
            log.error("scrumbi match synonym info error：", e);
        }
    }

    /**
     * Reply getter for GRAPH. It returns null when solutionStep is absent.
     */
    private JSONArray ofSolutionStep(JSONObject context) {
        return context.getJSONArray("solutionStep");
    }


    private Output finishWithResultVo(JSONObject context,
                                      Function<JSONObject, JSONArray> replyGetter,
                                      ChatResult4MetricCode resultCode) {
        return Output.finish(
                OUTPUT_KEY,
                ChatResultMetricVo.createResult(
                        context,
                        replyGetter,
                        resultCode
                )
        );
    }
}
