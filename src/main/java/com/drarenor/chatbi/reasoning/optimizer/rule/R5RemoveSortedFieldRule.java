/*
 * Removes from each step's ORDER BY any entry whose field is also in its GROUP BY and keeps the
 * rest of O in order. Steps lacking either clause are skipped, and apply returns true if any O
 * changed.
 */
package com.drarenor.chatbi.reasoning.optimizer.rule;

import com.drarenor.chatbi.reasoning.optimizer.ast.StepNode;

import java.util.ArrayList;
import java.util.List;

/**
 * R5: 移除已排序字段规则
 * 
 * 如果G里某字段已经被排好序，且O也按该字段排序，则删除该字段
 * 
 */
public class R5RemoveSortedFieldRule implements OptimizationRule {

    @Override
    public boolean apply(List<StepNode> steps) {
        boolean changed = false;
        
        for (StepNode step : steps) {
            List<String> orderBy = step.getO();
            List<String> groupBy = step.getG();
            
            // 如果ORDER BY和GROUP BY都存在
            if (orderBy != null && !orderBy.isEmpty() && groupBy != null && !groupBy.isEmpty()) {
                List<String> newOrderBy = new ArrayList<>();
                
                // 检查ORDER BY中的字段是否在GROUP BY中已经有序
                for (String field : orderBy) {
                    boolean isInGroupBy = false;
                    
                    // 提取字段名(不包括ASC/DESC)
                    String baseField = field.replace(" DESC", "").replace(" ASC", "");
                    
                    // Suffixes are stripped case-sensitively, so "region DESC" matches the G field
                    // region, but "region desc" does not and stays in O.
                    for (String groupField : groupBy) {
                        if (groupField.equals(baseField)) {
                            isInGroupBy = true;
                            break;
                        }
                    }
                    
                    // 如果字段不在GROUP BY中，保留在ORDER BY中
                    if (!isInGroupBy) {
                        newOrderBy.add(field);
                    }
                }
                
                // 如果ORDER BY发生变化，更新步骤
                if (!newOrderBy.equals(orderBy)) {
                    // For O=[region DESC, sales] and G=[region], O becomes [sales]; if every entry
                    // is removed, O is set to null rather than to an empty list.
                    step.setO(newOrderBy.isEmpty() ? null : newOrderBy);
                    changed = true;
                }
            }
        }
        
        return changed;
    }

    @Override
    public String getName() {
        return "R5: G字段已排 → 移除O中G字段";
    }
}
