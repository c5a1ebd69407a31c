/*
 * Chooses whether a question goes to the scene (target), metric or dataset analysis path and
 * records the choice as a router code. The explicit settings in specialStrategy come first, then
 * the NO_METRIC flag, then the dataset app system. After that the choice depends on how many
 * entries "mixModeTargets" and "mixModeMetrics" hold and on whether one list's combined
 * "compare_fields" contains the other's. When the two sides don't match up, the Output is marked
 * unsuccessful and carries a localized reply that lists the metric and target names. The
 * "locale_zh" key is written into the context before any of these checks run.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.AppSystemEnum;
import com.drarenor.chatbi.common.enums.DebugMode;
import com.drarenor.chatbi.common.enums.MetricSearchResultEnum;
import com.drarenor.chatbi.common.enums.SelectRouter;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.common.util.StringUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 选择走指标还是场景
 */
public class TargetMetricSelectRouterExecutor implements Executor {

	@SuppressWarnings("unchecked")
	@Override
	public Output doProcess(JSONObject context) {
		Question question = context.getObject("question", Question.class);
		String locale = question.getLocale();
		// Only "zh_TW", in any case, gives traditional Chinese; any other locale, null included,
		// gives simplified.
		context.put("locale_zh", "zh_TW".equalsIgnoreCase(locale) ? "繁体中文" : "简体中文");

		// A non-null result here overrides every later rule.
		Output output = specialStrategy(context);
		if (Objects.nonNull(output)) {
			return output.keep("mix_mode_select_router_code", SelectRouter.SPECIAL_STRATEGY.getDesc());
		}

		// Checked before the lists are read, so a NO_METRIC result sends the question to metric
		// search even when targets exist.
		if (MetricSearchResultEnum.NO_METRIC.getValue().equals(context.getString(MetricSearchResultEnum.NO_METRIC.getKey()))) {
			return Output.through().keep("scelect_metric", true).keep("mix_mode_select_router_code", SelectRouter.GPT_SEARCH_METRIC.getDesc());
		}
		String appSystem = context.getString("appSystem");
		List<JSONObject> targetList = (List<JSONObject>) context.getOrDefault("mixModeTargets", new ArrayList<>());
		List<JSONObject> metricList = (List<JSONObject>) context.getOrDefault("mixModeMetrics", new ArrayList<>());
		// Built before the dataset check, but the dataset output doesn't include it.
		JSONObject targetMetricInfo = buildMixModeInfo(targetList, metricList);
		if (AppSystemEnum.DATASET.getValue().equals(appSystem)) {
			return Output.through().keep("scelect_dataSet", true).keep("mix_mode_select_router_code", SelectRouter.ONLY_DATASET.getDesc());
		}
		int targetSize = targetList.size();
		int metricSize = metricList.size();
		// With both lists empty, neither single-sided branch applies. Both field lists are then
		// empty and contain each other, so control ends at the mutual-containment branch.
		if (targetSize > 0 && metricSize == 0) {
			return Output.through().keep("scelect_scene", true).keep("mix_mode_metric_target_info", targetMetricInfo).keep("mix_mode_select_router_code", SelectRouter.ONLY_TARGET.getDesc());
		}
		if (metricSize > 0 && targetSize == 0) {
			return Output.through().keep("scelect_metric", true).keep("mix_mode_metric_target_info", targetMetricInfo).keep("mix_mode_select_router_code", SelectRouter.ONLY_METRIC.getDesc());
		}
		// Each entry is assumed to hold a "compare_fields" list of strings, and repeats are
		// removed.
		List<String> targetCompareFieldsNames = targetList.stream().map(json -> (List<String>) json.get("compare_fields")).flatMap(List::stream).distinct().collect(Collectors.toList());
		List<String> metricCompareFields = metricList.stream().map(json -> (List<String>) json.get("compare_fields")).flatMap(List::stream).distinct().collect(Collectors.toList());
		//目标位置中包含指标位置的名称
		boolean targetContainsMetric = targetCompareFieldsNames.containsAll(metricCompareFields);
		//指标位置中包含目标的位置名称
		boolean metricContainsTarget = metricCompareFields.containsAll(targetCompareFieldsNames);
		/**
		 * 只选择了一个目标和一个指标的情况下 如果目标位置 包含了 指标的字段名称 走场景与指标混合分析
		 */
		if (targetSize == 1 && metricSize == 1) {
			// With one target and one metric, only the target-contains-metric direction is
			// checked, so mutual containment is also routed here.
			if (targetContainsMetric) {
				return Output.through().keep("scelect_scene_metric_mix", true).keep("mix_mode_metric_target_info", targetMetricInfo)
						// 1个指标且1个目标的模式
						.keep("mix_mode_select_router_code", SelectRouter.ONE_METRIC_AND_TARGET.getDesc());
			} else {
				// The names go through a HashSet, so their order in the reply is not fixed.
				List<String> targetNames = targetList.stream().map(t -> t.getString("datasourceName")).distinct().collect(Collectors.toList());
				List<String> metricNames = metricList.stream().map(t -> t.getString("metricName")).distinct().collect(Collectors.toList());
				List<String> mixTargetMetricList = new ArrayList<>();
				mixTargetMetricList.addAll(metricNames);
				mixTargetMetricList.addAll(targetNames);
				List<String> mixTargetMetricNames = new ArrayList<>(new HashSet<>(mixTargetMetricList));
				List<String> mixTargetMetricNames4Lang = new ArrayList<>();

				// Removes metrics with a duplicate "metricName" and keeps the first; the result
				// follows HashMap value order.
				metricList = metricList.stream()
					.collect(Collectors.collectingAndThen(
						Collectors.toMap(
							// key
							jsonObject -> jsonObject.getString("metricName"),
							// value
							jsonObject -> jsonObject,
							// 保留先存在
							(existing, replacement) -> existing),
						targetMap -> targetMap.values()     // 提取所有值
							.stream()
							.collect(Collectors.toList())
					));
				String replyLocale = question.getLocale();
				for (String mixTargetMetricName : mixTargetMetricNames) {
					// Gets each name's display form for the reply locale from the deduplicated
					// metric list.
					mixTargetMetricNames4Lang.add(StringUtil.translateName(mixTargetMetricName, metricList, replyLocale));
				}
				String s = StringUtil.formatListToBracketsV2(mixTargetMetricNames4Lang);

				MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
				String reply = messageUtils.getMessageByLangNameWithFormat("message.scrumbi.one.metric.target.position.error", replyLocale, s);

				Map<String, List<JSONObject>> map = new HashMap<>();
				map.put("target", targetList);
				map.put("metric", metricList);
				// The Output is marked unsuccessful but still sets scelect_metric. It passes both
				// raw lists and the sentence parameters so that a later step can ask the user to
				// choose.
				return Output.through("success", false).keep("locale_zh", "zh_TW".equalsIgnoreCase(replyLocale) ? "繁体中文" : "简体中文").keep("need_sentences_param_4_mix", map).keep("sentences_param_4_metric", StringUtil.buildSentencesParam4Metric(metricList, replyLocale)).keep("scelect_metric", true).keep("mix_mode_metric_target_info", targetMetricInfo)
						// 1个指标且1个目标，但是目标位置和指标位置未关联的情况
						.keep("mix_mode_select_router_code", SelectRouter.ONE_METRIC_AND_TARGET_UNLOCATION.getDesc()).keep("reply", reply);
			}
		}
		// For example, target fields [A, B] and metric fields [B, A] contain each other, which
		// leads to the metric path.
		if (targetContainsMetric && metricContainsTarget) {
			//出现这种情况肯定是地址位置一致的情况下
			return Output.through().keep("scelect_metric", true).keep("mix_mode_metric_target_info", targetMetricInfo)
							// 目标和指标相互包含的模式
							.keep("mix_mode_select_router_code", SelectRouter.METRIC_TARGET_MUTUAL_CONTAIN.getDesc());
		}
		// For example, target fields [A, B] and metric fields [A] lead to the scene path.
		if (targetContainsMetric) {
			return Output.through().keep("scelect_scene", true).keep("mix_mode_metric_target_info", targetMetricInfo)
							// 目标包含指标的模式
							.keep("mix_mode_select_router_code", SelectRouter.TARGET_CONTAIN_METRIC.getDesc());
		}
		// For example, target fields [A] and metric fields [A, B] lead to the metric path.
		if (metricContainsTarget) {
			return Output.through().keep("scelect_metric", true).keep("mix_mode_metric_target_info", targetMetricInfo)
							// 指标包含目标的模式
							.keep("mix_mode_select_router_code", SelectRouter.METRIC_CONTAIN_TARGET.getDesc());
		}
		// Neither field set contains the other. The reply is built as in the one-to-one mismatch,
		// but with a different message key and without "locale_zh" in the Output.
		List<String> mixTargetMetricList = new ArrayList<>();
		List<String> targetNames = targetList.stream().map(t -> t.getString("datasourceName")).distinct().collect(Collectors.toList());
		List<String> metricNames = metricList.stream().map(t -> t.getString("metricName")).distinct().collect(Collectors.toList());
		mixTargetMetricList.addAll(metricNames);
		mixTargetMetricList.addAll(targetNames);
		MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
		ArrayList<String> mixTargetMetricNames = new ArrayList<>(new HashSet<>(mixTargetMetricList));
		ArrayList<String> mixTargetMetricNames4Lang = new ArrayList<>();
		// 使用 Collectors.collectingAndThen 处理去重逻辑
		metricList = metricList.stream()
			.collect(Collectors.collectingAndThen(
				// 首先使用 Collectors.toMap 进行去重
				Collectors.toMap(
					// key
					jsonObject -> jsonObject.getString("metricName"),
					// value
					jsonObject -> jsonObject,
					// 保留先存在
					(existing, replacement) -> existing),
				targetMap -> targetMap.values()     // 提取所有值
					.stream()
					.collect(Collectors.toList())
			));
		String replyLocale = question.getLocale();
		for (String mixTargetMetricName : mixTargetMetricNames) {
			mixTargetMetricNames4Lang.add(StringUtil.translateName(mixTargetMetricName, metricList, replyLocale));
		}
		String s = StringUtil.formatListToBracketsV2(mixTargetMetricNames4Lang);
		String reply = messageUtils.getMessageByLangNameWithFormat("message.scrumbi.metric.target.list.unrelated.parts.error", replyLocale, s);

		Map<String, List<JSONObject>> map = new HashMap<>();
		map.put("target", targetList);
		map.put("metric", metricList);
		return Output.through("success", false).keep("need_sentences_param_4_mix", map).keep("sentences_param_4_metric", StringUtil.buildSentencesParam4Metric(metricList, replyLocale)).keep("scelect_metric", true).keep("mix_mode_metric_target_info", targetMetricInfo)
						// 指标和分析目标无关的模式
						.keep("mix_mode_select_router_code", SelectRouter.TARGET_METRIC_UNRELATED.getDesc()).keep("reply", reply);
	}

