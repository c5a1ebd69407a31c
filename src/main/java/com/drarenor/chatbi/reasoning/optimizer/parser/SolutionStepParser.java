/*
 * Turns a JSON query plan into a list of StepNode trees that the optimization rules then rewrite.
 * parse reads the text once with Jackson and hands each step object to parseStepNode, which fills
 * a StepNode key by key and delegates each clause to a small per-clause parser. A FROM may hold a
 * sub-query parsed by parseSubQNode, which calls back into parseFNode, so nesting recurses as deep
 * as the JSON goes. Absent keys leave the matching setter uncalled, scalars given where a list is
 * accepted become one-element lists, and W and H conditions are kept as nested maps, lists and
 * strings.
 */
package com.drarenor.chatbi.reasoning.optimizer.parser;

import com.drarenor.chatbi.reasoning.optimizer.ast.CNode;
import com.drarenor.chatbi.reasoning.optimizer.ast.FNode;
import com.drarenor.chatbi.reasoning.optimizer.ast.HNode;
import com.drarenor.chatbi.reasoning.optimizer.ast.JNode;
import com.drarenor.chatbi.reasoning.optimizer.ast.SNode;
import com.drarenor.chatbi.reasoning.optimizer.ast.StepNode;
import com.drarenor.chatbi.reasoning.optimizer.ast.SubQNode;
import com.drarenor.chatbi.reasoning.optimizer.ast.WNode;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Solution_step解析器 - 将JSON格式的DSL转换为AST
 */
public class SolutionStepParser {
    
    /**
     * Shared by every parse call on this instance; it is only used for readTree and is never
     * reconfigured here.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    
    /**
     * 解析JSON格式的Solution_step DSL
     *
     * @param dsl JSON格式的DSL字符串
     * @return 解析后的StepNode列表
     * @throws Exception 解析错误
     */
    public List<StepNode> parse(String dsl) throws Exception {
        // Malformed JSON makes readTree throw, and parse passes that exception on to its caller.
        JsonNode rootNode = objectMapper.readTree(dsl);
        // Three input shapes are accepted: a bare array of steps, an object whose "step" key holds
        // that array, or one step object on its own. The output keeps the array order.
        List<StepNode> steps = new ArrayList<>();
        
        // 处理顶层步骤列表
        if (rootNode.isArray()) {
            ArrayNode stepsArray = (ArrayNode) rootNode;
            for (JsonNode stepNode : stepsArray) {
                steps.add(parseStepNode(stepNode));
            }
        } else if (rootNode.has("step")) {
            // The "step" value is cast without a check, so it must be a JSON array; an object or
            // string there fails with a ClassCastException rather than being read as a single
            // step.
            ArrayNode stepsArray = (ArrayNode) rootNode.get("step");
            for (JsonNode stepNode : stepsArray) {
                steps.add(parseStepNode(stepNode));
            }
        } else {
            // 单个步骤
            steps.add(parseStepNode(rootNode));
        }
        
        return steps;
    }
    
    /**
     * 解析单个步骤
     */
    private StepNode parseStepNode(JsonNode stepNode) {
        // Every clause key is optional and matched case-sensitively by its upper-case letter,
        // except "as"; keys not listed here are ignored.
        StepNode step = new StepNode();
        
        // as (AS子句)
        if (stepNode.has("as")) {
            step.setAs(stepNode.get("as").asText());
        }
        
        // F (FROM子句)
        if (stepNode.has("F")) {
            step.setF(parseFNode(stepNode.get("F")));
        }
        
        // C (CALCULATE子句)
        if (stepNode.has("C")) {
            step.setC(parseCNode(stepNode.get("C")));
        }
        
        // J (JOIN子句)
        if (stepNode.has("J")) {
            // J may be one join object or an array of them; either way the step gets a list, so
            // rules never see a bare JNode.
            List<JNode> joins = new ArrayList<>();
            JsonNode jNode = stepNode.get("J");
            if (jNode.isArray()) {
                for (JsonNode joinNode : jNode) {
                    joins.add(parseJNode(joinNode));
                }
            } else {
                joins.add(parseJNode(jNode));
            }
            step.setJ(joins);
        }
        
        // G (GROUP BY子句)
        if (stepNode.has("G")) {
            // G and O hold strings: "G": "region" and "G": ["region"] both yield the list
            // [region].
            List<String> groupByFields = new ArrayList<>();
            JsonNode gNode = stepNode.get("G");
            if (gNode.isArray()) {
                for (JsonNode fieldNode : gNode) {
                    groupByFields.add(fieldNode.asText());
                }
            } else {
                groupByFields.add(gNode.asText());
            }
            step.setG(groupByFields);
        }
        
        // W (WHERE子句)
        if (stepNode.has("W")) {
            step.setW(parseWNode(stepNode.get("W")));
        }
        
        // H (HAVING子句)
        if (stepNode.has("H")) {
            step.setH(parseHNode(stepNode.get("H")));
        }
        
        // O (ORDER BY子句)
        if (stepNode.has("O")) {
            List<String> orderByFields = new ArrayList<>();
            JsonNode oNode = stepNode.get("O");
            if (oNode.isArray()) {
                for (JsonNode fieldNode : oNode) {
                    orderByFields.add(fieldNode.asText());
                }
            } else {
                orderByFields.add(oNode.asText());
            }
            step.setO(orderByFields);
        }
        
        // L (LIMIT/OFFSET子句)
        if (stepNode.has("L")) {
            // Limit entries go through asInt, so numeric text such as "10" becomes 10 and anything
            // not convertible becomes 0; "L": [0, 0] is the pattern R3 later strips.
            List<Integer> limitFields = new ArrayList<>();
            JsonNode lNode = stepNode.get("L");
            if (lNode.isArray()) {
                for (JsonNode fieldNode : lNode) {
                    limitFields.add(fieldNode.asInt());
                }
            } else {
                limitFields.add(lNode.asInt());
            }
            step.setL(limitFields);
        }
        
        // S (SELECT子句)
        if (stepNode.has("S")) {
            step.setS(parseSNode(stepNode.get("S")));
        }
        
        return step;
    }
    
