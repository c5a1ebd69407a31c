/*
 * Builds a prompt by choosing which prompt fragments to include for a version and a set of user
 * tags. Fragments of another version are dropped first. The rest fall into three groups:
 * always-included ones, rule fragments that share a tag with the user, and example fragments that
 * share a tag. Single-tag examples are all kept, while multi-tag examples are scored by
 * TagMatchingAlgorithm and only the best five with a positive score survive. Everything kept is
 * ordered by sort id and joined with newlines.
 */
package com.drarenor.chatbi.reasoning.prompt;

import com.drarenor.chatbi.common.algorithm.tagMatching.MatchingResult;
import com.drarenor.chatbi.common.algorithm.tagMatching.TagMatchingAlgorithm;
import com.drarenor.chatbi.common.util.SpringContextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicPromptEngine {

    private static final Logger log = LoggerFactory.getLogger(DynamicPromptEngine.class);

    /**
     * 生成动态Prompt
     *
     * @param version     提示片段的版本
     * @param userTags    用户的标签集合
     * @param promptNodes 所有可用的提示片段
     * @return 组装好的最终提示词字符串
     */
    public String generatePrompt(String version, Set<String> userTags, List<PromptNode> promptNodes) {
        // An empty or null node list yields an empty prompt without touching the version.
        if (CollectionUtils.isEmpty(promptNodes)) {
            return "";
        }

        // 第一步：过滤无效版本的节点
        promptNodes = promptNodes.stream()
                .filter(p -> StringUtils.isEmpty(p.getVersion())
                        || version.equals(p.getVersion()))
                .collect(Collectors.toList());

        // All nodes belonging to other versions leaves nothing to assemble.
        if (CollectionUtils.isEmpty(promptNodes)) {
            return "";
        }
        // 第二步：分类处理节点
        List<PromptNode> staticNodes = new ArrayList<>();
        List<PromptNode> ruleNodes = new ArrayList<>();
        List<PromptNode> exampleNodes = new ArrayList<>();

        // The dynamic-load flag is trimmed before comparison, so the node must have a non-null
        // flag. An empty userTags set admits no rule or example node, so only static nodes remain.
        for (PromptNode node : promptNodes) {
            // 1. 无条件引入：动态加载开关 = "否"
            if ("否".equals(node.getDynamicLoadEnabled().trim())) {
                staticNodes.add(node);
            }
            // 2. 规则类：模块非"示例"
            else if (!"示例".equals(node.getModule())) {
                // Admits a rule node when at least one of its tags appears among the user's tags.
                if (isTagMatch(node.getTags(), userTags)) {
                    ruleNodes.add(node);
                }
            }
            // 3. 示例类：模块为"示例"且标签有交集
            else {
                // For examples the intersection is computed but only its non-emptiness is used,
                // which is the same test as isTagMatch.
                Set<String> intersection = getIntersection(node.getTags(), userTags);
                if (!intersection.isEmpty()) {
                    exampleNodes.add(node);
                }
            }
        }
        List<PromptNode> processedExamples = processExamples(exampleNodes, userTags);
        // 第三步：合并所有符合条件的节点
        List<PromptNode> finalNodes = new ArrayList<>();
        finalNodes.addAll(staticNodes);
        finalNodes.addAll(ruleNodes);
        // Static, rule and example nodes are added in that order. The stable sort below keeps this
        // order among nodes with equal sort ids.
        finalNodes.addAll(processedExamples);
        // 第四步：按排序号排序
        finalNodes.sort(Comparator.comparingInt(PromptNode::getSortId));

        // 第五步：拼接内容
        return finalNodes.stream()
                .map(PromptNode::getContent)
                .collect(Collectors.joining("\n"));
    }

    /**
     * Single-tag examples reach here only after their one tag matched a user tag, so they are kept
     * without scoring.
     */
    private List<PromptNode> processExamples(List<PromptNode> exampleNodes, Set<String> userTags) {
        // 分离单标签和多标签示例
        List<PromptNode> singleTagExamples = new ArrayList<>();
        List<ScoredExample> multiTagExamples = new ArrayList<>();

        for (PromptNode node : exampleNodes) {
            if (node.getTags().size() == 1) {
                singleTagExamples.add(node);
            } else {
                // The scoring bean is fetched from the Spring context on each multi-tag example,
                // so this class works without being a bean itself.
                MatchingResult result = SpringContextUtil.getBean(TagMatchingAlgorithm.class)
                                                         .calculateMatchingScore(userTags, node.getTags());
                log.info("结构分 - 满足度: {}, 支撑度: {}, 结构分: {}\n"
                                + "要素分 - 满足度: {}, 支撑度: {}, 要素分: {}\n"
                                + "最终分数: {}, 匹配结果: {}, 标签:{}, 排序号:{}",
                        result.getStructureSat(),
                        result.getStructureSup(),
                        result.getStructureScore(),
                        result.getElementSat(),
                        result.getElementSup(),
                        result.getElementScore(),
                        result.getFinalScore(),
                        result.isMatching() ? "匹配成功" : "匹配失败",
                        node.getTags(),
                        node.getSortId());
                double score = result.getFinalScore();
                // A score of zero or below drops the example even though it shares a tag with the
                // user.
                if (score > 0) {
                    multiTagExamples.add(new ScoredExample(node, score));
                }
            }
        }

        // 取前5个多标签示例
        List<PromptNode> topNExamples = multiTagExamples.stream()
                                                        .sorted(Comparator.comparingDouble(ScoredExample::getScore).reversed())
                                                        .limit(5)
                                                        .map(ScoredExample::getNode)
                                                        .collect(Collectors.toList());

        // 合并结果
        List<PromptNode> result = new ArrayList<>();
        result.addAll(singleTagExamples);
        result.addAll(topNExamples);
        return result;
    }

    // 辅助类：带分数的示例
    private static class ScoredExample {

        private final PromptNode node;
        private final double score;

        public ScoredExample(PromptNode node, double score) {
            this.node = node;
            this.score = score;
        }

        public PromptNode getNode() {
            return node;
        }

        public double getScore() {
            return score;
        }
    }

    // 工具方法：标签匹配（至少一个标签共现）
    private boolean isTagMatch(Set<String> nodeTags, Set<String> userTags) {
        // True when the two sets share at least one element.
        return !Collections.disjoint(nodeTags, userTags);
    }

    // 工具方法：获取标签交集
    private Set<String> getIntersection(Set<String> set1, Set<String> set2) {
        // Copies set1 so that neither input set is changed.
        Set<String> result = new HashSet<>(set1);
        result.retainAll(set2);
        return result;
    }
}
