/*
 * Drops a step's GROUP BY when every grouped field is pinned by an exact filter in its WHERE
 * conditions. apply walks all steps and asks isFieldPreciselyFiltered about each G field. That
 * method searches the parsed condition map at the top level and one level down, and
 * checkConditionForField decides for a single map by key lookup. apply returns true if any step
 * lost its G.
 */
package com.drarenor.chatbi.reasoning.optimizer.rule;

import com.drarenor.chatbi.reasoning.optimizer.ast.StepNode;
import com.drarenor.chatbi.reasoning.optimizer.ast.WNode;

import java.util.List;
import java.util.Map;

/**
 * R1: W精筛覆盖G的规则
 * 
 * 如果某步的 G 列表所有字段都在 W 中被"精确等值"过滤,则移除该 G 子句。
 * 
 * 识别规则:
 *  - 对于每个 G 字段 f,检查 W 中是否存在 f eq x 或 f in (单一值集合)
 *  - 如果对所有 G 字段都满足上述条件,则删除 G
 */
public class R1FilterGClauseRule implements OptimizationRule {

    @Override
    public boolean apply(List<StepNode> steps) {
        boolean changed = false;
        
        for (StepNode step : steps) {
            List<String> groupByFields = step.getG();
            WNode whereClause = step.getW();
            
            // 检查G字段是否存在且WHERE条件是否包含这些字段的精确过滤
            if (groupByFields != null && !groupByFields.isEmpty() && whereClause != null) {
                // One field without a precise filter keeps the whole G list: for G=[region, city]
                // and W={"region eq": "north"}, city fails and nothing changes.
                boolean allFieldsFiltered = true;
                
                // 检查每个GROUP BY字段是否在WHERE中被精确过滤
                for (String field : groupByFields) {
                    if (!isFieldPreciselyFiltered(whereClause, field)) {
                        allFieldsFiltered = false;
                        break;
                    }
                }
                
                // 如果所有GROUP BY字段都被精确过滤，则移除GROUP BY子句
                if (allFieldsFiltered) {
                    // The whole clause goes, not just the covered fields: with W={"region eq":
                    // "north"} and G=[region], G becomes null.
                    step.setG(null);
                    changed = true;
                }
            }
        }
        
        return changed;
    }
    
    /**
     * 检查字段是否在WHERE中被精确过滤
     * 
     * @param whereClause WHERE子句
     * @param field 要检查的字段
     * @return 字段是否被精确过滤
     */
    private boolean isFieldPreciselyFiltered(WNode whereClause, String field) {
        // Searches at most two levels: the top map, then each map value and each map inside a list
        // value, such as the items of an "and" list. Maps nested deeper are not examined.
        Map<String, Object> conditions = whereClause.getConditions();
        if (conditions == null) {
            return false;
        }
        
        // 直接检查条件Map中是否存在当前字段的精确过滤条件
        if (checkConditionForField(conditions, field)) {
            return true;
        }
        
        // 检查下一层嵌套条件
        for (Object value : conditions.values()) {
            if (value instanceof Map) {
                Map<String, Object> nestedConditions = (Map<String, Object>) value;
                if (checkConditionForField(nestedConditions, field)) {
                    return true;
                }
            } else if (value instanceof List) {
                List<?> conditionList = (List<?>) value;
                for (Object item : conditionList) {
                    if (item instanceof Map) {
                        Map<String, Object> nestedConditions = (Map<String, Object>) item;
                        if (checkConditionForField(nestedConditions, field)) {
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * 检查条件映射中是否包含字段的精确过滤
     */
    private boolean checkConditionForField(Map<String, Object> conditions, String field) {
        // 检查等于条件
        if (conditions.containsKey(field + " eq")) {
            // Presence of the "field eq" key is enough; its value is not examined.
            return true;
        }
        
        // 检查单一值的IN条件
        if (conditions.containsKey(field + " in")) {
            // An in condition counts only when its value is a one-item List, as parseConditions
            // builds from a JSON array: ["north"] matches, ["north", "south"] does not, and a
            // plain string value is not a List and does not match.
            Object value = conditions.get(field + " in");
            if (value instanceof List && ((List<?>) value).size() == 1) {
                return true;
            }
        }
        
        return false;
    }

    @Override
    public String getName() {
        return "R1: W精筛覆盖G → 移除G子句";
    }
}
