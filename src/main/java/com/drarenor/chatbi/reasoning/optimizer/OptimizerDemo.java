/*
 * Runs SolutionStepOptimizer on one fixed DSL string and prints it three ways: as given, parsed
 * and converted back without rules, and after rule-based optimization. Both calls parse the same
 * string independently, so the optimized result is not built from the parsed one.
 */
package com.drarenor.chatbi.reasoning.optimizer;

import com.alibaba.fastjson.JSONObject;

/**
 * 优化器使用示例
 */
public class OptimizerDemo {
    public static void main(String[] args) {
        try {
            // 创建优化器实例
            SolutionStepOptimizer optimizer = new SolutionStepOptimizer();

            // A JSON object whose step array holds three steps: the first two read metric
            // chinese_record, and the third reads Step1 and cross-joins Step2.
            String inputDsl = "{\"step\":[{\"as\":\"Step1\",\"F\":{\"metric\":\"chinese_record\"},\"C\":{\"CurrentYearFirstAverageChinese|Quantity\":[\"Average(chinese_score)#CurrentYearFirstAverageChinese#今年第一平均語文得分\"]},\"W\":{\"and\":[\"test_datebtwDATE_FORMAT(CURDATE(),'%Y-01-01')#DATE_FORMAT(CURDATE(),'%Y-12-31')c\",\"gradeeq高三c\"]},\"G\":[\"student_name\"],\"O\":[\"CurrentYearFirstAverageChinese#desc\"],\"L\":[0,0],\"S\":{\"field\":[\"student_name#CurrentYearFirststudent_name#今年第一名學生姓名\",\"CurrentYearFirstAverageChinese\"]}},{\"as\":\"Step2\",\"F\":{\"metric\":\"chinese_record\"},\"C\":{\"CurrentYearSecondAverageChinese|Quantity\":[\"Average(chinese_score)#CurrentYearSecondAverageChinese#今年第二平均語文得分\"]},\"W\":{\"and\":[\"test_datebtwDATE_FORMAT(CURDATE(),'%Y-01-01')#DATE_FORMAT(CURDATE(),'%Y-12-31')c\",\"gradeeq高三c\"]},\"G\":[\"student_name\"],\"S\":{\"field\":[\"student_name#CurrentYearSecondstudent_name#今年第二名學生姓名\",\"CurrentYearSecondAverageChinese\"]},\"O\":[\"CurrentYearSecondAverageChinese#desc\"],\"L\":[1,1]},{\"as\":\"Step3\",\"F\":{\"step\":\"Step1\"},\"J\":[{\"joinType\":\"cross\",\"F\":{\"step\":\"Step2\"},\"on\":[\"1eq1\"]}],\"C\":{\"PercentageDifference|Rate\":[\"Minus(FirstHighest.CurrentYearFirstAverageChinese,SecondHighest.CurrentYearSecondAverageChinese)#Difference#分数差\",\"Divide(Difference,SecondHighest.CurrentYearSecondAverageChinese)#PercentageDifference#百分比差异\"]},\"S\":{\"field\":[\"Step1.CurrentYearFirststudent_name\",\"Step1.CurrentYearFirstAverageChinese\",\"Step2.CurrentYearSecondstudent_name\",\"Step2.CurrentYearSecondAverageChinese\",\"PercentageDifference\"]}}]}";

            // 使用示例1：解析 DSL 并输出
            System.out.println("优化前的DSL:");
            System.out.println(inputDsl);

            // parseDsl shows the parse and conversion round trip alone, so any difference from the
            // optimized output comes from the rules.
            JSONObject parsedDsl = optimizer.parseDsl(inputDsl);
            System.out.println("\n解析的DSL:");
            System.out.println(parsedDsl);

            // 使用示例2：优化 DSL
            JSONObject optimizedDsl = optimizer.optimize(inputDsl);
            System.out.println("\n优化后的DSL:");
            // Printing serializes the StepNode list held inside the JSONObject through fastjson.
            System.out.println(optimizedDsl);

        } catch (Exception e) {
            // Any parse or optimize failure is printed here and main then returns normally.
            e.printStackTrace();
        }
    }
}
