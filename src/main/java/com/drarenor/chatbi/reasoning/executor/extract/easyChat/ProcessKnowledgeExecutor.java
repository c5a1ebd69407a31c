/*
 * Turns the knowledge attached to a question into prompt-ready text. Noun knowledge entries become
 * a table with business definition, data explanation and synonym columns, plus one sentence for
 * each entry that has synonyms. Habitual knowledge entries become a one-column table. Both tables
 * are rendered with StringUtil.convertArrayToMarkdown, and the raw lists are passed on beside
 * them.
 */
package com.drarenor.chatbi.reasoning.executor.extract.easyChat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.util.StringUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessKnowledgeExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(ProcessKnowledgeExecutor.class);

    @Override
    public Output doProcess(JSONObject inputs) {
        Question question = inputs.getObject("question", Question.class);
        JSONObject knowledge = question.getKnowledge();
        // Without knowledge no outputs are added, so later steps see none of these keys.
        if (MapUtils.isEmpty(knowledge)) {
            return Output.through();
        }
        List<JSONObject> habitualknowledges = (List<JSONObject>) knowledge.getOrDefault("allHabitualknowledges", new ArrayList<>());
        List<JSONObject> nounknowledges = (List<JSONObject>) knowledge.getOrDefault("allNounknowledges", new ArrayList<>());
        JSONArray nounknowledgesParam = new JSONArray();
        String nounKnowledgesStr = "";
        for (JSONObject nounknowledge : nounknowledges) {
            JSONObject nounknowledgeParam = new JSONObject();
            nounknowledgeParam.put("业务定义", nounknowledge.get("standard_name"));
            nounknowledgeParam.put("数据解释", nounknowledge.get("explanation"));
            nounknowledgeParam.put("同义词", nounknowledge.get("compare_field"));
            nounknowledgesParam.add(nounknowledgeParam);

            // Only entries with a non-null synonyms value add a sentence, and the sentence uses
            // compare_field as the synonym text. standard_name A with compare_field X gives
            // "A的同义词是X,".
            if (Objects.nonNull(nounknowledge.get("synonyms"))) {
                nounKnowledgesStr = nounKnowledgesStr + nounknowledge.get("standard_name").toString() + "的同义词是" + nounknowledge.get("compare_field") + ",";
            }
        }
        // Drops the comma after the last sentence, so two entries give "A的同义词是X,B的同义词是Y".
        if (nounKnowledgesStr.endsWith(",")) {
            nounKnowledgesStr = nounKnowledgesStr.substring(0, nounKnowledgesStr.length() - 1);
        }

        JSONArray habitualknowledgesParam = new JSONArray();
        for (JSONObject habitualknowledge : habitualknowledges) {
            JSONObject habitualknowledgeParam = new JSONObject();
            habitualknowledgeParam.put("习惯知识", habitualknowledge.get("knowledge"));
            habitualknowledgesParam.add(habitualknowledgeParam);
        }
        Output through = Output.through();
        // 拼接的同义词说明单独输出
        if (StringUtils.isNotEmpty(nounKnowledgesStr)) {
            // The key is absent, not empty, when no entry had synonyms.
            through.keep("nounknowledgesAppend", nounKnowledgesStr);
        }
        // The filtered keys carry the input lists as received, while the keys below carry their
        // Markdown forms.
        through.keep("nounknowledgesFiltered", nounknowledges);
        through.keep("habitualknowledgesFiltered", habitualknowledges);
        through.keep("nounknowledges", StringUtil.convertArrayToMarkdown(nounknowledgesParam));
        through.keep("habitualknowledges", StringUtil.convertArrayToMarkdown(habitualknowledgesParam));
        return through;
    }
}
