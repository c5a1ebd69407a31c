package com.drarenor.chatbi.reasoning.optimizer.rule;

import com.drarenor.chatbi.reasoning.optimizer.ast.CNode;
import com.drarenor.chatbi.reasoning.optimizer.ast.StepNode;
import com.drarenor.chatbi.reasoning.optimizer.ast.WNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Merges adjacent steps that read the same source when the second step only adds calculations and
 * filters. Pairs are taken left to right, and a merged step is not merged again in the same call.
 * So three mergeable steps A, B, C become [AB, C]. The merged step keeps only the first step's alias, so a
 * pair whose second step a later step refers to is not merged.
 */
public class R8MergeStepsRule implements OptimizationRule {
    @Override
    public boolean apply(List<StepNode> steps) {
        boolean changed = false;
        // With fewer than two steps there is no pair to merge.
        if (steps.size() < 2) {
            return false;
        }
        
        List<StepNode> newSteps = new ArrayList<>();
        int i = 0;
        while (i < steps.size()) {
            StepNode current = steps.get(i);
            
            // Try to merge with next step
            if (i + 1 < steps.size()) {
                StepNode next = steps.get(i + 1);
                if (canMerge(current, next) && !isReferencedAfter(steps, i + 2, next.getAs())) {
                    StepNode merged = mergeSteps(current, next);
                    newSteps.add(merged);
                    // Skip the next step as it's merged
                    i += 2;
                    changed = true;
                    continue;
                }
            }
            
            newSteps.add(current);
            i++;
        }
        
        // The caller's list is rewritten in place, and only when a merge happened.
        if (changed) {
            steps.clear();
            steps.addAll(newSteps);
        }
        
        return changed;
    }
    
    /**
     * mergeSteps takes joins, grouping, having, ordering, limit and subquery from step1 only. For
     * that reason step2 must have none of them. step1 may have any of them.
     */
    private boolean canMerge(StepNode step1, StepNode step2) {
        // 1. Same data source
        if (step1.getF() == null || step2.getF() == null || !step1.getF().equals(step2.getF())) {
            return false;
        }
        
        // 2. Step 2 must not contain: Join, GroupBy, Having, OrderBy, Limit, Subquery
        if (step2.getJ() != null && !step2.getJ().isEmpty()) return false;
        if (step2.getG() != null && !step2.getG().isEmpty()) return false;
        if (step2.getH() != null) return false;
        if (step2.getO() != null && !step2.getO().isEmpty()) return false;
        if (step2.getL() != null && !step2.getL().isEmpty()) return false;
        if (step2.getS() != null) return false;
        
        return true;
    }
    
    /**
     * Whether a step from index from on names the alias, as its F step or in "alias.field".
     */
    private boolean isReferencedAfter(List<StepNode> steps, int from, String alias) {
        if (alias == null) {
            return false;
        }
        Pattern aliasPattern = Pattern.compile("\\b" + Pattern.quote(alias) + "\\b");
        return steps.subList(from, steps.size()).stream().anyMatch(step -> aliasPattern.matcher(step.toString()).find());
    }

    private StepNode mergeSteps(StepNode step1, StepNode step2) {
        StepNode merged = new StepNode();
        
        // The merged step keeps the ID of the first step
        merged.setAs(step1.getAs());
        // Source, joins, grouping, having, ordering, limit and subquery all come from step1.
        merged.setF(step1.getF());
        merged.setC(mergeCNode(step1.getC(), step2.getC()));
        merged.setJ(step1.getJ());
        merged.setG(step1.getG());
        merged.setW(mergeWNode(step1.getW(), step2.getW()));
        merged.setH(step1.getH());
        merged.setO(step1.getO());
        merged.setL(step1.getL());
        merged.setS(step1.getS());
        
        return merged;
    }
    
    private CNode mergeCNode(CNode c1, CNode c2) {
        // If either side is null, the other node is returned itself, not a copy.
        if (c1 == null) return c2;
        if (c2 == null) return c1;
        
        CNode merged = new CNode();
        // The map copy is shallow. For a key present in both nodes, c2's expressions are appended
        // to the list object that c1 also holds.
        Map<String, List<String>> calculations = new HashMap<>(c1.getCalculations());
        if (c2.getCalculations() != null) {
            for (Map.Entry<String, List<String>> entry : c2.getCalculations().entrySet()) {
                String key = entry.getKey();
                List<String> values = entry.getValue();
                if (calculations.containsKey(key)) {
                    calculations.get(key).addAll(values);
                } else {
                    calculations.put(key, new ArrayList<>(values));
                }
            }
        }
        merged.setCalculations(calculations);
        return merged;
    }
    
    private WNode mergeWNode(WNode w1, WNode w2) {
        if (w1 == null) return w2;
        if (w2 == null) return w1;
        
        WNode merged = new WNode();
        // When a key appears in both nodes, step2's condition value replaces step1's.
        Map<String, Object> conditions = new HashMap<>(w1.getConditions());
        if (w2.getConditions() != null) {
            conditions.putAll(w2.getConditions());
        }
        merged.setConditions(conditions);
        return merged;
    }
    
    @Override
    public String getName() {
        return "R8: 合并相邻步骤";
    }
}
