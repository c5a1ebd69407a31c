/*
 * Decides the analysis-planning outcome for a scene question from the model's prompt answer stored
 * in the context. onCondition admits only contexts with a scene selection. doProcess then finds
 * the planning prompt's key, works out a readable target name, and takes one of three paths: a
 * configured template reply, a raw-text answer (key prefixed NOT_JSON_), or a parsed JSON answer.
 * Each path appends one LogCheckDto to the context's logCheckDtos list and returns that list with
 * the Output. The no-template outcomes also keep log fields and a logKey layout.
 */
package com.drarenor.chatbi.reasoning.executor.prompt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.common.constant.Constants;
import com.drarenor.chatbi.common.enums.IntentType;
import com.drarenor.chatbi.common.util.DateTimeUtil;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.PipelineFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalysisPlanningPromptExecutor implements Executor {

	private static final Logger log = LoggerFactory.getLogger(AnalysisPlanningPromptExecutor.class);

	@Override
	public boolean onCondition(JSONObject context) {
		// Either key is enough; scelect_scene_metric_mix also turns the failure log level into a
		// warning further down.
		return context.containsKey("scelect_scene") || context.containsKey("scelect_scene_metric_mix");
	}

	@Override
	public Output doProcess(JSONObject context) {
		// Reuses the list already in the context, so its entries are kept and this call's entry is
		// appended; a new CopyOnWriteArrayList is made only when none is present.
		List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
		// Group-by dimension names, or an empty array when Dimension or group_by is missing; this
		// is the input recorded in every log entry.
		JSONArray jsonArray = Optional.ofNullable(context.getJSONObject("Dimension")).map(e -> e.getJSONArray("group_by")).orElse(new JSONArray());
		JSONObject input = new JSONObject();
		input.put("Dimension", jsonArray);
        // The first context key ending in AnalysisPlanning names the prompt answer, e.g.
        // NOT_JSON_AnalysisPlanning for a raw-text answer; with no such key the plain name
        // AnalysisPlanning is used, and lookups under it may yield null.
        String analysisPlanningPromptName = context.keySet().stream()
                .filter(key -> key.endsWith("AnalysisPlanning"))
                .findFirst()
                .orElse("AnalysisPlanning");

        // Example: datasourceId ds1 with targets [{datasourceId: ds1, datasourceName: Sales}]
        // gives Sales; with no matching target the datasourceId itself is used (null if absent),
        // and with no targets list the name is empty.
        String targetName = Optional.ofNullable(context.getObject("targets", List.class))
                .map(targets -> {
                    for (Object t : targets) {
                        JSONObject jsonObject = (JSONObject) t;
                        if (StringUtils.isNotEmpty(context.getString("datasourceId"))
                                && context.getString("datasourceId").equals(jsonObject.getString("datasourceId"))) {
                            return jsonObject.getString("datasourceName");
                        }
                    }
                    return context.getString("datasourceId");
                })
                .orElse("");
        input.put("targetName", targetName);
		// A non-empty tempLateReply short-circuits to the template reply, whatever form the prompt
		// answer takes.
		if (StringUtils.isNotEmpty(context.getString("tempLateReply"))) {
			List<JSONObject> allDimensions = (List<JSONObject>) context.getOrDefault("allDimensions", new ArrayList<>());
			JSONArray promptsDimensionJsonArray = Optional.ofNullable(context.getJSONObject("Dimension")).map(e -> e.getJSONArray("group_by")).orElse(new JSONArray());
			JSONArray promptsDimension = new JSONArray();
			List<String> schemas = ((List<JSONObject>) ((JSONObject) context.getOrDefault("schemas", new JSONObject())).getOrDefault("Schemas", new ArrayList<>()))
					.stream().map(inner_hit -> ((JSONObject) inner_hit).getString("name"))
					.collect(Collectors.toList());
			if (CollectionUtils.isNotEmpty(promptsDimensionJsonArray)) {
				// A group-by name is added once for each allDimensions entry with that name, and
				// only if it is also a schema name, so duplicates can occur and are removed below.
				jsonArray.forEach(json -> allDimensions.forEach(dimension -> {
					// Round-tripping through a JSON string turns any entry type into a JSONObject
					// whose name can be read.
					JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(dimension));
					if (jsonObject.getString("name").equals(json) && schemas.contains(json)) {
						promptsDimension.add(json);
					}
				}));
			}
			// Example: group_by [region, region] with one matching dimension and schema named
			// region yields [region, region], reduced to [region].
			JSONArray dimensions = CollectionUtils.isEmpty(promptsDimension) ? new JSONArray() : new JSONArray((List) promptsDimension.stream().distinct().collect(Collectors.toList()));
			List<String> dimensionNames = new ArrayList<>();
			List<JSONObject> schemaList = (List<JSONObject>) ((JSONObject) context.getOrDefault("schemas", new JSONObject())).getOrDefault("Schemas", new ArrayList<JSONObject>());
			// Maps kept names to schema titles in schema-list order, e.g. {name: region, title:
			// Region} adds Region, which appears as [Region] in the error content.
			for (JSONObject t : schemaList) {
				if (CollectionUtils.isNotEmpty(dimensions)) {
					dimensions.forEach(d -> {
						if (d.toString().equals(t.getString("name"))) {
							dimensionNames.add(t.getString("title"));
						}
					});
				}
			}
			// Fallback result item: OTHER intent code, the prompt's text as reply, and the
			// question key as intent.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(PipelineFactory.PipelineKey.INTENT_CODE.getKey(), IntentType.OTHER.getCode());
			jsonObject.put("reply", context.getString(analysisPlanningPromptName));
			jsonObject.put("intent", PipelineFactory.PipelineKey.QUESTION.getKey());
			LogCheckDto logCheckDto = new LogCheckDto();
			JSONObject result = new JSONObject();
			result.put(PipelineFactory.PipelineKey.INTENT_CODE.getKey(), IntentType.OTHER.getCode());
			// Failure entry: mixed scene and metric contexts log a warning, others the fixed error
			// code; the message puts the target name in place of the word target.
			logCheckDto.buildParams("AnalysisPlanningPrompt", (context.containsKey("scelect_scene_metric_mix") ? LogUtils.WARING : "U.SCRUMBI.901.0217"), input.toJSONString(), "未能识别到【target】的询问模板或该模板不存在".replace("target", targetName), "1.打开设计器的场景配置界面，找到目标下的场景模板。\n2.若不存在，添加新场景模板并设置相关指标。\n3.保存配置，进行发版切版操作，若仍有问题，联系平台技术支持人员。");
			logCheckDtos.add(logCheckDto);
			// Keeps the template reply and the no-template diagnostics; logKey holds placeholders
			// named after the four log fields kept beside it, and no_template=Y marks this
			// outcome.
			return Output.through(PipelineFactory.PipelineKey.ANALYSIS_PLANNING_RESULT.getKey(), Arrays.asList(jsonObject))
					.keep("reply", context.getString("tempLateReply"))
					.keep("logProblemDescription", Constants.NO_TEMPLATE_LOG_VALUE.get(0).replace("target", targetName))
					.keep("logTimestamp", DateTimeUtil.format(new Date()))
					.keep("logErrorContent", Constants.NO_TEMPLATE_LOG_VALUE.get(1).replace("target", targetName).replace("dimensions", dimensionNames.toString()))
					.keep("logTroubleGuide", Constants.NO_TEMPLATE_LOG_VALUE.get(2))
					.keep("no_template", "Y")
					.keep("logKey", "问题位置：语义服务组件(SCRUMBI)\n问题描述：{logProblemDescription}\n发生时间：{logTimestamp}\n错误内容：{logErrorContent}\n可能原因及排错指引：{logTroubleGuide}")
					.keep("logCheckDtos", logCheckDtos);
		}

		// A NOT_JSON_ key means the answer is plain text, used as the reply as it stands; unlike
		// the template path, no reply is kept and the error content lists raw group-by names, not
		// titles.
		if (analysisPlanningPromptName.startsWith("NOT_JSON_")) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(PipelineFactory.PipelineKey.INTENT_CODE.getKey(), IntentType.OTHER.getCode());
			jsonObject.put("reply", context.getString(analysisPlanningPromptName));
			jsonObject.put("intent", PipelineFactory.PipelineKey.QUESTION.getKey());
			LogCheckDto logCheckDto = new LogCheckDto();
			JSONObject result = new JSONObject();
			result.put(PipelineFactory.PipelineKey.INTENT_CODE.getKey(), IntentType.OTHER.getCode());
			logCheckDto.buildParams("AnalysisPlanningPrompt", (context.containsKey("scelect_scene_metric_mix") ? LogUtils.WARING : "U.SCRUMBI.901.0217"), input.toJSONString(), "未能识别到【target】的询问模板或该模板不存在".replace("target", targetName), "1.打开设计器的场景配置界面，找到目标下的场景模板。\n2.若不存在，添加新场景模板并设置相关指标。\n3.保存配置，进行发版切版操作，若仍有问题，联系平台技术支持人员。");
			logCheckDtos.add(logCheckDto);
			return Output.through(PipelineFactory.PipelineKey.ANALYSIS_PLANNING_RESULT.getKey(), Arrays.asList(jsonObject))
					.keep("logProblemDescription", Constants.NO_TEMPLATE_LOG_VALUE.get(0).replace("target", targetName))
					.keep("logTimestamp", DateTimeUtil.format(new Date()))
					.keep("logErrorContent", Constants.NO_TEMPLATE_LOG_VALUE.get(1).replace("target", targetName).replace("dimensions", jsonArray.toString()))
					.keep("logTroubleGuide", Constants.NO_TEMPLATE_LOG_VALUE.get(2))
					.keep("no_template", "Y")
					.keep("logKey", "问题位置：语义服务组件(SCRUMBI)\n问题描述：{logProblemDescription}\n发生时间：{logTimestamp}\n错误内容：{logErrorContent}\n可能原因及排错指引：{logTroubleGuide}")
					.keep("logCheckDtos", logCheckDtos);
		}
		LogCheckDto logCheckDto = new LogCheckDto();
		JSONObject result = new JSONObject();
		// JSON answer: intent_code and reply are read from the prompt object, each null when the
		// object is missing.
		Output keep = Output.through(PipelineFactory.PipelineKey.INTENT_CODE.getKey(),
						Objects.isNull(context.getJSONObject(analysisPlanningPromptName)) ? null : context.getJSONObject(analysisPlanningPromptName).getString("intent_code"))
				.keep("reply", Objects.isNull(context.getJSONObject(analysisPlanningPromptName)) ? null : context.getJSONObject(analysisPlanningPromptName).getString("reply"));
		// A missing object or intent_code "0" means no matching template; reply is then
		// overwritten with tempLateReply, which here is null or empty because a non-empty value
		// returned earlier.
		if (Objects.isNull(context.getJSONObject(analysisPlanningPromptName)) || "0".equals(context.getJSONObject(analysisPlanningPromptName).getString("intent_code"))) {
			logCheckDto.buildParams("AnalysisPlanningPrompt", (context.containsKey("scelect_scene_metric_mix") ? LogUtils.WARING : "U.SCRUMBI.901.0217"), input.toJSONString(), "未能识别到【target】的询问模板或该模板不存在".replace("target", targetName), "1.打开设计器的场景配置界面，找到目标下的场景模板。\n2.若不存在，添加新场景模板并设置相关指标。\n3.保存配置，进行发版切版操作，若仍有问题，联系平台技术支持人员。");
			keep.keep("logProblemDescription", Constants.NO_TEMPLATE_LOG_VALUE.get(0).replace("target", targetName))
					.keep("logTimestamp", DateTimeUtil.format(new Date()))
					.keep("logErrorContent", Constants.NO_TEMPLATE_LOG_VALUE.get(1).replace("target", targetName).replace("dimensions", jsonArray.toString()))
					.keep("logTroubleGuide", Constants.NO_TEMPLATE_LOG_VALUE.get(2))
					.keep("no_template", "Y")
					.keep("logKey", "问题位置：语义服务组件(SCRUMBI)\n问题描述：{logProblemDescription}\n发生时间：{logTimestamp}\n错误内容：{logErrorContent}\n可能原因及排错指引：{logTroubleGuide}")
					.keep("reply", context.getString("tempLateReply"));
		} else {
			result.put(PipelineFactory.PipelineKey.INTENT_CODE.getKey(),
					Objects.isNull(context.getJSONObject(analysisPlanningPromptName)) ? null : context.getJSONObject(analysisPlanningPromptName).getString("intent_code"));
			// The success entry records the recognised intent_code as its result and carries no
			// guidance.
			logCheckDto.buildParams("AnalysisPlanningPrompt", LogUtils.SUCCESS, input.toJSONString(), result.toJSONString(), "");
		}
		logCheckDtos.add(logCheckDto);

		return keep.keep("logCheckDtos", logCheckDtos);
	}
}
