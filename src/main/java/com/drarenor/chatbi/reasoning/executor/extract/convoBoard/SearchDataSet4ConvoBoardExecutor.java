/*
 * Finds the datasets that can answer a chart-plan request and links each metric to the datasets
 * that carry it. The search is limited to the request's app code. The flagship product version
 * uses retrieval V2 and every other version uses V1. The search results come back as hits, and
 * each hit's source object is checked by menu permission when the switch is on. It then gets
 * metricName and metricId copies of its own name and ID. If nothing is found, permission removes
 * every dataset, or no dataset lists metrics, an intention-analysis message is sent over SSE and
 * the pipeline finishes. Otherwise the datasets, the metric-to-dataset map and the metric list go
 * downstream.
 */
package com.drarenor.chatbi.reasoning.executor.extract.convoBoard;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.beans.pojos.convoBoard.ChartPlanReq;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.DataSetPermissionFilterExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.reasoning.sse.SseSendService4ConvoBoard;
import com.drarenor.chatbi.service.MessageUtils;
import com.google.common.collect.Lists;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class SearchDataSet4ConvoBoardExecutor implements Executor {
	@Override
	public Output doProcess(JSONObject context) {
		ChartPlanReq req = context.getObject("chartPlanReq", ChartPlanReq.class);
		// This is put into the context before retrieval, and retrieval is then given that same
		// context object.
		context.put("appCodesCondition", Arrays.asList(new String[] {req.getAppCode()}));
		
		SseSendService4ConvoBoard bean = SpringContextUtil.getBean(SseSendService4ConvoBoard.class);
		MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);

		Retrieve retrieve = ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(req.getProductVersion()) ? Retrieve.DATASET_V2 : Retrieve.DATASET_V1;
		// The datasets are read from hits.hits[*]._source. A null retrieval result gives an empty
		// list, which leads to the no-metric message below.
		List<JSONObject> dataSets = Optional.ofNullable(retrieve.retrieve(context)).map(temps -> 
								temps.getJSONObject("hits").getJSONArray("hits").stream()
									.map(hit->((JSONObject)hit).getJSONObject("_source"))
									.collect(Collectors.toList())).orElse(Lists.newArrayList());
		if (CollectionUtils.isEmpty(dataSets)) {
			bean.asyncSendIntentionAnalysic(req.getId(), "### **意图解读分析**\n" + messageUtils.getMessage("message.scrumbi.no.metric.error"),req.getLocale(), req.isIfStream(),context, false);
			return Output.finish("success", true);
		} else {
			// 菜单权限过滤指标权限
			if(ConvertorJsonCommonMethod.queryMetricSwitch(context)) {
				// The Question is stored in the context because the permission filter is handed
				// that same context.
				Question question = new Question();
				question.setUserId(req.getUserId());
				question.setToken(req.getToken());
				question.setRouterKey(req.getRouterKey());
				context.put("question", question);
				dataSets = new DataSetPermissionFilterExecutor().filterMetricPermission(context, dataSets);
			}
			if (CollectionUtils.isEmpty(dataSets)) {
				bean.asyncSendIntentionAnalysic(req.getId(), "### **意图解读分析**\n" + messageUtils.getMessage("message.scrumbi.no.metric.permission"),req.getLocale(), req.isIfStream(), context, false);
				return Output.finish("success", true);
			}
		}
		// 统一metricName字段
		for(JSONObject dataSet : dataSets) {
			// This overwrites any existing metricName or metricId with the dataset's own name and
			// ID, so every dataset answers to the metric field names.
			dataSet.put("metricName", dataSet.getString("datasetName"));
			dataSet.put("metricId", dataSet.getString("datasetId"));
		}
		
		// Datasets without metrics are skipped. For example, dataset A with metrics [m1, m2] and
		// dataset B with [m1] give {m1: [A, B], m2: [A]}.
		Map<String, List<String>> metricAndDataSetIdsMap = dataSets.stream()
				.filter(dataSet -> CollectionUtils.isNotEmpty(dataSet.getJSONArray("metrics")))
				.flatMap(dataSet -> {
					String datasetId = dataSet.getString("datasetId");
					return dataSet.getJSONArray("metrics").stream()// metric : 指标Id
						.map(metric -> new AbstractMap.SimpleEntry<>(metric.toString(), datasetId));
				})
				.collect(Collectors.groupingBy(
					Map.Entry::getKey,  // 按照指标分组
					Collectors.mapping(Map.Entry::getValue, Collectors.toList()) // 将datasetId收集到列表中
				));

		// The map is empty when datasets were found but none of them lists any metric.
		if (MapUtils.isEmpty(metricAndDataSetIdsMap)) {
			bean.asyncSendIntentionAnalysic(req.getId(), "### **意图解读分析**\n" + messageUtils.getMessage("message.scrumbi.no.metric.error"),req.getLocale(), req.isIfStream(), context, false);
			return Output.finish("success", true);
		}
		// metriclist holds the map's keys, which are distinct metric IDs in the map's iteration
		// order, not in dataset order.
		return Output.through("final_dataSet", dataSets)
				.keep("metricAndDataSetIdsMap", metricAndDataSetIdsMap)
				.keep("metriclist", metricAndDataSetIdsMap.entrySet().stream()
										.map(entry->entry.getKey())
										.collect(Collectors.toList()));
	}

}