    /**
     * 解析FROM子句
     */
    private FNode parseFNode(JsonNode fNode) {
        // The four FROM sources are read independently, so one F object may carry several of
        // metric, subQ, step and table at once, and all that are present are kept.
        FNode f = new FNode();
        
        if (fNode.has("metric")) {
            f.setMetric(fNode.get("metric").asText());
        }
        
        if (fNode.has("subQ")) {
            // A sub-query may have its own F with a further subQ, so parseFNode and parseSubQNode
            // call each other until the JSON stops nesting.
            f.setSubQ(parseSubQNode(fNode.get("subQ")));
        }
        
        if (fNode.has("step")) {
            f.setStep(fNode.get("step").asText());
        }
        
        if (fNode.has("table")) {
            f.setTable(fNode.get("table").asText());
        }
        
        return f;
    }
    
    /**
     * 解析子查询
     */
    private SubQNode parseSubQNode(JsonNode subQNode) {
        // Reads the same clause keys as parseStepNode, with the same scalar-or-array handling,
        // into a SubQNode; the reading order differs, which has no effect because each key is set
        // independently.
        SubQNode subQ = new SubQNode();
        
        if (subQNode.has("as")) {
            subQ.setAs(subQNode.get("as").asText());
        }
        
        if (subQNode.has("F")) {
            subQ.setF(parseFNode(subQNode.get("F")));
        }
        
        if (subQNode.has("S")) {
            subQ.setS(parseSNode(subQNode.get("S")));
        }
        
        if (subQNode.has("J")) {
            List<JNode> joins = new ArrayList<>();
            JsonNode jNode = subQNode.get("J");
            if (jNode.isArray()) {
                for (JsonNode joinNode : jNode) {
                    joins.add(parseJNode(joinNode));
                }
            } else {
                joins.add(parseJNode(jNode));
            }
            subQ.setJ(joins);
        }
        
        if (subQNode.has("W")) {
            subQ.setW(parseWNode(subQNode.get("W")));
        }
        
        if (subQNode.has("G")) {
            List<String> groupByFields = new ArrayList<>();
            JsonNode gNode = subQNode.get("G");
            if (gNode.isArray()) {
                for (JsonNode fieldNode : gNode) {
                    groupByFields.add(fieldNode.asText());
                }
            } else {
                groupByFields.add(gNode.asText());
            }
            subQ.setG(groupByFields);
        }
        
        if (subQNode.has("H")) {
            subQ.setH(parseHNode(subQNode.get("H")));
        }
        
        if (subQNode.has("O")) {
            List<String> orderByFields = new ArrayList<>();
            JsonNode oNode = subQNode.get("O");
            if (oNode.isArray()) {
                for (JsonNode fieldNode : oNode) {
                    orderByFields.add(fieldNode.asText());
                }
            } else {
                orderByFields.add(oNode.asText());
            }
            subQ.setO(orderByFields);
        }
        
        if (subQNode.has("L")) {
            List<Integer> limitFields = new ArrayList<>();
            JsonNode lNode = subQNode.get("L");
            if (lNode.isArray()) {
                for (JsonNode fieldNode : lNode) {
                    limitFields.add(fieldNode.asInt());
                }
            } else {
                limitFields.add(lNode.asInt());
            }
            subQ.setL(limitFields);
        }
        
        if (subQNode.has("C")) {
            subQ.setC(parseCNode(subQNode.get("C")));
        }
        
        return subQ;
    }
    
