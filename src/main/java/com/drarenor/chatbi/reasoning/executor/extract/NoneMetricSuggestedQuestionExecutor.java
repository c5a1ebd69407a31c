/*
 * Suggests up to three similar questions when the dataset selection flag is set. It builds a
 * search parameter from the question text, app code condition, version and, when permission is
 * partial, the permitted dataset ids. It then runs the V2 or V1 similar-question retrieval, chosen
 * by product version. The highlighted question hits are ranked by how many mark tags each
 * contains. The pipeline finishes with the top three sentences and success set to false.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 在找不到数据集情况下，进行猜你想提问推荐
 */
public class NoneMetricSuggestedQuestionExecutor implements Executor {

    @Override
    public boolean onCondition(JSONObject context) {
        return  context.containsKey("scelect_dataSet");
    }




    /**
     * Limits the number of suggestions returned by doProcess.
     */
    private static int topK = 3;

    @Override
    public Output doProcess(JSONObject context) {

        String productVersion = context.getObject("question", Question.class).getProductVersion();
        // Every occurrence of "explain:" is removed before searching.
        String question = context.getObject("question", Question.class).getMessage().replace("explain:", "");
        JSONObject dslParam = new JSONObject();
        dslParam.put("question", question);
        dslParam.put("appCodesCondition", context.get("appCodesCondition"));
        dslParam.put("version", context.getString("version"));

        // 没有全部权限的时候
        if (context.containsKey("dataSets_all_permission") && !context.getBoolean("dataSets_all_permission")) {
            // A missing permission list yields an empty datasetIds list.
            List<JSONObject> dataSets_with_permission = (List<JSONObject>) context.getOrDefault("dataSets_with_permission", new ArrayList<JSONObject>());
            dslParam.put("datasetIds", dataSets_with_permission.stream().map(dataSet -> dataSet.getString("datasetId")).collect(Collectors.toList()));
        }

        // The flagship version uses V2; any other value, null included, uses V1.
        JSONObject tables = (ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion) ? Retrieve.MATCH_SIMILAR_QUESTION_V2 : Retrieve.MATCH_SIMILAR_QUESTION_V1).retrieve(dslParam);
        List<String> sentences = extractTopKQuestions(tables, topK);

        return Output.finish("sentences", sentences).keep("success",false);
    }

    /**
     * 提取前K个questions.question
     *
     * @param esResult Elasticsearch处理结果
     * @param topK 要获取的top K数量
     * @return 前K个questions.question的列表
     */
    public static List<String> extractTopKQuestions(JSONObject esResult, int topK) {
        List<QuestionScore> allQuestions = new ArrayList<>();

        // 获取hits数组
        JSONArray hits = esResult.getJSONObject("hits").getJSONArray("hits");

        // 遍历所有hits
        for (int i = 0; i < hits.size(); i++) {
            JSONObject hit = hits.getJSONObject(i);

            // 检查是否有highlight字段
            JSONObject highlight = hit.getJSONObject("highlight");
            // Hits without a questions.question highlight add nothing.
            if (highlight != null && highlight.containsKey("questions.question")) {

                // 获取questions.question数组
                JSONArray questions = highlight.getJSONArray("questions.question");

                // 遍历questions中的每个问题
                for (int j = 0; j < questions.size(); j++) {
                    String rawQuestion = questions.getString(j);

                    // 计算<mark>标签的数量
                    int markCount = countMarkTags(rawQuestion);

                    // 移除<mark>标签
                    String cleanQuestion = removeMarkTags(rawQuestion);

                    // For example, "<mark>sales</mark> by <mark>region</mark>" is stored as "sales
                    // by region" with score 2.
                    allQuestions.add(new QuestionScore(cleanQuestion, markCount));
                }
            }
        }

        // 按score降序排序，并取前topK个
        return allQuestions.stream()
                .sorted(Comparator.comparingInt(QuestionScore::getScore).reversed())
                .limit(topK)
                .map(QuestionScore::getQuestion)
                .collect(Collectors.toList());
    }

    /**
     * 计算字符串中<mark>标签的数量
     *
     * @param str 字符串
     * @return <mark>标签的数量
     */
    private static int countMarkTags(String str) {
        int count = 0;
        int index = 0;

        // Counts non-overlapping occurrences by resuming the search after each tag found.
        while ((index = str.indexOf("<mark>", index)) != -1) {
            count++;
            index += "<mark>".length();
        }

        return count;
    }

    /**
     * 移除字符串中的<mark>和</mark>标签
     *
     * @param str 字符串
     * @return 移除标签后的字符串
     */
    private static String removeMarkTags(String str) {
        // The regex drops both opening and closing mark tags and leaves any other markup in place.
        return str.replaceAll("</?mark>", "");
    }

    /**
     * 内部类，用于存储问题及其分数
     */
    private static class QuestionScore {
        private final String question;
        private final int score;
        
        public QuestionScore(String question, int score) {
            this.question = question;
            this.score = score;
        }
        
        public String getQuestion() {
            return question;
        }
        
        public int getScore() {
            return score;
        }
    }
}
