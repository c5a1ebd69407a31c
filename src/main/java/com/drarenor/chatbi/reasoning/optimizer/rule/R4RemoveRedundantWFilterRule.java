/*
 * Removes repeated conditions from the and/or lists at the top of each step's WHERE map. apply
 * copies the condition map, replaces each top-level and/or list that shrank after
 * removeDuplicateConditions, and writes the copy back. removeDuplicateConditions compares items by
 * a string key; for map items it builds that key from normalizeConditionMap, which first makes
 * plain copies of nested maps and lists. Other keys, and lists nested inside conditions, are left
 * as they are.
 */
package com.drarenor.chatbi.reasoning.optimizer.rule;

import com.drarenor.chatbi.reasoning.optimizer.ast.StepNode;
import com.drarenor.chatbi.reasoning.optimizer.ast.WNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * R4: 移除冗余的W过滤器规则
 * 
 * 如果多个相同的过滤器，则移除重复的过滤器以简化查询
 * 
 */
public class R4RemoveRedundantWFilterRule implements OptimizationRule {

    @Override
    public boolean apply(List<StepNode> steps) {
        boolean changed = false;
        
        for (StepNode step : steps) {
            WNode whereClause = step.getW();
            if (whereClause == null || whereClause.getConditions() == null) {
                continue;
            }
            
            Map<String, Object> conditions = whereClause.getConditions();
            // Changes go into this copy, so the map being iterated stays unaltered during the loop
            // and untouched keys carry over as they are.
            Map<String, Object> newConditions = new HashMap<>(conditions);
            
            // 处理顶层的AND/OR条件组
            for (Map.Entry<String, Object> entry : conditions.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                
                // Only keys spelled exactly "and" or "or" are handled, and only when their value
                // is a List, as parseConditions builds from a JSON array.
                if (key.equals("and") || key.equals("or")) {
                    if (value instanceof List) {
                        List<?> subConditions = (List<?>) value;
                        
                        // 检查重复条件
                        List<Object> uniqueConditions = removeDuplicateConditions(subConditions);
                        // A shorter result means duplicates were found: for [{status eq=open},
                        // {status eq=open}, {city eq=x}] the kept list is [{status eq=open}, {city
                        // eq=x}], two of three.
                        if (uniqueConditions.size() < subConditions.size()) {
                            newConditions.put(key, uniqueConditions);
                            changed = true;
                        }
                    }
                }
            }
            
            // 如果有修改，更新WHERE子句
            if (changed) {
                // changed is not reset per step, so once any step has changed, each later step
                // also gets its copy written back; that copy holds the same entries when nothing
                // in it was deduplicated.
                whereClause.setConditions(newConditions);
            }
        }
        
        return changed;
    }
    
    /**
     * 移除重复的条件
     */
    private List<Object> removeDuplicateConditions(List<?> conditions) {
        // The first occurrence of each condition is kept, and the list order is otherwise
        // preserved.
        List<Object> uniqueConditions = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        
        for (Object condition : conditions) {
            String conditionStr;
            
            if (condition instanceof Map) {
                Map<String, Object> conditionMap = (Map<String, Object>) condition;
                // 将条件转换为标准化的字符串表示，用于去重比较
                conditionStr = normalizeConditionMap(conditionMap).toString();
            } else {
                // Non-map items, which parseConditions turns into strings, are compared by their
                // own text.
                conditionStr = condition.toString();
            }
            
            if (!seen.contains(conditionStr)) {
                seen.add(conditionStr);
                uniqueConditions.add(condition);
            }
        }
        
        return uniqueConditions;
    }
    
    /**
     * 标准化条件映射，确保相同条件生成相同的字符串表示
     */
    private Map<String, Object> normalizeConditionMap(Map<String, Object> conditionMap) {
        // Rebuilds nested maps as new HashMaps and lists as new lists in their original order, so
        // [a, b] and [b, a] give different keys and are not treated as duplicates.
        Map<String, Object> normalized = new HashMap<>();
        
        for (Map.Entry<String, Object> entry : conditionMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            
            if (value instanceof Map) {
                Map<String, Object> nestedMap = (Map<String, Object>) value;
                normalized.put(key, normalizeConditionMap(nestedMap));
            } else if (value instanceof List) {
                // 标准化列表中的嵌套条件，保持原有顺序
                List<?> listValue = (List<?>) value;
                List<Object> normalizedList = new ArrayList<>();
                
                for (Object item : listValue) {
                    if (item instanceof Map) {
                        Map<String, Object> itemMap = (Map<String, Object>) item;
                        normalizedList.add(normalizeConditionMap(itemMap));
                    } else {
                        normalizedList.add(item);
                    }
                }
                
                normalized.put(key, normalizedList);
            } else {
                normalized.put(key, value);
            }
        }
        
        return normalized;
    }

    @Override
    public String getName() {
        return "R4: 移除冗余的W过滤器";
    }
}
