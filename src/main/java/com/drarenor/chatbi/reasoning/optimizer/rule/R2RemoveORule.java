package com.drarenor.chatbi.reasoning.optimizer.rule;

import com.drarenor.chatbi.reasoning.optimizer.ast.StepNode;
import com.drarenor.chatbi.reasoning.optimizer.ast.WNode;

import java.util.List;
import java.util.Map;

/**
 * R2: 单行结果删除排序规则
 * 
 * 如果最终结果已能保证只有 1 行（如 W 精确定位唯一记录），则删除多余 ORDER BY。
 * L 按 O 的顺序取行（如 L=[0,1] 取排序后的前几行），有 L 时 O 决定取到哪些行，不能删除。
 * 
 * 识别规则:
 *  - 检查结果是否保证只有1行:
 *    - W条件精确定位到唯一记录 (如 id eq 1001 等主键/唯一值过滤)
 *  - 如果满足上述条件且没有L,则移除O子句
 */
public class R2RemoveORule implements OptimizationRule {

    /**
     * Steps are changed in place. The result is true if any step lost its O.
     */
    @Override
    public boolean apply(List<StepNode> steps) {
        boolean changed = false;
        
        for (StepNode step : steps) {
            List<String> orderBy = step.getO();
            WNode whereClause = step.getW();
            List<Integer> limit = step.getL();
            
            // 检查ORDER BY是否存在且结果是否保证只有1行
            if (orderBy != null && !orderBy.isEmpty() && whereClause != null && 
                isSingleRowResult(whereClause, limit)) {
                
                // null so later rules see O as absent.
                step.setO(null);
                changed = true;
            }
        }
        
        return changed;
    }
    
    /**
     * 检查结果是否保证只有1行
     * 
     * @param whereClause WHERE子句
     * @param limit LIMIT/OFFSET子句
     * @return 结果是否保证只有1行
     */
    private boolean isSingleRowResult(WNode whereClause, List<Integer> limit) {
        // 情况1: 有L时按O的顺序取行, 如 L=[0,1] 的第一行取决于排序, 所以O必须保留
        if (limit != null && !limit.isEmpty()) {
            return false;
        }
        
        // 情况2: W精确定位到唯一记录的简单检查
        Map<String, Object> conditions = whereClause.getConditions();
        if (conditions != null) {
            // 检查主键或唯一字段的精确过滤
            if (conditions.containsKey("id eq")) {
                return true;
            }
            if (conditions.containsKey("unique_field eq")) {
                return true;
            }
        }
        
        return false;
    }

    @Override
    public String getName() {
        return "R2: W精筛 → 移除O子句";
    }
}
