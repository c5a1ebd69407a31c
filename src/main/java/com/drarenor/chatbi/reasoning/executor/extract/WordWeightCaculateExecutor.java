/*
 * Scores each word of the user's question by its place in a HanLP neural dependency parse and
 * passes the scores on as wordWeights. doProcess wraps the work in the pipeline's failure
 * assertion. caculateWeight4Words parses the text, then for each word multiplies a base of 1 by a
 * head bonus, a depth decay and a factor looked up from its dependency relation. It records each
 * word's name, relation and weight as a JSON object.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.exception.PipelineAssert;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.hankcs.hanlp.corpus.dependency.CoNll.CoNLLSentence;
import com.hankcs.hanlp.corpus.dependency.CoNll.CoNLLWord;
import com.hankcs.hanlp.dependency.nnparser.NeuralNetworkDependencyParser;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WordWeightCaculateExecutor implements Executor {

    @Override
    public Output doProcess(JSONObject context) {
        // Delegates to caculateWeight4Words through the assertion helper's tryCatch, supplying an
        // empty Output.through() as the fallback result.
        return PipelineAssert.PIPELINE_EXECUTE_FAIL_ASSERT.tryCatch(() -> caculateWeight4Words(context), Output.through());
    }

    private Output caculateWeight4Words(JSONObject context) {
        String text = context.getObject("question", Question.class).getMessage();
        NeuralNetworkDependencyParser parser = new NeuralNetworkDependencyParser();
        CoNLLSentence sentence = parser.parse(text);
        List<JSONObject> wordWeights = new ArrayList<>();
        for (CoNLLWord word : sentence) {
            double weight = 1;
            CoNLLWord temp = word;
            // 该词是否是句子的核心
            int distance = 0;
            // A word that is its own head gets a 1.5 bonus.
            if (word == word.HEAD) {
                weight *= 1.5;
            }
            // 计算该词的深度
            while (temp.HEAD != null && !temp.equals(temp.HEAD)) {
                // Depth is the number of HEAD links followed until reaching a word that has no
                // head or is its own head.
                temp = temp.HEAD;
                distance++;
            }
            // Each level of depth costs 10%, and the relation factor is applied after it; for
            // example, depth 2 with relation ATT gives 1 × 0.9² × 0.8 = 0.648.
            weight *= Math.pow(0.9, distance);

            // 根据词的关系赋予不同权重
            weight *= DEPREL.of(word.DEPREL).getWeight();

            double finalWeight = weight;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("word", word.NAME);
            jsonObject.put("deprel", word.DEPREL);
            jsonObject.put("weight", finalWeight);
            wordWeights.add(jsonObject);
        }

        // Logs every word object, one JSON string per line.
        log.info(wordWeights.stream().map(word-> word.toJSONString()).reduce((x, y) -> x + "\n" + y).get());

        return Output.through("wordWeights", wordWeights);
    }

    /**
     * Dependency relation labels with their weight factors; constants given no weight keep the 1.0
     * default, so only SBV, VOB, ATT, ADV, LAD, RAD and HED change a score.
     */
    enum DEPREL {
        UNKNOWN("未知", "unknown"),
        SBV("主谓关系", "subject-verb", 1.3),
        VOB("动宾关系", "verb-object", 1.3),
        IOB("间宾关系", "indirect-object"),
        FOB("前置宾语", "fronting-object"),
        DBL("兼语", "double"),
        ATT("定中关系", "attribute", 0.8),
        ADV("状中结构", "adverbial", 0.5),
        CMP("动补结构", "complement"),
        COO("并列关系", "coordinate"),
        POB("介宾关系", "preposition-object"),
        LAD("左附加关系", "left adjunct", 0.3),
        RAD("右附加关系", "right adjunct", 0.3),
        IS("独立结构", "independent structure"),
        WP("标点符号", "punctuation"),
        HED("核心关系", "head", 1.5);

        private final String name;
        private final String description;
        /**
         * Field initializers run before the constructor body, so the weight passed to the
         * three-argument constructor replaces this default.
         */
        private double weight = 1.0;

        DEPREL(String name, String description) {
            this.name = name;
            this.description = description;
        }

        DEPREL(String name, String description, double weight) {
            this.name = name;
            this.description = description;
            this.weight = weight;
        }

        /**
         * Compares the parser's label with the name field (the Chinese label), not with the
         * constant's identifier; an unmatched or null label falls back to UNKNOWN, whose weight is
         * 1.0.
         */
        public static DEPREL of(String name) {
            for (DEPREL value : values()) {
                if (value.name.equals(name)) {
                    return value;
                }
            }
            return UNKNOWN;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public double getWeight() {
            return weight;
        }
    }
}
