/*
 * Scores how well a question's tags fit an example's tags: both raw sets are split into structure
 * and element tags by the two enum filters, each layer gets Sat (share of question tags found in
 * the example) and Sup (share of example tags found in the question), and the two layer scores are
 * multiplied. The two private steps write into one shared MatchingResult, and both must run before
 * the final score is set from their outputs. Tags that match neither enum are dropped and have no
 * effect.
 */
package com.drarenor.chatbi.common.algorithm.tagMatching;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * 标签匹配算法类
 */
@Component
public class TagMatchingAlgorithm {

    /**
     * 计算问题标签与样例标签之间的匹配相似度
     *
     * @return 匹配结果
     */
    public MatchingResult calculateMatchingScore(Set<String> allQuestionTags,Set<String> allExampleTags) {
        // 1. 分离类型标签
        TagSet questionTags = new TagSet();
        // Null raw sets become empty layers, because the filters pass null through and the add
        // methods ignore it.
        questionTags.addStructureTags(StructureType.filter(allQuestionTags));
        questionTags.addElementTags(ElementType.filter(allQuestionTags));
        TagSet exampleTags = new TagSet();
        exampleTags.addStructureTags(StructureType.filter(allExampleTags));
        exampleTags.addElementTags(ElementType.filter(allExampleTags));

        MatchingResult result = new MatchingResult();

        // 2. 计算结构层相似度
        calculateStructureScore(questionTags, exampleTags, result);

        // 3. 计算元素层相似度
        calculateElementScore(questionTags, exampleTags, result);

        // 4. 计算最终得分 Score = S_structure * S_element
        result.setFinalScore(result.getStructureScore() * result.getElementScore());

        return result;
    }

    /**
     * 计算结构层相似度
     *
     * @param questionTags 用户输入的TagSet
     * @param exampleTags 样例的TagSet
     * @param result 匹配结果对象
     */
    private void calculateStructureScore(TagSet questionTags, TagSet exampleTags, MatchingResult result) {
        Set<String> qStruct = questionTags.getStructureTags();
        Set<String> dStruct = exampleTags.getStructureTags();

        // 边界条件处理
        if (qStruct.isEmpty()) {
            // 情况1: q_struct为空
            if (dStruct.isEmpty()) {
                // q_struct、d_struct都为空，则结构层得分为1
                result.setStructureSat(1.0);
                result.setStructureSup(1.0);
            } else {
                // q_struct为空，d_struct不为空，则结构层得分为0
                result.setStructureSat(0.0);
                result.setStructureSup(0.0);
            }
        } else if (dStruct.isEmpty()) {
            // 情况2: q_struct不为空，d_struct为空
            result.setStructureSat(0.0);
            result.setStructureSup(0.0);
        } else {
            // 情况3: q_struct、d_struct均不为空，按交集计算Sat、Sup
            Set<String> intersection = questionTags.calculateStructureIntersection(exampleTags);

            // The intersection is built from fresh copies, so neither TagSet is changed by
            // computing it.
            if (intersection.isEmpty()) {
                // 没有交集，得分为0
                result.setStructureSat(0.0);
                result.setStructureSup(0.0);
            } else {
                // 使用标准公式计算Sat、Sup
                double sat = (double) intersection.size() / qStruct.size();
                double sup = (double) intersection.size() / dStruct.size();

                result.setStructureSat(sat);
                result.setStructureSup(sup);
            }
        }

        // 结构层最终得分计算：归一化因子100，S_struct = 100 * Sup + Sat
        double structureScore = 100.0 * result.getStructureSup() + result.getStructureSat();

        // Sup is weighted 100 times Sat, so covering all of the example's structure counts more
        // than covering the question's. Example: q {同环比, 占比}, d {同环比} gives Sat 0.5, Sup 1.0,
        // score 100.5; both empty gives 101; any case without overlap gives 0.
        result.setStructureScore(structureScore);
    }

    /**
     * 计算元素层相似度
     *
     * @param questionTags 用户输入的TagSet
     * @param exampleTags 样例的TagSet
     * @param result 匹配结果对象
     */
    private void calculateElementScore(TagSet questionTags, TagSet exampleTags, MatchingResult result) {
        Set<String> qElem = questionTags.getElementTags();
        Set<String> dElem = exampleTags.getElementTags();

        // 边界条件处理
        if (qElem.isEmpty()) {
            // 如果用户元素为空，给默认得分
            result.setElementSat(1.0);
            result.setElementSup(1.0);
        } else if (dElem.isEmpty()) {
            // 如果题库元素为空
            result.setElementSat(0.0);
            result.setElementSup(0.0);
        } else {
            // 计算交集
            Set<String> intersection = questionTags.calculateElementIntersection(exampleTags);

            if (intersection.isEmpty()) {
                result.setElementSat(0.0);
                result.setElementSup(0.0);
            } else {
                // 计算Sat、Sup
                double sat = (double) intersection.size() / qElem.size();
                double sup = (double) intersection.size() / dElem.size();

                result.setElementSat(sat);
                result.setElementSup(sup);
            }
        }

        // 元素层最终得分计算：归一化因子100，S_elem = 100 * Sat + Sup
        double elementScore = 100.0 * result.getElementSat() + result.getElementSup();
        // Here Sat carries the weight 100, the reverse of the structure layer. Example: q {求和, 分组,
        // 排序}, d {求和} gives Sat 1/3, Sup 1.0, score about 34.33. An empty question element set
        // scores 101 whatever the example holds, so it never blocks a match.
        result.setElementScore(elementScore);
    }
}
