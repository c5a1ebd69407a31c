/*
 * Splits a nested SQL select item of the form expression#alias#label into a sequence of flat
 * steps, and separately tests whether such an item holds two or more nested function calls.
 * decomposeNestedFunction repeatedly asks findInnermostFunction for the first parenthesis pair
 * that contains no other parenthesis. It moves the call around that pair into a step aliased tempN
 * and substitutes the alias back, until only one top-level call or no parentheses remain. Window
 * calls are widened by findWindowFunctionStart and findWindowFunctionEnd so that their OVER clause
 * moves with them. Later steps refer to earlier ones only through the temp aliases, so the list
 * must run in order.
 */
package com.drarenor.chatbi.common.util;

import java.util.ArrayList;
import java.util.List;

public class FunctionUtil {

    /**
     * 将多层嵌套函数表达式分解为多条依次执行的SQL指令。
     * 输入:一个orderby字段item的sql表达式，格式为表达式#字段别名#字段注释名
     * 输出:一个不含嵌套表达式的列表，按顺序执行后可得到最终的查询结果。
     */
    public static List<String> decomposeNestedFunction(String input, int count) {
        // 分割输入字符串，提取表达式、字段别名和字段注释名
        String[] parts = input.split("#", 3);
        // The split limit of 3 keeps any further # inside the label, so a#b#c#d yields the label
        // c#d; input with fewer than two separators is rejected.
        if (parts.length < 3) {
            throw new IllegalArgumentException("Invalid input format");
        }

        String expression = parts[0].trim();
        String finalAlias = parts[1].trim();
        String finalName = parts[2].trim();

        List<String> steps = new ArrayList<>();

        // Each pass replaces at least one matched parenthesis pair with an alias that has no
        // parentheses, so the loop ends within as many passes as there are pairs. Worked example
        // with count 1: ROUND(SUM(a),2)#x#y first yields SUM(a)#temp1#临时字段1 and leaves
        // ROUND(temp1,2). That is now one whole call, so the loop stops, and the final step is
        // ROUND(temp1,2)#x#y.
        while (true) {
            // 找到最内层的括号对
            int[] matched = findInnermostFunction(expression);
            if (matched == null) {
                break;
            }

            int innerStart = matched[0];
            int innerEnd = matched[1];

            // 检查是否是窗口函数（包含OVER关键字）
            if (isWindowFunction(expression, innerStart, innerEnd)) {
                // 找到整个窗口函数（包括OVER部分）
                int funcStart = findWindowFunctionStart(expression, innerStart);
                // findWindowFunctionEnd returns the closing parenthesis of the OVER clause, so for
                // SUM(a) OVER (PARTITION BY b) the extracted call runs from SUM to the last
                // parenthesis.
                int funcEnd = findWindowFunctionEnd(expression, innerEnd);
                String funcCall = expression.substring(funcStart, funcEnd + 1);
                // count is a local copy, so the caller's value does not advance; every step except
                // the last consumes one number, so a caller chaining calls can continue from the
                // starting count plus steps.size() - 1.
                String tempAlias = "temp" + count;
                String tempName = "临时字段" + count;
                count++;

                // Unlike the plain branch, this branch has no whole-expression check, so an item
                // that is just one window call still becomes a temp step, and the final step
                // selects only its alias.
                steps.add(funcCall + "#" + tempAlias + "#" + tempName);

                // 替换掉函数调用，并更新别名
                expression = expression.substring(0, funcStart) + tempAlias + expression.substring(funcEnd + 1);
            } else {
                // 普通函数调用处理
                int nameEnd = innerStart - 1;
                // 跳过括号前的所有空格, eg: round ( , 1)
                while (nameEnd >= 0 && expression.charAt(nameEnd) == ' ') nameEnd--;
                if (nameEnd < 0) {
                    // 括号前没有函数名，不再分解
                    break;
                }
                // When an operator rather than a name comes before the parenthesis, nameStart
                // stays on that operator. Grouping parentheses such as (a+b) in x*(a+b) are
                // therefore extracted as a step with an empty function name.
                int nameStart = nameEnd;
                while (nameStart >= 0) {
                    char c = expression.charAt(nameStart);
                    // 函数名由字母、数字、下划线和点组成
                    if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                        nameStart--;
                    } else {
                        break;
                    }
                }
                // nameStart+1实际就是函数名开头, innerEnd就是闭括号
                // 注意 nameStart+1 即 0, 且innerEnd=expression.length()-1时
                // 整个表达式就是最外层的函数调用, 直接跳出循环
                String funcCall = expression.substring(nameStart + 1, innerEnd + 1);
                if (nameStart + 1 == 0 && innerEnd == expression.length() - 1) {
                    break;
                }
                String tempAlias = "temp" + count;
                String tempName = "临时字段" + count;
                count++;

                steps.add(funcCall + "#" + tempAlias + "#" + tempName);

                // expression重新赋值
                expression = expression.substring(0, nameStart + 1) +
                        tempAlias +
                        expression.substring(innerEnd + 1);
            }
        }

