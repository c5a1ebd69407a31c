/*
 * Checks the intent code stored under a classification key in the shared context against a map of
 * supported intents. When the code is absent or unsupported, it records a diagnostic entry.
 * doProcess picks the key and map from whether a dataset is selected and from the product version.
 * It then either continues the pipeline or finishes with success false, a reply message key, and
 * an appended LogCheckDto. An existing logCheckDtos list in the context is reused, so earlier
 * entries are carried into the output.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.constant.Constants;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassFicationCheckExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(ClassFicationCheckExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_metric");
    }

    @Override
    public Output doProcess(JSONObject context) {
        // Appends to the list already in the context if there is one; otherwise it starts a new
        // list, which is then returned in the output.
        List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ?
                new CopyOnWriteArrayList<>() :
                (List<LogCheckDto>) context.get("logCheckDtos");

        LogCheckDto logCheckDto = new LogCheckDto();

        String name = "Query_Classification";
        String productVersion = context.getObject("question", Question.class).getProductVersion();
        Map<String, Map<String, Object>> intent_map = Constants.intent_map;
        // For example, a dataset with the standard edition reads "Query_Classification_V1" against
        // intent_map_4_dataset_V1. A dataset with any version other than standard or flagship, or
        // no dataset at all, keeps "Query_Classification" and Constants.intent_map.
        if (context.containsKey("scelect_dataSet") &&
                ProductVersionEnum.STANDARD_EDITION.getCode().equals(productVersion)) {
            name = name + "_V1";
            intent_map = Constants.intent_map_4_dataset_V1;
        }else if(context.containsKey("scelect_dataSet") &&
                ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)){
            name = name + "_V2";
            intent_map = Constants.intent_map_4_dataset_V2;
        }

        JSONObject jsonObject = context.getJSONObject(name);
        Integer no_metric_use_gpt_flag = context.getInteger("no_metric_use_gpt_flag");
        String result = "LLM判断该问句可能属于暂不支持的查询或分析类型，可能是提问方式不太理解，或者数据流没有所需的查询字段";
        String suggestion = "1.分析问句是否为不支持的提问方式，如果是可以引导客户换一种表达方式或问法。\n" +
                "2.如果问句为应该支持的指标问数，可以尝试调整指标的设置，如查询方案和关联字段等满足用户提问。\n" +
                "3.如问句仍未解决，可以将信息反馈平台技术支持人员。";
        String errorCode = "U.SCRUMBI.901.0118";

        // Only presence matters here: any value, even 0, switches the texts and the error code to
        // 901.0126.
        if(Objects.nonNull(no_metric_use_gpt_flag)){
            result = "从问句中未匹配到任何指标、场景或同义词，可能是用户问到已定义指标及场景范围之外的问题，或没有定义同义词导致问题不能被识别";
            suggestion = "1.检查指标、场景目标和同义词的配置页面，确认配置是否完整。\n" +
                    "2.确保指标和场景的定义及同义词设置正确。\n" +
                    "3.若指标正确，检查问句是否复杂或超出系统处理范围。\n" +
                    "4.若问题未解决，联系平台技术支持人员，提供详细信息。";
            errorCode = "U.SCRUMBI.901.0126";
        }

        // There are three outcomes. A known code continues with nothing logged. An unknown code
        // logs the raw JSON as detail. A missing result or empty code logs an empty detail. Both
        // failure paths give the same reply key.
        if (!Objects.isNull(jsonObject) && !StringUtils.isEmpty(jsonObject.getString("code"))) {
            if (Objects.isNull(intent_map.get(jsonObject.getString("code")))) {
                log.error("intentType out of ability,{}", jsonObject);

                logCheckDto.buildParams(ClassFicationCheckExecutor.class.getSimpleName(),
                        errorCode,
                        jsonObject.toJSONString(),
                        result,
                        suggestion
                );

                logCheckDtos.add(logCheckDto);

                return Output.finish("success", false)
                        .keep("reply", "message.scrumbi.gpt.analysis.intent.out.range")
                        .keep("logCheckDtos",logCheckDtos);
            }
            return Output.through();
        }
        logCheckDto.buildParams(ClassFicationCheckExecutor.class.getSimpleName(),
                errorCode,
                "",
                result,
                suggestion
        );

        logCheckDtos.add(logCheckDto);

        return Output.finish("success", false)
                .keep("reply", "message.scrumbi.gpt.analysis.intent.out.range")
                .keep("logCheckDtos",logCheckDtos);
    }
}
