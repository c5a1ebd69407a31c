/*
 * Clears a step's LIMIT when it reads [0, 0] and returns true if any step was changed.
 */
package com.drarenor.chatbi.reasoning.optimizer.rule;

import com.drarenor.chatbi.reasoning.optimizer.ast.StepNode;

import java.util.List;

/**
 * R3: 移除L子句规则
 * 
 * 仅处理以下"必然为空"的模式:
 *  - L 为 [0,0]
 *
 */
public class R3RemoveLRule implements OptimizationRule {

    @Override
    public boolean apply(List<StepNode> steps) {
        boolean changed = false;
        
        for (StepNode step : steps) {
            List<Integer> limit = step.getL();
            
            // 检查limit字段，如果包含[0,0]则移除L子句
            if (limit != null && limit.size() >= 2 && limit.get(0) == 0 && limit.get(1) == 0) {
                // Only the first two entries are compared, after unboxing, so [0, 0, 5] also
                // matches while [0] does not.
                step.setL(null);
                changed = true;
            }
        }
        
        return changed;
    }

    @Override
    public String getName() {
        return "R3: L为[0,0] → 移除L子句";
    }
}
