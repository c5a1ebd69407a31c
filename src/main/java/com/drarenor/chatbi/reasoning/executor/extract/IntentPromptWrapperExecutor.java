/*
 * Reads the LLM's query classification and dispatches the request. It goes to the executor
 * registered for that intent code, or to a general NL-to-SQL executor when several metrics or
 * explanation steps are involved. doProcess first picks the context key, intent map, candidate
 * list and executors. The metric set is the default; dataset variants with a _V1 or _V2 suffix are
 * used when "scelect_dataSet" is present and the product version is standard or flagship. Every
 * path adds one LogCheckDto to the shared "logCheckDtos" list, and each failure finishes with the
 * out-of-range reply key.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.constant.Constants;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.executor.ExecutorFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntentPromptWrapperExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(IntentPromptWrapperExecutor.class);

    /**
     * Uses the same trigger key as GPTMetricIntegrationExecutor.
     */
    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_metric");
    }

    @Override
    public Output doProcess(JSONObject context) {
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
        LogCheckDto logCheckDto = new LogCheckDto();
        String name = "Query_Classification";
        String productVersion = context.getObject("question", Question.class).getProductVersion();
        Map<String ,Map<String ,Object>> intent_map = Constants.intent_map;
        JSONArray finalMetric = context.getJSONArray("final_metric");
        Executor callGptWithNl2sqlNest = ExecutorFactory.CALL_GPT_WITH_NL2SQL_NEST;
        Executor callGptWithNl2sqlGeneral = ExecutorFactory.CALL_GPT_WITH_NL2SQL_GENERAL;
        // A dataset flag with any other product version keeps the metric defaults, including the
        // plain Query_Classification key.
        if (context.containsKey("scelect_dataSet") &&
                ProductVersionEnum.STANDARD_EDITION.getCode().equals(productVersion)) {
            name = name + "_V1";
            intent_map = Constants.intent_map_4_dataset_V1;
            finalMetric = context.getJSONArray("final_dataSet");
            callGptWithNl2sqlNest = ExecutorFactory.CALL_GPT_WITH_NL2SQL_NEST_4_DATASET_V1;
            callGptWithNl2sqlGeneral = ExecutorFactory.CALL_GPT_WITH_NL2SQL_GENERAL_4_DATASET_V1;
        } else if (context.containsKey("scelect_dataSet") &&
                ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)) {
            name = name + "_V2";
            intent_map = Constants.intent_map_4_dataset_V2;
            finalMetric = context.getJSONArray("final_dataSet");
            callGptWithNl2sqlNest = ExecutorFactory.CALL_GPT_WITH_NL2SQL_NEST_4_DATASET_V2;
            callGptWithNl2sqlGeneral = ExecutorFactory.CALL_GPT_WITH_NL2SQL_GENERAL_4_DATASET_V2;
        }
        // Counts the candidate metrics or datasets; the dispatch at the end compares this count
        // with 1.
        Integer metricSize = finalMetric.size();

        JSONObject jsonObject = context.getJSONObject(name);
        // Set to 1 by GPTMetricIntegrationExecutor when it resolved metrics through the LLM; when
        // present, failures use code 0126 and no-match wording instead of 0118.
        Integer no_metric_use_gpt_flag = context.getInteger("no_metric_use_gpt_flag");
        String result = "LLM判断该问句可能属于暂不支持的查询或分析类型，可能是提问方式不太理解，或者数据流没有所需的查询字段";
        String suggestion = "1.分析问句是否为不支持的提问方式，如果是可以引导客户换一种表达方式或问法。\n" +
                "2.如果问句为应该支持的指标问数，可以尝试调整指标的设置，如查询方案和关联字段等满足用户提问。\n" +
                "3.如问句仍未解决，可以将信息反馈平台技术支持人员。";
        String errorCode = "U.SCRUMBI.901.0118";
        if (Objects.nonNull(no_metric_use_gpt_flag)) {
            result = "从问句中未匹配到任何指标、场景或同义词，可能是用户问到已定义指标及场景范围之外的问题，或没有定义同义词导致问题不能被识别";
            suggestion = "1.检查指标、场景目标和同义词的配置页面，确认配置是否完整。\n" +
                    "2.确保指标和场景的定义及同义词设置正确。\n" +
                    "3.若指标正确，检查问句是否复杂或超出系统处理范围。\n" +
                    "4.若问题未解决，联系平台技术支持人员，提供详细信息。";
            errorCode = "U.SCRUMBI.901.0126";
        }
        // A missing classification or blank code is logged with empty input and ends with the
        // out-of-range reply.
        if (Objects.isNull(jsonObject) || StringUtils.isEmpty(jsonObject.getString("code"))) {
            logCheckDto.buildParams("IntentPromptWrapper", errorCode,  "", result, suggestion);
            logCheckDtos.add(logCheckDto);
            return Output.finish("success",false).keep("reply", "message.scrumbi.gpt.analysis.intent.out.range").keep("logCheckDtos", logCheckDtos);
        } else {
            // A code unknown to the chosen intent map ends the same way, but logs the whole
            // classification as input.
            if (Objects.isNull(intent_map.get(jsonObject.getString("code")))) {
                log.error("intentType out of ability,{}", jsonObject);
                logCheckDto.buildParams("IntentPromptWrapper", errorCode,  jsonObject.toJSONString(), result, suggestion);
                logCheckDtos.add(logCheckDto);
                return Output.finish("success",false).keep("reply", "message.scrumbi.gpt.analysis.intent.out.range").keep("logCheckDtos", logCheckDtos);
            }
            // Each intent map entry holds its handler under "executor"; an entry without one is
            // also treated as out of range.
            Executor intentTypeExecutor = (Executor) intent_map.get(jsonObject.getString("code")).get("executor");
            if (null == intentTypeExecutor) {
                log.error("intentTypeExecutor is null");
                logCheckDto.buildParams("IntentPromptWrapper", errorCode,  jsonObject.toJSONString(), result, suggestion);
                logCheckDtos.add(logCheckDto);
                return Output.finish("success",false).keep("reply", "message.scrumbi.gpt.analysis.intent.out.range").keep("logCheckDtos", logCheckDtos);
            }
            // The success entry is added before delegating, and the list is kept again on the
            // delegate's output.
            logCheckDto.buildParams("IntentPromptWrapper", LogUtils.SUCCESS,  jsonObject.toJSONString(), "", "");
            logCheckDtos.add(logCheckDto);
            JSONArray cots = context.getJSONArray("sqlExplain");
            // Both counts must be at most 1 for the intent executor. For example, one metric with
            // one sqlExplain entry goes there, while one metric with two entries, or two metrics,
            // goes to the general executor.
            if (metricSize <= 1 && cots.size() <= 1) {
                //用户问题仅使用一个指标，交给intentTypeExecutor执行
                return intentTypeExecutor.doProcess(context)
                        .keep("logCheckDtos",logCheckDtos);
            } else {
                //用户问题使用多个指标，交给callGptWithNl2sqlGeneral来进行代码调用接口
                return callGptWithNl2sqlGeneral.doProcess(context)
                        .keep("logCheckDtos",logCheckDtos);
            }
        }
    }
}
