/*
 * Picks the noun and habitual knowledge entries that apply to the datasets chosen so far and turns
 * them into markdown tables and a synonym sentence for later prompt steps. The standard edition
 * skips the step entirely. The "filter_knowledge_type" value decides which dataset ids count: the
 * permission-filtered datasets, the "final_dataSet" list, or none for any other value. With no
 * ids, only entries whose scope is ALL survive. Both knowledge lists go through the same scope
 * rule before being formatted, and the filtered lists are also output unchanged for later use.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.EffectivescopeEnum;
import com.drarenor.chatbi.common.enums.FilterKnowLedgeTypeEnum;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.common.util.StringUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class FilterAllUsefulKnowledgeExecutor implements Executor {


    @Override
    public Output doProcess(JSONObject context) {
        String productVersion = context.getObject("question", Question.class).getProductVersion();
        // Returning a bare through() here means none of this step's knowledge keys are produced
        // for the standard edition.
        if (ProductVersionEnum.STANDARD_EDITION.getCode().equals(productVersion)) {
            return Output.through();
        }
        List<JSONObject> needStreamKnowledges = new ArrayList<>();
        context.getObject("question", Question.class).getMessage().replace("explain:", "");
        String filterKnowledgeType = context.getString("filter_knowledge_type");
        List<String> dataSetIds = new ArrayList<>();
        // MATCH_TABLE_FIRST reads the output of DataSetPermissionFilterExecutor, and
        // MATCH_TABLE_SECOND reads the later "final_dataSet" selection.
        if (FilterKnowLedgeTypeEnum.MATCH_TABLE_FIRST.getCode().equals(filterKnowledgeType)) {
            List<JSONObject> dataSets_with_permission = (List<JSONObject>) context.getOrDefault("dataSets_with_permission", new ArrayList<>());
            dataSetIds = dataSets_with_permission.stream().map(final_dataset -> final_dataset.getString("datasetId")).collect(Collectors.toList());
        } else if (FilterKnowLedgeTypeEnum.MATCH_TABLE_SECOND.getCode().equals(filterKnowledgeType)) {
            List<JSONObject> finalDatasets = (List<JSONObject>) context.getOrDefault("final_dataSet", new ArrayList<>());
            dataSetIds = finalDatasets.stream().map(final_dataset -> final_dataset.getString("datasetId")).collect(Collectors.toList());
        }
        List<JSONObject> habitualknowledges = (List<JSONObject>) context.getOrDefault("allHabitualknowledges", new ArrayList<>());
        // The lambdas below need an effectively final variable, and dataSetIds is reassigned
        // above.
        List<String> finalDataSetIds = dataSetIds;
        // An ALL-scope entry is always kept. A PART-scope entry is kept if any of its datasetIds
        // is among the chosen ids, so [A,B] against [B,C] is kept and [D] is dropped. Any other
        // scope is dropped. PART entries are expected to carry a datasetIds list.
        habitualknowledges = habitualknowledges.stream().filter(habitualknowledge -> {
            //如果知识库知识生效范围是全部那么就可以被采用并添加到流内
            if (EffectivescopeEnum.ALL.getCode().equals(habitualknowledge.getString("effectiveScope"))) {
                return true;
            }
            //如果知识库知识生效范围是部分那么就在指定的知识范围进行过滤
            if (EffectivescopeEnum.PART.getCode().equals(habitualknowledge.getString("effectiveScope"))) {
                List<String> habitualknowledgeDataSetIds = habitualknowledge.getObject("datasetIds", List.class);
                for (String dataSetId : habitualknowledgeDataSetIds) {
                    if (finalDataSetIds.contains(dataSetId)) {
                        return true;
                    }
                }
            }
            return false;
        }).collect(Collectors.toList());
        needStreamKnowledges.addAll(habitualknowledges);
        List<JSONObject> nounknowledges = (List<JSONObject>) context.getOrDefault("allNounknowledges", new ArrayList<>());
        // Noun knowledge follows the same scope rule as the habitual knowledge above.
        nounknowledges = nounknowledges.stream().filter(nounknowledge -> {
            //如果知识库知识生效范围是全部那么就可以被采用并添加到流内
            if (EffectivescopeEnum.ALL.getCode().equals(nounknowledge.getString("effectiveScope"))) {
                return true;
            }
            //如果知识库知识生效范围是部分那么就在指定的知识范围进行过滤
            if (EffectivescopeEnum.PART.getCode().equals(nounknowledge.getString("effectiveScope"))) {
                List<String> nounknowledgeDataSetIds = nounknowledge.getObject("datasetIds", List.class);
                for (String dataSetId : nounknowledgeDataSetIds) {
                    if (finalDataSetIds.contains(dataSetId)) {
                        return true;
                    }
                }
            }
            return false;
        }).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(nounknowledges)) {
            List<JSONObject> needStreamNounKnowledges = nounknowledges.stream().filter(nounknowledge -> {
                // A noun entry is left out when it has no explanation and either no compare_field
                // or a compare_field equal to its standard_name. For example, standard_name
                // "sales" with compare_field "sales" and no explanation is dropped.
                if (StringUtils.isEmpty(nounknowledge.getString("explanation")) && (StringUtils.isEmpty(nounknowledge.getString("compare_field")) || nounknowledge.getString("standard_name").equals(nounknowledge.getString("compare_field")))) {
                    return false;
                }
                return true;
            }).collect(Collectors.toList());
            needStreamKnowledges.addAll(needStreamNounKnowledges);
        }
        JSONArray nounknowledgesParam = new JSONArray();
        String nounKnowledgesStr = "";
        // The table is built from every scope-filtered noun entry, not only the subset chosen for
        // streaming above.
        for (JSONObject nounknowledge : nounknowledges) {
            JSONObject nounknowledgeParam = new JSONObject();
            nounknowledgeParam.put("业务定义", nounknowledge.get("standard_name"));
            nounknowledgeParam.put("数据解释", nounknowledge.get("explanation"));
            nounknowledgeParam.put("同义词", nounknowledge.get("compare_field"));
            nounknowledgesParam.add(nounknowledgeParam);
            // The sentence is only added for entries that have a "synonyms" value, but the text
            // uses compare_field. For example, standard_name X with compare_field Y adds
            // "X的同义词是Y,".
            if (Objects.nonNull(nounknowledge.get("synonyms"))) {
                nounKnowledgesStr = nounKnowledgesStr + nounknowledge.get("standard_name").toString() + "的同义词是" + nounknowledge.get("compare_field") + ",";
            }
        }
        // Drops the last separator, so "A的同义词是B,C的同义词是D," becomes "A的同义词是B,C的同义词是D".
        if (nounKnowledgesStr.endsWith(",")) {
            nounKnowledgesStr = nounKnowledgesStr.substring(0, nounKnowledgesStr.length() - 1);
        }
        JSONArray habitualknowledgesParam = new JSONArray();
        // Each habitual entry becomes a one-column row holding only its "knowledge" text.
        for (JSONObject habitualknowledge : habitualknowledges) {
            JSONObject habitualknowledgeParam = new JSONObject();
            habitualknowledgeParam.put("习惯知识", habitualknowledge.get("knowledge"));
            habitualknowledgesParam.add(habitualknowledgeParam);
        }
        Output through = Output.through();
        // "nounknowledgesAppend" is only set when at least one synonym sentence was built, so
        // later steps may find it missing.
        if (StringUtils.isNotEmpty(nounKnowledgesStr)) {
            through.keep("nounknowledgesAppend", nounKnowledgesStr);
        }
        through.keep("nounknowledgesFiltered", nounknowledges);
        through.keep("habitualknowledgesFiltered", habitualknowledges);
        through.keep("nounknowledges", StringUtil.convertArrayToMarkdown(nounknowledgesParam));
        through.keep("habitualknowledges", StringUtil.convertArrayToMarkdown(habitualknowledgesParam));
        return through;
    }

}
