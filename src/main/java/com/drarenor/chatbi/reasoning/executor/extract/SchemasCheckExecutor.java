/*
 * Decides whether the pipeline may go on by reading a schema-check result from the context, and
 * runs only when the context holds "scelect_metric". The result key is chosen from whether a
 * dataset was selected and from the product version. A missing result ends the pipeline with a
 * reply message key. Unmatched elements that come with a clarification text end it with that text
 * and the suggested questions. Otherwise the step passes through. On each of these three paths the
 * check details go to the front end over SseSendService before returning.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.sse.SseSendService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemasCheckExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(SchemasCheckExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        // 有识别到对应的指标才执行
        return context.containsKey("scelect_metric");
    }

    @Override
    public Output doProcess(final JSONObject context) {
        // Base result key. A suffix is added only when "scelect_dataSet" is present: for example,
        // the standard edition with a dataset reads "SemanticFuzzyResolver_V1", the flagship
        // edition reads "_V2", and any other case reads the base name.
        String schemasCheckGptName = "SemanticFuzzyResolver";

        final String productVersion = context.getObject("question", Question.class).getProductVersion();
        if (context.containsKey("scelect_dataSet") && ProductVersionEnum.STANDARD_EDITION.getCode().equals(productVersion)) {
            schemasCheckGptName = schemasCheckGptName + "_V1";
        } else if (context.containsKey("scelect_dataSet") && ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)) {
            schemasCheckGptName = schemasCheckGptName + "_V2";
        }

        // Null when no earlier step stored a result under the chosen key; that case is handled as
        // a failed check below.
        final JSONObject schemasCheckGptResult = context.getJSONObject(schemasCheckGptName);

        final Question question = context.getObject("question", Question.class);
        SseSendService sseSendService = SpringContextUtil.getBean(SseSendService.class);

        // 判断字段校验是否成功
        if (Objects.isNull(schemasCheckGptResult)) {
            // 结构校验失败：发送指标判断、字段校验的结果给前端，展示校验失败信息
            sseSendService.asyncSendSCDetailAndPSTitle(question, false, question.isIfStream(), context);

            // 返回自定义回复
            return Output.finish("success", false).keep("reply", "message.scrumbi.schemas.check.error");
        }

        // A missing "elements_analysis" becomes an empty list, which leads to the success path.
        List<JSONObject> elementsAnalysis = (List<JSONObject>) schemasCheckGptResult
                .getOrDefault("elements_analysis", new ArrayList<>());
        // Keeps the elements whose match_status is not "FOUND" in any letter case; an element with
        // no match_status is kept, because equalsIgnoreCase(null) is false.
        elementsAnalysis = elementsAnalysis.stream()
                .filter(metric -> !"FOUND".equalsIgnoreCase(metric.getString("match_status")))
                .collect(Collectors.toList());

        // 解析独立的SchemasCheck结果
        if (!CollectionUtils.isEmpty(elementsAnalysis) && !StringUtils.isEmpty(
                schemasCheckGptResult.getString("suggested_user_clarification"))) {
            // 存在未匹配的字段：发送指标判断、字段校验的结果给前端，展示校验结果

            sseSendService.asyncSendSCDetailAndPSTitle(question, false, question.isIfStream(), context);

            // Only "zh_TW" gets the Traditional Chinese hint; any other or null locale gets the
            // Simplified one.
            final String locale = context.getObject("question", Question.class).getLocale();

            // 获取相关问题，供前端展示
            final List<String> sentences = (List<String>) schemasCheckGptResult.getOrDefault("recommended_questions",
                    new ArrayList<>());

            // 构建回复内容
            final String reply = schemasCheckGptResult.getString("suggested_user_clarification") + '\n' + (
                    "zh_TW".equals(locale) ? "建議您打開追問模式進一步明確字段信息。"
                            : "建议您打开追问模式进一步明确字段信息。");

            // 提前结束流程
            return Output.finish("success", false).keep("sentences", sentences.stream().distinct().collect(
                    Collectors.toList())).keep("reply", reply);
        }

        log.info("字段校验成功");
        // 字段校验成功：发送指标判断、字段校验的结果给前端，展示校验结果
        sseSendService.asyncSendSCDetailAndPSTitle(question, true, question.isIfStream(), context);

        // Passes through with no new keys, so the pipeline continues to the next executor.
        return Output.through();
    }
}
