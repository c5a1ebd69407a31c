/*
 * Parses a solution-step DSL string into a list of StepNode, rewrites that list in place by
 * applying eight rules until none reports a change, and wraps the result back into a JSON object
 * under "step". The rule list is filled once in the constructor, and its order is the priority
 * optimize follows. parseDsl skips the rules and returns the parsed form alone.
 */
package com.drarenor.chatbi.reasoning.optimizer;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.optimizer.ast.StepNode;
import com.drarenor.chatbi.reasoning.optimizer.parser.SolutionStepParser;
import com.drarenor.chatbi.reasoning.optimizer.rule.OptimizationRule;
import com.drarenor.chatbi.reasoning.optimizer.rule.R1FilterGClauseRule;
import com.drarenor.chatbi.reasoning.optimizer.rule.R2RemoveORule;
import com.drarenor.chatbi.reasoning.optimizer.rule.R3RemoveLRule;
import com.drarenor.chatbi.reasoning.optimizer.rule.R4RemoveRedundantWFilterRule;
import com.drarenor.chatbi.reasoning.optimizer.rule.R5RemoveSortedFieldRule;
import com.drarenor.chatbi.reasoning.optimizer.rule.R6RemoveUnreferencedFieldsRule;
import com.drarenor.chatbi.reasoning.optimizer.rule.R7OptimizeJoinTypeRule;
import com.drarenor.chatbi.reasoning.optimizer.rule.R8MergeStepsRule;

import java.util.ArrayList;
import java.util.List;

/**
 * SolutionStep 优化器
 * 负责将DSL解析为AST，应用优化规则，然后转换回DSL
 */
public class SolutionStepOptimizer {

    private final SolutionStepParser parser = new SolutionStepParser();
    /**
     * Order matters: after any change optimize restarts at index 0, so earlier rules get another
     * pass before later ones run.
     */
    private final List<OptimizationRule> rules = new ArrayList<>();

    public SolutionStepOptimizer() {
        // 按照既定的优化规则顺序添加规则
        registerRules();
    }

    /**
     * 注册优化规则（按规则编号顺序）
     */
    private void registerRules() {
        // 规则的执行顺序: 1->2->3->4->5->6->7->8
        rules.add(new R1FilterGClauseRule());
        rules.add(new R2RemoveORule());
        rules.add(new R3RemoveLRule());
        rules.add(new R4RemoveRedundantWFilterRule());
        rules.add(new R5RemoveSortedFieldRule());
        rules.add(new R6RemoveUnreferencedFieldsRule());
        rules.add(new R7OptimizeJoinTypeRule());
        rules.add(new R8MergeStepsRule());
    }

    /**
     * 解析DSL字符串为JSON对象
     *
     * @param dsl 原始DSL字符串
     * @return 解析后的JSON对象
     */
    public JSONObject parseDsl(String dsl) throws Exception {
        // Each call parses into its own step list, so separate calls do not share steps.
        List<StepNode> steps = parser.parse(dsl);
        return convertToDsl(steps);
    }

    /**
     * 优化DSL
     *
     * @param dsl 原始DSL字符串
     * @return 优化后的DSL JSON对象
     */
    public JSONObject optimize(String dsl) throws Exception {
        // 解析为AST
        List<StepNode> steps = parser.parse(dsl);

        // 应用优化规则
        boolean changed;
        // Each pass stops at the first rule returning true and starts again from the first rule;
        // the loop ends only after a full pass where every rule returns false. For example, if R3
        // changes the steps, R1 and R2 run again before R4 is tried.
        do {
            changed = false;
            for (OptimizationRule rule : rules) {
                if (rule.apply(steps)) {
                    changed = true;
                    break; // 重新开始应用规则
                }
            }
        } while (changed);

        // 转换回DSL
        return convertToDsl(steps);
    }

    /**
     * 将AST转换为DSL JSON对象
     */
    private JSONObject convertToDsl(List<StepNode> steps) {
        JSONObject json = new JSONObject();
        // The StepNode list itself is stored rather than converted to JSON objects; fastjson
        // serializes it when the result is printed or written.
        json.put("step", steps);
        return json;
    }
}
