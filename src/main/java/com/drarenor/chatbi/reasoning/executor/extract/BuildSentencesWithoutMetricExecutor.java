/*
 * Offers suggested follow-up questions when no usable metric was selected. The executor runs when
 * the context holds "scelect_metric". It reads a configured question list from the context and
 * returns it as the finished "sentences" result, with "success" kept as false.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 无有效指标时，给出猜你想问
 */
public class BuildSentencesWithoutMetricExecutor implements Executor {
	private static final Logger log = LoggerFactory.getLogger(BuildSentencesWithoutMetricExecutor.class);
	@Override
	public boolean onCondition(JSONObject context) {
		return context.containsKey("scelect_metric");
	}

	@Override
	public Output doProcess(JSONObject context) {
		List<String> sentences = new ArrayList<>();
		try {
			// The key gets a "_V1" or "_V2" suffix only when a data set was also selected and the
			// product version is standard or flagship; otherwise the bare key is read.
			String name = "none_metric_suggested_queries";
			String productVersion = context.getObject("question", Question.class).getProductVersion();
			if (context.containsKey("scelect_dataSet") && ProductVersionEnum.STANDARD_EDITION.getCode().equals(productVersion)) {
				name += "_V1";
			} else if (context.containsKey("scelect_dataSet") && ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)) {
				name += "_V2";
			}
			// A missing config object leaves the list empty, and null entries inside "questions"
			// are skipped.
			if (!Objects.isNull(context.getJSONObject(name))) {
				JSONArray questions = context.getJSONObject(name).getJSONArray("questions");
				for (Object o : questions) {
					if (Objects.nonNull(o)) {
						sentences.add(o.toString());
					}
				}
			}
		} catch (Exception e) {
			log.error("无指标获取猜你想问异常：", e);
		}
		return Output.finish("sentences", sentences).keep("success", Boolean.FALSE);
	}
}
