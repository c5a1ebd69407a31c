package com.drarenor.chatbi.reasoning.optimizer.rule;

import com.drarenor.chatbi.reasoning.optimizer.ast.StepNode;

import java.util.List;

/**
 * 优化规则接口
 * 所有优化规则必须实现此接口
 */
public interface OptimizationRule {
    
    /**
     * 应用优化规则
     * 
     * @param steps Steps AST列表
     * @return 是否修改了表达式
     */
    boolean apply(List<StepNode> steps);
    
    /**
     * 获取规则名称
     * 
     * @return 规则名称
     */
    String getName();
}