	/**
	 * Returns a scene, metric or dataset choice in that order of priority, or null when the
	 * question sets none of these. Scene is chosen by a PARAM, PR_PARAM, DEBUG or TEST debug mode,
	 * a scene code, a target id or the "dataflow" method. Metric is chosen by metric ids, the
	 * DEBUG_METRIC mode or the "metric" method.
	 */
	private Output specialStrategy(JSONObject context) {
		Question question = context.getObject("question", Question.class);
		String debugMode = question.getDebugMode();
		String sceneCode = question.getSceneCode();
		String targetId = question.getTargetId();
		List<String> metricIds = question.getMetricIdList();
		if (StringUtils.isNotEmpty(debugMode) &&
						(debugMode.equals(DebugMode.PARAM.getCode()) ||
										(debugMode.equals(DebugMode.PR_PARAM.getCode())) ||
										debugMode.equals(DebugMode.DEBUG.getCode()) ||
										(debugMode.equals(DebugMode.TEST.getCode()))) ||
						StringUtils.isNotEmpty(sceneCode) ||
						StringUtils.isNotEmpty(targetId) ||
						"dataflow".equals(question.getMethod())) {
			return Output.through().keep("scelect_scene", true);
		} else if (CollectionUtils.isNotEmpty(metricIds) ||
						(StringUtils.isNotEmpty(debugMode) &&
                        debugMode.equals(DebugMode.DEBUG_METRIC.getCode())) ||
						"metric".equals(question.getMethod())) {
			return Output.through().keep("scelect_metric", true);
		} else if (CollectionUtils.isNotEmpty(question.getDatasetIdList())) {
			return Output.through().keep("scelect_dataSet", true);
		}
		return null;
	}

