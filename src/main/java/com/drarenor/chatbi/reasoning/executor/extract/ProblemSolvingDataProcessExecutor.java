/*
 * Reads the nl2sql chain-of-thought result from the context and turns it into either an error
 * reply or SQL explanation for later steps. The context key is nl2sql_cot, with a _V1 or _V2
 * suffix when the dataset flag is set and the product version matches. An incomplete data source
 * leads to a reply naming the datasets or metrics and the missing fields, translated for zh_TW.
 * Otherwise the steps are sent asynchronously over SSE, and languageType, sqlExplain and cot_sql
 * pass through.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.sse.SseSendService;
import com.drarenor.chatbi.service.TranslateService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProblemSolvingDataProcessExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(ProblemSolvingDataProcessExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        // Runs only once the metric flow is selected.
        return context.containsKey("scelect_metric");
    }

    @Override
    public Output doProcess(JSONObject context) {
        Output output = Output.through();
        // The unsuffixed key is used without the dataset flag or when the version matches neither
        // edition.
        String problemSolvingGptName = "nl2sql_cot";
        String productVersion=context.getObject("question",Question.class).getProductVersion();
        if (context.containsKey("scelect_dataSet")&&
                ProductVersionEnum.STANDARD_EDITION.getCode().equals(productVersion)){
            problemSolvingGptName+="_V1";
        }else if (context.containsKey("scelect_dataSet")&&
                ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)){
            problemSolvingGptName+="_V2";
        }
        JSONObject problemSolvingGptResult = context.getJSONObject(problemSolvingGptName);

        // A missing result or missing completeness flag gives the generic error reply.
        if (Objects.isNull(problemSolvingGptResult) || Objects.isNull(problemSolvingGptResult.getBoolean("isDataSourceComplete"))) {
            return Output.finish("success", false).keep("reply", "message.scrumbi.nl2sql.cot.error");
        }

        // 数据源不完整
        if (!problemSolvingGptResult.getBoolean("isDataSourceComplete")) {
            String dataSourceValidation = problemSolvingGptResult.getString("dataSourceValidation");
            if (StringUtils.isEmpty(dataSourceValidation)) {
                return Output.finish("success", false).keep("reply", "message.scrumbi.nl2sql.cot.error");
            }

            // Only text after the first full-width colon is kept, and an ASCII colon does not
            // count. For example, "check：region(缺失),amount" leaves "region(缺失),amount".
            int colonIndex = dataSourceValidation.indexOf("：");
            if (colonIndex != -1) {
                dataSourceValidation = dataSourceValidation.substring(colonIndex + 1);
            } else {
                return Output.finish("success", false).keep("reply", "message.scrumbi.nl2sql.cot.error");
            }

            if (StringUtils.isEmpty(dataSourceValidation)) {
                return Output.finish("success", false).keep("reply", "message.scrumbi.nl2sql.cot.error");
            }

            // 支持中英文逗号
            String[] split = dataSourceValidation.split("[,，]");
            List<String> missingFields = new ArrayList<>();
            for (String str : split) {
                if (str.contains("(缺失)")) {
                    missingFields.add(str.replace("(缺失)", ""));
                }
            }

            if (CollectionUtils.isNotEmpty(missingFields)) {
                // 获取数据源
                List<JSONObject> datasetList = (List<JSONObject>) context.getOrDefault("final_dataSet", new ArrayList<JSONObject>());
                if (CollectionUtils.isEmpty(datasetList)) {
                    datasetList = (List<JSONObject>) context.getOrDefault("final_metric", new ArrayList<JSONObject>());
                }
                List<String> names = datasetList.stream().map(dataset -> {
                    // Takes datasetName when it is non-empty, otherwise metricName.
                    if (StringUtils.isNotEmpty(dataset.getString("datasetName"))) {
                        return dataset.getString("datasetName");
                    } else {
                        return dataset.getString("metricName");
                    }
                }).collect(Collectors.toList());

                String reply = "数据源【" + String.join("、", names) + "】中未找到【" + String.join("、", missingFields) + "】字段，请参考指令集内问句提问～";
                //添加本地化语言
                TranslateService translateService= SpringContextUtil.getBean(TranslateService.class);
                String locale=context.getObject("question",Question.class).getLocale();
                // Only zh_TW is converted; other locales keep the simplified text.
                if("zh_TW".equals(locale)) {
                    reply=translateService.zh2Hant(reply);
                }
                return Output.finish("success", false).keep("reply", reply);
            }
            // Reached when validation failed but no field carried the missing marker.
            return Output.finish("success", false).keep("reply", "message.scrumbi.nl2sql.cot.error");
        }

        Question question = context.getObject("question", Question.class);
        List<String> sqlExplain = problemSolvingGptResult.getObject("sqlExplain", List.class);
        if (Objects.isNull(sqlExplain)) {
            return Output.finish("success", false).keep("reply", "message.scrumbi.nl2sql.cot.error");
        }
        // List.toString form, for example "[step1, step2]".
        String cotSql = sqlExplain.toString();


        // 异步推送计算步骤明细
        SseSendService sseSendService = SpringContextUtil.getBean(SseSendService.class);
        // Steps are joined with newlines, and the stream flag comes from the question.
        sseSendService.asyncSendProblemSolvingDetail(question, String.join("\n", sqlExplain), question.isIfStream(),context);

        return output.keep("languageType", problemSolvingGptResult.getString("languageType"))
                .keep("sqlExplain", context.containsKey("sqlExplain") ? context.get("sqlExplain") : sqlExplain)
                .keep("cot_sql",cotSql);
    }
}
