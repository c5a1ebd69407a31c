/*
 * Turns the model's question planning reply into a QuestionPlanningRes. It reads
 * query_generation's total_title as the planning topic, maps each sub_boards item to a
 * PlanningQuestionRetrun with its query, dataset ids and title, and copies the metrics from
 * indicator_mining. Text goes through Traditional Chinese conversion when the request locale is
 * "zh_TW".
 */
package com.drarenor.chatbi.reasoning.executor.extract.pptGeneration;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.PlanningQuestionRetrun;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.QuestionPlanningReq;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.QuestionPlanningRes;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryGenerationAfterProcesser implements Executor {
    private static final Logger log = LoggerFactory.getLogger(QueryGenerationAfterProcesser.class);

    @Override
    public Output doProcess( JSONObject context) {
        QuestionPlanningRes res = new QuestionPlanningRes();
        try {
            JSONObject query_generation = context.getJSONObject("query_generation");
            QuestionPlanningReq questionPlanningReq=context.getObject("questionPlanningReq", QuestionPlanningReq.class);
            // sub_boards is cast unchecked; its items are read as JSONObject inside the mapping
            // below.
            List<JSONObject> sub_boards = (List<JSONObject>) query_generation.get("sub_boards");
            res.setPlanningTopic("zh_TW".equals(questionPlanningReq.getLocale()) ? ZhConverterUtil.toTraditional(query_generation.getString("total_title")) : query_generation.getString("total_title"));
            List<PlanningQuestionRetrun> planningQuestions = sub_boards.stream().map(sub_board -> {
                PlanningQuestionRetrun planningQuestion = new PlanningQuestionRetrun();
                planningQuestion.setQuestion("zh_TW".equals(questionPlanningReq.getLocale()) ? ZhConverterUtil.toTraditional(sub_board.getString("query")) : sub_board.getString("query"));
                // The dataset entry is passed on as a raw list without checking its element type.
                planningQuestion.setDatasetIds((List) sub_board.get("dataset"));
                planningQuestion.setTitle("zh_TW".equals(questionPlanningReq.getLocale()) ? ZhConverterUtil.toTraditional(sub_board.getString("title")) : sub_board.getString("title"));
                return planningQuestion;
            }).collect(Collectors.toList());
            res.setPlanningQuestions(planningQuestions);
            //指标
            JSONObject indicator_mining = context.getJSONObject("indicator_mining");
            // Metrics are taken from indicator_mining, not from the model's reply.
            res.setMeasures(indicator_mining.getJSONArray("metrics"));
        }catch (Exception e){
            log.error("生成问句异常");
            return Output.finish("success", false).keep("reply","message.scrumbi.ppt.generation.error");
        }
        return Output.through("questionPlanningRes",res);
    }
}
