/*
 * Prunes a step's CALCULATE expressions and GROUP BY fields down to the names its SELECT list
 * refers to. apply skips steps with no S fields and builds the set of referenced names with
 * collectReferencedFields. It then filters C's calculations map and G against that set, writing
 * back only when something changed. It returns true if any step was changed.
 */
package com.drarenor.chatbi.reasoning.optimizer.rule;

import com.drarenor.chatbi.reasoning.optimizer.ast.CNode;
import com.drarenor.chatbi.reasoning.optimizer.ast.StepNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * R6: 移除未被引用字段规则
 * 
 * 如果C中的某个字段未被同一步骤的S引用，则删除C里对应的字段；
 * 同时删除G中未被S引用的字段
 * 
 */
public class R6RemoveUnreferencedFieldsRule implements OptimizationRule {

    @Override
    public boolean apply(List<StepNode> steps) {
        boolean changed = false;
        
        for (StepNode step : steps) {
            // 获取SELECT的字段列表
            List<String> selectFields = step.getS() != null ? step.getS().getField() : null;
            if (selectFields == null || selectFields.isEmpty()) {
                continue;
            }
            
            // 收集所有被引用的字段
            Set<String> referencedFields = collectReferencedFields(selectFields);
            
            // 清理CALCULATE字段
            CNode cNode = step.getC();
            if (cNode != null && cNode.getCalculations() != null) {
                Map<String, List<String>> calculations = cNode.getCalculations();
                Map<String, List<String>> newCalculations = new HashMap<>();
                
                for (Map.Entry<String, List<String>> entry : calculations.entrySet()) {
                    String key = entry.getKey();
                    List<String> exprs = entry.getValue();
                    List<String> newExprs = new ArrayList<>();
                    
                    // An expression survives only if it contains # and the text right after the
                    // first # is referenced; an expression without # is dropped. With S=[total],
                    // {m=[sum(x)#total, avg(y)#mean]} becomes {m=[sum(x)#total]}.
                    for (String expr : exprs) {
                        // 提取表达式中的字段名 (简单格式为 field#alias)
                        String[] parts = expr.split("#");
                        if (parts.length >= 2) {
                            String alias = parts[1];
                            
                            // 如果别名被引用，则保留该表达式
                            if (referencedFields.contains(alias)) {
                                newExprs.add(expr);
                            }
                        }
                    }
                    
                    // 如果有有用的表达式，保留原始键
                    if (!newExprs.isEmpty()) {
                        // A calculation name whose expressions were all dropped is removed from
                        // the map entirely.
                        newCalculations.put(key, newExprs);
                    }
                }
                
                // 只有当计算结果发生变化时才更新
                if (!newCalculations.equals(calculations)) {
                    cNode.setCalculations(newCalculations);
                    changed = true;
                }
            }
            
            // 清理GROUP BY字段
            List<String> groupByFields = step.getG();
            if (groupByFields != null && !groupByFields.isEmpty()) {
                List<String> newGroupByFields = new ArrayList<>();
                
                // A G field is kept only if it equals a whole name or alias taken from S: with
                // S=[region#r], G=[region, city] becomes [region], and G becomes null if nothing
                // is left.
                for (String field : groupByFields) {
                    // 如果字段被引用，则保留
                    if (referencedFields.contains(field)) {
                        newGroupByFields.add(field);
                    }
                }
                
                // 如果有变化，更新GROUP BY字段
                if (!newGroupByFields.equals(groupByFields)) {
                    step.setG(newGroupByFields.isEmpty() ? null : newGroupByFields);
                    changed = true;
                }
            }
        }
        
        return changed;
    }
    
    /**
     * 收集所有被引用的字段
     */
    private Set<String> collectReferencedFields(List<String> selectFields) {
        // Both sides of each S entry count as references: amount#total adds amount and total, and
        // an entry without # adds itself. Only the first two pieces of the split are used, so
        // a#b#c adds a and b.
        Set<String> fields = new HashSet<>();
        
        // 处理SELECT字段
        for (String field : selectFields) {
            // 解析字段格式: 原始字段#别名
            String[] parts = field.split("#");
            fields.add(parts[0]);  // 原始字段
            if (parts.length >= 2) {
                fields.add(parts[1]);  // 别名
            }
        }
        
        return fields;
    }

    @Override
    public String getName() {
        return "R6: 移除未被引用字段";
    }
}