	/**
	 * Copies only the id, name, version and application code of each entry. A key is left out when
	 * its list is empty.
	 */
	private JSONObject buildMixModeInfo(List<JSONObject> targetList, List<JSONObject> metricList) {
		JSONObject mixModeInfo = new JSONObject();
		if (CollectionUtils.isNotEmpty(targetList)) {
			List<JSONObject> targetInfoList = new ArrayList<>();
			for (JSONObject target : targetList) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("datasourceId", target.getString("datasourceId"));
				jsonObject.put("datasourceName", target.getString("datasourceName"));
				jsonObject.put("version", target.getString("version"));
				jsonObject.put("applicationCode", target.getString("applicationCode"));
				targetInfoList.add(jsonObject);
			}
			mixModeInfo.put("mixModeTargets", targetInfoList);
		}
		if (CollectionUtils.isNotEmpty(metricList)) {
			List<JSONObject> metricInfoList = new ArrayList<>();
			for (JSONObject metric : metricList) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("metricName", metric.getString("metricName"));
				jsonObject.put("metricId", metric.getString("metricId"));
				jsonObject.put("version", metric.getString("version"));
				jsonObject.put("applicationCode", metric.getString("applicationCode"));
				metricInfoList.add(jsonObject);
			}
			mixModeInfo.put("mixModeMetrics", metricInfoList);
		}
		return mixModeInfo;
	}
}
