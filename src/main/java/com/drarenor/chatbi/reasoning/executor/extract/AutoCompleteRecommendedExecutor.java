/*
 * Runs only when the context has "scelect_metric". It chooses which GPT output to read from the
 * context by dataset selection and product version, then reads that output's
 * "recommendation_question" string array. Each sentence is converted to traditional or simplified
 * Chinese by the question's locale and passed on as "sentences".
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoCompleteRecommendedExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(AutoCompleteRecommendedExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_metric");
    }

    @Override
    public Output doProcess(JSONObject context) {
        // Key of the GPT output in the context. With a dataset selected, the standard edition
        // reads "Autocomplete_Rec_V1" and the flagship version reads "Autocomplete_Rec_V2"; every
        // other case reads "Autocomplete_Rec" unchanged.
        String autoCompleteRecommendedGptName = "Autocomplete_Rec";
        Question question = context.getObject("question", Question.class);
        String productVersion = question.getProductVersion();

        // 已选数据集时按产品版本选择对应的GPT输出
        if (context.containsKey("scelect_dataSet") && ProductVersionEnum.STANDARD_EDITION.getCode().equals(productVersion)) {
            autoCompleteRecommendedGptName = autoCompleteRecommendedGptName + "_V1";
        } else if (context.containsKey("scelect_dataSet") && ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)) {
            autoCompleteRecommendedGptName = autoCompleteRecommendedGptName + "_V2";
        }
        JSONObject result = context.getJSONObject(autoCompleteRecommendedGptName);
        log.info("gpt output auto complete recommended {}", result);

        List<String> sentences = new ArrayList<>();
        try {
            // A missing output or an empty array ends the step with no "sentences" key at all.
            if (Objects.isNull(result) || CollectionUtils.isEmpty(result.getJSONArray("recommendation_question"))) {
                log.info("获取推荐问句的GPT输出的例句为空");
                return Output.through();
            }
            String locale = context.getObject("question", Question.class).getLocale();
            JSONArray jsonArray = result.getJSONArray("recommendation_question");
            for (Object str : jsonArray) {
                // Each element is cast to String. A non-string element throws, the catch below
                // logs it, and the sentences gathered before it are still returned.
                String sentence = (String) str;
                // Only "zh_TW" gives traditional characters; any other locale, including null,
                // gives simplified.
                sentences.add("zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(sentence) : ZhConverterUtil.toSimple(sentence));
            }
        } catch (Exception e) {
            log.error("获取推荐问句的GPT输出的例句异常", e);
        }
        return Output.through("sentences", sentences);
    }
}
