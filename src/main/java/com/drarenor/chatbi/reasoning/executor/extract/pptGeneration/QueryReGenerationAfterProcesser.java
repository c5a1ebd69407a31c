/*
 * Post-processes a regenerated question plan and returns it under "questionPlanningRes" with the
 * request's measures passed through unchanged. It reads the request from "questionReGenarateReq"
 * and the parsed model result from "query_generation" in the shared context. Questions the user
 * locked (status 1) are kept first. New sub-board queries that repeat any earlier question are
 * dropped, and the rest fill the list up to 10. Any exception during this work ends the pipeline
 * with success false and an error message key.
 */
package com.drarenor.chatbi.reasoning.executor.extract.pptGeneration;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.PlanningQuestionRetrun;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.QuestionReGenerateReq;
import com.drarenor.chatbi.beans.pojos.pPTGeneration.QuestionReGenerateRes;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryReGenerationAfterProcesser implements Executor {
    private static final Logger log = LoggerFactory.getLogger(QueryReGenerationAfterProcesser.class);


    @Override
    public Output doProcess(JSONObject context) {
        // The request is read under the key spelled "questionReGenarateReq", the same key the
        // prompt executor reads, so both must keep this spelling.
        QuestionReGenerateReq req = context.getObject("questionReGenarateReq", QuestionReGenerateReq.class);
        List<String> measures = req.getMeasures();
        QuestionReGenerateRes res = new QuestionReGenerateRes();
        try {
            List<PlanningQuestionRetrun> planningQuestions = new ArrayList<>();
            // Only questions with status 1 (locked) are copied, each into a fresh object with just
            // datasetIds, question and title set; for locale "zh_TW" the text is converted to
            // traditional script, otherwise it is copied as is.
            List<PlanningQuestionRetrun> lockPlanningQuestions = req.getPlanningQuestions().stream().filter(planningQuestion -> 1 == planningQuestion.getStatus()).map(planningQuestion -> {
                PlanningQuestionRetrun planningQuestionRetrun = new PlanningQuestionRetrun();
                planningQuestionRetrun.setDatasetIds(planningQuestion.getDatasetIds());
                //判断是否中文繁体
                planningQuestionRetrun.setQuestion("zh_TW".equals(req.getLocale()) ? ZhConverterUtil.toTraditional(planningQuestion.getQuestion()) : planningQuestion.getQuestion());
                planningQuestionRetrun.setTitle("zh_TW".equals(req.getLocale()) ? ZhConverterUtil.toTraditional(planningQuestion.getTitle()) : planningQuestion.getTitle());
                return planningQuestionRetrun;
            }).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(lockPlanningQuestions)) {
                planningQuestions.addAll(lockPlanningQuestions);
            }
            // Every earlier question, locked or not, is added in both traditional and simplified
            // form, so a model query written in either script still counts as a repeat and is
            // filtered out below.
            List<String> alreadyGenerateQuestions = req.getPlanningQuestions().stream().map(planningQuestion ->
                    ZhConverterUtil.toTraditional(planningQuestion.getQuestion())).collect(Collectors.toList());
            alreadyGenerateQuestions.addAll(req.getPlanningQuestions().stream().map(planningQuestion ->
                    ZhConverterUtil.toSimple(planningQuestion.getQuestion())).collect(Collectors.toList()));
            JSONObject query_generation = context.getJSONObject("query_generation");
            // Each sub-board must carry "query", "title" and a "dataset" list; the query becomes
            // the question and the dataset list becomes datasetIds.
            List<JSONObject> sub_boards = (List<JSONObject>) query_generation.get("sub_boards");
            List<PlanningQuestionRetrun> reGeneratePlanningQuestions = sub_boards.stream()
                    .filter(sub_board -> !alreadyGenerateQuestions.contains(sub_board.getString("query"))).map(sub_board -> {
                        PlanningQuestionRetrun planningQuestion = new PlanningQuestionRetrun();
                        planningQuestion.setQuestion("zh_TW".equals(req.getLocale()) ? ZhConverterUtil.toTraditional
                                (sub_board.getString("query")) : sub_board.getString("query"));
                        planningQuestion.setDatasetIds((List<String>) sub_board.get("dataset"));
                        planningQuestion.setTitle("zh_TW".equals(req.getLocale()) ? ZhConverterUtil.toTraditional
                                (sub_board.getString("title")) : sub_board.getString("title"));
                        return planningQuestion;
                    }).collect(Collectors.toList());
            // Caps the total at 10 with locked questions first: 3 locked and 12 new keeps the
            // first 7 new for 10 in all, while 3 locked and 5 new keeps all 5 for 8 in all.
            if (reGeneratePlanningQuestions.size() >= (10 - lockPlanningQuestions.size())) {
                planningQuestions.addAll(reGeneratePlanningQuestions.subList(0, 10 - lockPlanningQuestions.size()));
            } else
                planningQuestions.addAll(reGeneratePlanningQuestions);
            res.setPlanningQuestions(planningQuestions);
            res.setMeasures(measures);
        } catch (Exception e) {
            log.error("重新生成问句异常");
            // Returns a message key as the reply rather than literal text; the exception itself is
            // not logged.
            return Output.finish("success", false).keep("reply", "message.scrumbi.ppt.regeneration.error");
        }
        return Output.through("questionPlanningRes", res);
    }
}