    /**
     * 解析CALCULATE子句
     */
    private CNode parseCNode(JsonNode cNode) {
        // Every top-level key of the C object becomes a calculation name mapped to its expression
        // strings; {"m": ["sum(x)#total"]} gives m -> [sum(x)#total]. A C value that is an array
        // or a scalar has no field names, so it yields an empty mapping.
        CNode c = new CNode();
        // A HashMap, so the order of calculation names in the JSON is not kept.
        Map<String, List<String>> calculations = new HashMap<>();
        
        // 解析计算字段
        Iterator<String> it = cNode.fieldNames();
        while (it.hasNext()) {
            String key = it.next();
            List<String> exprs = new ArrayList<>();
            
            JsonNode exprNode = cNode.get(key);
            if (exprNode.isArray()) {
                for (JsonNode e : exprNode) {
                    exprs.add(e.asText());
                }
            } else {
                exprs.add(exprNode.asText());
            }
            
            calculations.put(key, exprs);
            
            // 同时将计算表达式直接保存到CNode中
            c.put(key, exprs);
        }
        
        // 设置计算映射
        c.setCalculations(calculations);
        
        return c;
    }
    
    /**
     * 解析JOIN子句
     */
    private JNode parseJNode(JsonNode jNode) {
        // A join names its source under "F", as a step does; its other keys are lower-case ("on", "w").
        JNode j = new JNode();
        
        // joinType is kept as raw text; when it is missing the setter is not called and no type is
        // filled in.
        if (jNode.has("joinType")) {
            j.setJoinType(jNode.get("joinType").asText());
        }
        
        if (jNode.has("F")) {
            j.setF(parseFNode(jNode.get("F")));
        }
        
        // on accepts one condition string or an array of them and always stores a list.
        if (jNode.has("on")) {
            List<String> onFields = new ArrayList<>();
            JsonNode onNode = jNode.get("on");
            if (onNode.isArray()) {
                for (JsonNode fieldNode : onNode) {
                    onFields.add(fieldNode.asText());
                }
            } else {
                onFields.add(onNode.asText());
            }
            j.setOn(onFields);
        }
        
        // Goes through parseWNode, so a join filter has the same nested condition-map shape as a
        // step's W.
        if (jNode.has("w")) {
            j.setW(parseWNode(jNode.get("w")));
        }
        
        return j;
    }
    
    /**
     * 解析WHERE子句
     */
    private WNode parseWNode(JsonNode wNode) {
        WNode w = new WNode();
        
        // 解析WHERE条件
        Map<String, Object> conditions = parseConditions(wNode);
        // W and H share parseConditions, so code that reads WHERE maps can read HAVING maps the
        // same way.
        w.setConditions(conditions);
        
        return w;
    }
    
    /**
     * 解析HAVING子句
     */
    private HNode parseHNode(JsonNode hNode) {
        HNode h = new HNode();
        
        // 解析HAVING条件
        Map<String, Object> conditions = parseConditions(hNode);
        h.setConditions(conditions);
        
        return h;
    }
    
    /**
     * 解析条件表达式
     */
    private Map<String, Object> parseConditions(JsonNode node) {
        // Rebuilds a JSON object as plain Java values: objects become nested maps, arrays become
        // lists whose object items are maps and other items strings, and every scalar becomes
        // text, so {"id eq": 1001} yields id eq -> "1001", a String. Keys are kept verbatim,
        // including operator suffixes such as " eq" or " in", which R1 and R2 look up as whole
        // keys.
        Map<String, Object> conditions = new HashMap<>();
        
        Iterator<String> it = node.fieldNames();
        while (it.hasNext()) {
            String key = it.next();
            JsonNode valueNode = node.get(key);
            
            if (valueNode.isObject()) {
                // 递归处理子条件
                conditions.put(key, parseConditions(valueNode));
            } else if (valueNode.isArray()) {
                // 处理条件列表
                List<Object> conditionList = new ArrayList<>();
                // Array order is kept, which R4 relies on when it keeps the first of several equal
                // items in an and/or list.
                for (JsonNode item : valueNode) {
                    if (item.isObject()) {
                        conditionList.add(parseConditions(item));
                    } else {
                        // Arrays nested directly inside an array are not descended into; they are
                        // read with asText like any scalar.
                        conditionList.add(item.asText());
                    }
                }
                conditions.put(key, conditionList);
            } else {
                // 简单值
                conditions.put(key, valueNode.asText());
            }
        }
        
        return conditions;
    }
    
    /**
     * 解析SELECT子句
     */
    private SNode parseSNode(JsonNode sNode) {
        // Only the "field" key of S is read; a single string is wrapped into a one-element list.
        SNode s = new SNode();
        
        if (sNode.has("field")) {
            List<String> fields = new ArrayList<>();
            JsonNode fieldNode = sNode.get("field");
            if (fieldNode.isArray()) {
                for (JsonNode f : fieldNode) {
                    fields.add(f.asText());
                }
            } else {
                fields.add(fieldNode.asText());
            }
            s.setField(fields);
        }
        
        return s;
    }
}
