/*
 * Builds a text summary of how the question was understood and sends it out through
 * SseSendService. The summary holds the question's message and the names of the chosen datasets.
 * It then adds knowledge lines from several context lists, grouped into application, tenant and
 * personal-memory sections. The text is also stored in the context under
 * "questionAnalysic4Dataset" before sending. It runs only when "scelect_dataSet" is present, and
 * it adds nothing to the returned Output.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.sse.SseSendService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 拼接知识检索
 */
public class SendQuestionAnalysic4DataSetExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(SendQuestionAnalysic4DataSetExecutor.class);

    @Override
    public boolean onCondition(JSONObject context) {
        return context.containsKey("scelect_dataSet");
    }

    @Override
    public Output doProcess(JSONObject context) {

        Question question = context.getObject("question", Question.class);
        //将前面所有步骤的数据汇总拼接
        List<JSONObject> dataSets = (List<JSONObject>) context.getOrDefault("final_dataSet", new ArrayList<>());
        // This is List.toString, so the names keep their brackets: names A and B give "[A, B]", a
        // null name shows as "null", and an empty list gives "[]".
        String dataSetNames = dataSets.stream().map(metric ->
                metric.getString("datasetName")).collect(Collectors.toList()).toString();

        //汇总
        String questionAnalysic4Dataset = "我将问题理解为：" + question.getMessage() + "\n" + "将尝试用" + dataSetNames + "数据集进行回答";

        // 应用知识检索
        List<String> appKnowledgeStrs = new ArrayList<>();
        // 租户知识检索
        List<String> tenantKnowledgeStrs = new ArrayList<>();
        // 个人记忆
        List<String> personKnowledgeStrs = new ArrayList<>();
        //nounknowledges
        List<JSONObject> nounknowledges = (List<JSONObject>) context.getOrDefault("nounknowledgesFiltered", new ArrayList<>());
        // Each source list is optional. A missing key or an empty list adds nothing, and a section
        // that ends up empty is left out of the text entirely.
        if (CollectionUtils.isNotEmpty(nounknowledges)) {
            List<String> nounknowledgeStrs = nounknowledges.stream().map(nounknowledge -> {
                String standard_name = nounknowledge.getString("standard_name");
                // The entry format is standard_name, then " 同义词：" plus compare_field, then " 解释："
                // plus explanation, with each optional part dropped when it is empty. For example,
                // standard_name "GMV", compare_field "成交总额" and explanation "成交额" give "GMV
                // 同义词：成交总额 解释：成交额".
                String synonyms = StringUtils.isEmpty(nounknowledge.getString("compare_field")) ? "" : " 同义词：" + nounknowledge.getString("compare_field");
                // A synonym identical to the standard name would only repeat it, so it is removed.
                // With standard_name "GMV" and compare_field "GMV", the entry shrinks to "GMV"
                // plus any explanation.
                if (standard_name.equals(nounknowledge.getString("compare_field"))) {
                    synonyms = "";
                }
                String explanation = StringUtils.isEmpty(nounknowledge.getString("explanation")) ? "" : " 解释：" + nounknowledge.getString("explanation");
                // 将各部分拼接成一个字符串
                return standard_name + synonyms + explanation;
            }).collect(Collectors.toList());

            appKnowledgeStrs.addAll(nounknowledgeStrs);
        }
        //app_synonym_words
        List<JSONObject> appSynonymwords = (List<JSONObject>) context.getOrDefault("app_synonym_words", new ArrayList<>());
        if (CollectionUtils.isNotEmpty(appSynonymwords)) {
            List<String> appSynonymwordStrs = appSynonymwords.stream().map(appSynonymword -> {
                String standard_name = appSynonymword.getString("standard_name");
                String synonyms = StringUtils.isEmpty(appSynonymword.getString("compare_field")) ? "" : " 同义词：" + appSynonymword.getString("compare_field");
                if (standard_name.equals(appSynonymword.getString("compare_field"))) {
                    synonyms = "";
                }
                // Application synonym words use their entity_type as the explanation, not an
                // explanation field.
                String explanation = StringUtils.isEmpty(appSynonymword.getString("entity_type")) ? "" : " 解释：" + appSynonymword.getString("entity_type");
                // 将各部分拼接成一个字符串
                return standard_name + synonyms + explanation;
            }).collect(Collectors.toList());
            appKnowledgeStrs.addAll(appSynonymwordStrs);
        }
        //habitualknowledges
        List<JSONObject> habitualKnowledges = (List<JSONObject>) context.getOrDefault("habitualknowledgesFiltered", new ArrayList<>());
        if (CollectionUtils.isNotEmpty(habitualKnowledges)) {
            // Habitual knowledge contributes its raw "knowledge" text, with no synonym or
            // explanation formatting.
            List<String> habitualKnowledgeStrs = habitualKnowledges.stream()
                    .map(habitualKnowledge -> habitualKnowledge.getString("knowledge"))
                    .collect(Collectors.toList());
            appKnowledgeStrs.addAll(habitualKnowledgeStrs);
        }
        //tenant_synonym_words
        List<JSONObject> tenantSynonymWords = (List<JSONObject>) context.getOrDefault("tenant_synonym_words", new ArrayList<>());
        if (CollectionUtils.isNotEmpty(tenantSynonymWords)) {
            List<String> tenantSynonymWordStrs = tenantSynonymWords.stream().map(tenantSynonymWord -> {
                String standard_name = tenantSynonymWord.getString("standard_name");
                String synonyms = StringUtils.isEmpty(tenantSynonymWord.getString("compare_field")) ? "" : " 同义词：" + tenantSynonymWord.getString("compare_field");
                if (standard_name.equals(tenantSynonymWord.getString("compare_field"))) {
                    synonyms = "";
                }
                // This uses the same format as the application synonyms, but these lines go to the
                // separate tenant section.
                String explanation = StringUtils.isEmpty(tenantSynonymWord.getString("entity_type")) ? "" : " 解释：" + tenantSynonymWord.getString("entity_type");
                // 将各部分拼接成一个字符串
                return standard_name + synonyms + explanation;
            }).collect(Collectors.toList());
            tenantKnowledgeStrs.addAll(tenantSynonymWordStrs);
        }

        //personalKnowledges
        List<JSONObject> personalKnowledges = (List<JSONObject>) context.getOrDefault("personalKnowledges", new ArrayList<>());
        if (CollectionUtils.isNotEmpty(personalKnowledges)) {
            // Personal memories contribute only their "kgContent" text.
            List<String> personalKnowledgeStrs = personalKnowledges.stream()
                    .map(personalKnowledge -> personalKnowledge.getString("kgContent"))
                    .collect(Collectors.toList());
            personKnowledgeStrs.addAll(personalKnowledgeStrs);
        }

        // The sections are appended in a fixed order (application, tenant, memory). Each goes on
        // its own line, with its entries joined by commas.
        if (CollectionUtils.isNotEmpty(appKnowledgeStrs)) {
            questionAnalysic4Dataset += "\n应用知识检索：" + StringUtils.join(appKnowledgeStrs, ",");
        }

        if (CollectionUtils.isNotEmpty(tenantKnowledgeStrs)) {
            questionAnalysic4Dataset += "\n租户知识检索：" + StringUtils.join(tenantKnowledgeStrs, ",");
        }

        if (CollectionUtils.isNotEmpty(personKnowledgeStrs)) {
            questionAnalysic4Dataset += "\n记忆检索：" + StringUtils.join(personKnowledgeStrs, ",");
        }

        context.put("questionAnalysic4Dataset", questionAnalysic4Dataset);

        // The sender is fetched from the Spring context each time this runs.
        SseSendService sseSendService = SpringContextUtil.getBean(SseSendService.class);
        // The call gets the bracketed names string, the question's streaming flag and the context
        // that now holds the summary.
        sseSendService.asyncSendAQDetailAndSCTitle(question, dataSetNames, question.isIfStream(), context);

        return Output.through();
    }
}
