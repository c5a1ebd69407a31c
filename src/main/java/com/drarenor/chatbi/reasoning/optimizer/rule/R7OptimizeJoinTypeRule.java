/*
 * Rewrites left joins to inner joins when the join's own where clause holds a condition that
 * rejects nulls. apply walks every join of every step, and for each join whose type equals "left"
 * in any letter case it asks hasNonNullConstraint. That method scans the conditions map at top
 * level, then one level down inside map values or lists of maps, each time through
 * checkForNotNullConstraint. Matching joins are changed in place, and apply reports whether any
 * join changed.
 */
package com.drarenor.chatbi.reasoning.optimizer.rule;

import com.drarenor.chatbi.reasoning.optimizer.ast.JNode;
import com.drarenor.chatbi.reasoning.optimizer.ast.StepNode;
import com.drarenor.chatbi.reasoning.optimizer.ast.WNode;

import java.util.List;
import java.util.Map;

public class R7OptimizeJoinTypeRule implements OptimizationRule {
    @Override
    public boolean apply(List<StepNode> steps) {
        boolean changed = false;
        for (StepNode step : steps) {
            List<JNode> joins = step.getJ();
            if (joins != null && !joins.isEmpty()) {
                for (JNode join : joins) {
                    String type = join.getJoinType();
                    if ("left".equalsIgnoreCase(type)) {
                        // Only the join's own W node is checked; the step's W node is not
                        // consulted.
                        if (hasNonNullConstraint(join.getW())) {
                            join.setJoinType("inner");
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed;
    }
    
    private boolean hasNonNullConstraint(WNode whereClause) {
        if (whereClause == null) {
            return false;
        }
        
        Map<String, Object> conditions = whereClause.getConditions();
        if (conditions == null) {
            return false;
        }
        
        // 检查顶层条件
        if (checkForNotNullConstraint(conditions)) {
            return true;
        }

        // 如果顶层没有找到，尝试检查嵌套的逻辑块
        for (Object value : conditions.values()) {
            if (value instanceof Map) {
                Map<String, Object> nestedConditions = (Map<String, Object>) value;
                if (checkForNotNullConstraint(nestedConditions)) {
                    return true;
                }
            } else if (value instanceof List) {
                List<?> conditionList = (List<?>) value;
                for (Object item : conditionList) {
                    if (item instanceof Map) {
                        Map<String, Object> nestedConditions = (Map<String, Object>) item;
                        if (checkForNotNullConstraint(nestedConditions)) {
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }

    /**
     * Matches on key suffixes. "a.x is not null" always counts. "a.x neq" or "a.x not eq" counts
     * only when its value prints as "null" in any case, or as an empty string.
     */
    private boolean checkForNotNullConstraint(Map<String, Object> conditions) {
        for (String key : conditions.keySet()) {
            // 检查 is not null
            if (key.endsWith(" is not null")) {
                return true;
            }

            // 检查 not eq 'null' 或 not eq ''
            if (key.endsWith(" not eq") || key.endsWith(" neq")) {
                Object value = conditions.get(key);
                if (value != null && ("null".equalsIgnoreCase(value.toString()) || value.toString().isEmpty())) {
                    return true;
                }
            }
        }
        return false;
    }
    
    @Override
    public String getName() {
        return "R7: 优化连接类型";
    }
}