        // 添加最终步骤
        steps.add(expression + "#" + finalAlias + "#" + finalName);

        return steps;
    }


    /**
     * 找到最内层的函数
     *
     * @param expr 表达式
     * @return 左右括号的位置
     */
    private static int[] findInnermostFunction(String expr) {
        // Scans left to right and returns the first '(' whose matching ')' encloses no further
        // '('. An unmatched '(' is skipped, and null means no such pair exists; parentheses inside
        // quoted literals are counted like any other. For f(g(a),h(b)) it returns the pair around
        // a.
        for (int i = 0; i < expr.length(); i++) {
            if (expr.charAt(i) == '(') {
                int j = i + 1;
                int count = 1;
                while (j < expr.length() && count > 0) {
                    if (expr.charAt(j) == '(') {
                        count++;
                    } else if (expr.charAt(j) == ')') {
                        count--;
                    }
                    j++;
                }
                // 此时定位了某个单的 () 的位置
                if (count == 0) {
                    int endPos = j - 1;
                    String innerContent = expr.substring(i + 1, endPos);
                    // 如果()中并不包含()
                    if (!innerContent.contains("(")) {
                        return new int[]{i, endPos};
                    }
                }
            }
        }
        return null;
    }

    /**
     * 检查给定的范围是否对应一个窗口函数（即紧跟着OVER关键字）
     *
     * @param expr       sql表达式
     * @param parenStart 左括号位置
     * @param parenEnd   右括号位置
     * @return 是否为开窗函数
     */
    private static boolean isWindowFunction(String expr, int parenStart, int parenEnd) {
        // 检查右括号后面是否跟着OVER关键字
        // 比如 xx() over (partition by aa)
        if (parenEnd + 1 >= expr.length()) {
            // At least one character must follow the parenthesis; after skipping whitespace, the
            // bound check ensures four characters remain to compare with OVER in any letter case.
            return false;
        }
        // 跳过空格
        int overStart = parenEnd + 1;
        while (overStart < expr.length() && Character.isWhitespace(expr.charAt(overStart))) {
            overStart++;
        }
        // 检查后面是否是OVER关键字(可以大小写)
        if (overStart + 3 < expr.length()) {
            String nextWord = expr.substring(overStart, overStart + 4);
            if (nextWord.equalsIgnoreCase("OVER")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 查找窗口函数的起始位置
     * 从左括号向左找到函数名开头的位置
     *
     * @param expr            sql表达式
     * @param innerParenStart 左括号位置
     * @return 窗口函数表达式的开头位置
     */
    private static int findWindowFunctionStart(String expr, int innerParenStart) {
        // 跳过内部括号前的所有空格
        int start = innerParenStart - 1;
        // Walks back over whitespace, then over letters, digits, underscores and dots, so a
        // qualified name such as schema.fn is included; it returns the index just after the first
        // other character, or 0.
        while (start >= 0 && Character.isWhitespace(expr.charAt(start))) {
            start--;
        }

        // 查找函数名的开始位置，直到特殊字符为止
        while (start >= 0) {
            char c = expr.charAt(start);
            // 函数名由字母、数字、下划线和点组成
            if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                start--;
            } else {
                break;
            }
        }

        return start + 1;
    }

    /**
     * 查找窗口函数的结束位置（OVER子句的结束）
     *
     * @param expr          sql表达式
     * @param innerParenEnd 右括号位置
     * @return 窗口函数的尾部所在位置
     */
    private static int findWindowFunctionEnd(String expr, int innerParenEnd) {
        // The original ')' is returned unchanged when OVER is absent, is not followed by '(', or
        // its parentheses never balance, so the caller then extracts only the call itself.
        int end = innerParenEnd;

        // 跳过OVER前的空格
        int overStart = end + 1;
        while (overStart < expr.length() && Character.isWhitespace(expr.charAt(overStart))) {
            overStart++;
        }

        // 确认OVER关键字
        if (overStart + 3 < expr.length()) {
            String overWord = expr.substring(overStart, overStart + 4);
            if (overWord.equalsIgnoreCase("OVER")) {
                // 跳过OVER和空格
                int overParenStart = overStart + 4;
                while (overParenStart < expr.length() && Character.isWhitespace(expr.charAt(overParenStart))) {
                    overParenStart++;
                }
                // 指向了OVER后的左括号, 找到对应的右括号
                if (overParenStart < expr.length() && expr.charAt(overParenStart) == '(') {
                    int count = 1;
                    int overParenEnd = overParenStart + 1;
                    while (overParenEnd < expr.length() && count > 0) {
                        if (expr.charAt(overParenEnd) == '(') {
                            count++;
                        } else if (expr.charAt(overParenEnd) == ')') {
                            count--;
                        }
                        overParenEnd++;
                    }
                    // 返回OVER子句右括号的位置
                    if (count == 0) {
                        // overParenEnd has already moved one past the closing parenthesis when
                        // count reaches zero, hence the minus one.
                        return overParenEnd - 1;
                    }
                }
            }
        }

        // 没有找到OVER子句，返回最初的结束位置
        return end;
    }

    /**
     * 判断输入sql段是否是一个多层嵌套函数的SQL,标志是#之前出现两个及以上函数调用且括号匹配
     *
     * @param expression 输入的sql段, 比如SUM(SUBSTRING(input_09,LENGTH('1')-1*(LENGTH('1')-LOCATE('#',input_09)))/SUBSTR
     *                   ING('',-1*LENGTH(if(oem_product_category_id like '%input_09%',optional_key,null)))*input_09)#total_output_09#26/7/总重量
     * @return true 是
     */
    public static boolean isMultiNestedFunction(String expression) {
        // 检查输入是否为空
        if (expression == null || expression.isEmpty()) {
            return false;
        }
        // Both exclusion checks are case-sensitive substring tests on the whole item, including
        // alias and label.
        if (expression.contains("distinct ")) {
            return false;
        }
        if (expression.contains("DateSeries")) {
            return false;
        }
        // 不能被#分割为3块则不通过
        String[] orderByItem = expression.split("#");
        // Unlike the limited split in decomposeNestedFunction, this split drops trailing empty
        // parts, so exactly two # and a non-empty label are required; a third # anywhere, even
        // inside a string literal, fails the check.
        if (orderByItem.length != 3) {
            return false;
        }

        int depth = 0;
        int functionCount = 0;

        for (int i = 0; i < expression.length(); i++) {
            char c = expression.charAt(i);

            // Only parentheses before the first # take part in depth and function counting.
            int aliasStartIndex = expression.indexOf("#");

            if (c == '(' && (aliasStartIndex < 0 || i < aliasStartIndex)) {
                depth++;

                // 检查括号前是否是函数名。只检查SQL表达式中#符号之前的左括号
                int j = i - 1;
                // 向前找到函数名的起点
                while (j >= 0 && (Character.isLetterOrDigit(expression.charAt(j)) || expression.charAt(j) == '_')) {
                    // Walks back over letters, digits and underscores only, without dots, so
                    // schema.fn( is counted through fn; a '(' right after a space or operator
                    // counts toward depth but not as a call.
                    j--;
                }

                if (j < i - 1) {  // 确保找到了函数名
                    // 检查是否以字母或下划线开始
                    char firstChar = expression.charAt(j + 1);
                    // A name starting with a digit, as in 2(, is not counted as a function.
                    if (Character.isLetter(firstChar) || firstChar == '_') {
                        functionCount++;
                    }
                }
            } else if (c == ')' && (aliasStartIndex < 0 || i < aliasStartIndex)) {
                depth--;

                if (depth < 0) {
                    return false;  // 括号不匹配
                }
            }
        }

        // Worked example: SUM(ROUND(a))#x#y has two named calls and balanced depth, so the result
        // is true; SUM(a)#x#y has one call, so it is false.
        return depth == 0 && functionCount >= 2;
    }
}
