/*
 * Turns a matched numeric range phrase into a JSON condition. Each bound is read from regex groups
 * as Arabic digits or Chinese numerals, with an optional unit multiplier. Each constant's lambda
 * passes the Matcher and the RangeRule's order list to one static helper. The helper puts two
 * bounds under "and", two bounds under "or", or one bound keyed by the first order entry. The
 * order entries become the JSON keys, and the shared unitMap supplies both numeral units and group
 * multipliers.
 */
package com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.parse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.RangeRule;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.RuleType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;

public enum RangeParser implements Parser<RangeRule> {
    /**
     * Expects groups 1 to 4 as value, unit, value, unit; groups 1 and 3 must have matched, since
     * matches is called on them.
     */
    与区间("and_range", (matcher, rule) -> RangeParser.parseAndRange(matcher, rule.getOrder())),
    或区间("or_range", (matcher, rule) -> RangeParser.parseOrRange(matcher, rule.getOrder())),
    /**
     * Only the first order entry is read, so the rule's order list must not be empty.
     */
    单区间("single_range", (matcher, rule) -> RangeParser.parseSingleRange(matcher, rule.getOrder().get(0)));

    String parserType;
    BiFunction<Matcher, RangeRule, JSON> function;
    private final RuleType ruleType = RuleType.RANGE;

    /**
     * Filled by the static block after the constants are built; this works because the lambdas
     * read it only when a parse runs.
     */
    private final static Map<String, Long> unitMap = new HashMap<>();

    static {
        unitMap.put("", 1L);
        unitMap.put("十", 10L);
        unitMap.put("百", 100L);
        unitMap.put("千", 1000L);
        unitMap.put("万", 10000L);
        unitMap.put("亿", 100000000L);
        unitMap.put("兆", 1000000000000L);
    }

    /**
     * Only the digits 一 to 九 and unit characters found in unitMap count; other characters are
     * skipped, and empty input gives 0. Example: "十万" gives 10, then 10 × 10000 = 100000.
     */
    private static long convertCnNumToInt(String cnNumStr) {
        long num = 0;
        long tmpNum = 0;

        for (char c : cnNumStr.toCharArray()) {
            int digitIndex = "一二三四五六七八九".indexOf(c);
            Long digit = digitIndex >= 0 ? Long.valueOf(digitIndex + 1) : unitMap.get(String.valueOf(c));

            if (digit != null) {
                // A unit multiplies the running value, or starts it when nothing precedes it, so
                // 三百 gives 3 then 300, and 二十五 gives 2, 20, then 25.
                if (digit >= 10) {
                    tmpNum = tmpNum == 0 ? digit : tmpNum * digit;
                } else {
                    tmpNum += digit;
                }
            }
        }

        if (tmpNum > 0) {
            num += tmpNum;
        }

        return num;
    }

    private static long unitToMultiplier(String unit) {
        // A null unit, from an optional group that did not match, also gets 1 because the map has
        // no null key; any unknown unit gets 1 as well.
        return unitMap.getOrDefault(unit, 1L);
    }

    private static JSONObject parseAndRange(Matcher matcher, List<String> orders) {
        String gte = matcher.group(1);
        String gteUnit = matcher.group(2);
        String lte = matcher.group(3);
        String lteUnit = matcher.group(4);

        // Digit strings go through Long.parseLong, which throws past the long range; for example,
        // 5 with unit 万 gives 5 × 10000 = 50000.
        long gteValue = (gte.matches("\\d+") ? Long.parseLong(gte) : convertCnNumToInt(gte)) * unitToMultiplier(gteUnit);
        long lteValue = (lte.matches("\\d+") ? Long.parseLong(lte) : convertCnNumToInt(lte)) * unitToMultiplier(lteUnit);
        // With one order entry its value is ignored and the bounds are sorted, so 500 then 100
        // still gives gte 100 and lte 500.
        if(orders.size() == 1){
            //gte >= 100 and lte <= 500
            long[] between = RangeParser.compareAndSort(gteValue, lteValue);
            JSONObject compareObject = new JSONObject();
            compareObject.put("gte", between[0]);
            compareObject.put("lte", between[1]);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("and", compareObject);
            return jsonObject;
        }
        //gte > 1000 and lte < 2001
        JSONObject compareObject = new JSONObject();
        // With two or more entries, the first two become keys in match order and are not sorted;
        // if both keys are equal, only the second value remains.
        compareObject.put(orders.get(0), gteValue);
        compareObject.put(orders.get(1), lteValue);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("and", compareObject);
        return jsonObject;

    }

    private static JSONObject parseOrRange(Matcher matcher, List<String> orders) {
        String val1 = matcher.group(1);
        String unit1 = matcher.group(2);
        String val2 = matcher.group(3);
        String unit2 = matcher.group(4);

        long val1Value = (val1.matches("\\d+") ? Long.parseLong(val1) : convertCnNumToInt(val1)) * unitToMultiplier(unit1);
        long val2Value = (val2.matches("\\d+") ? Long.parseLong(val2) : convertCnNumToInt(val2)) * unitToMultiplier(unit2);

        //lte < 500 or gte > 1000
        JSONObject compareObject = new JSONObject();
        // Needs at least two order entries; the values keep their match order and are not sorted.
        compareObject.put(orders.get(0), val1Value);
        compareObject.put(orders.get(1), val2Value);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("or", compareObject);
        return jsonObject;

    }

    private static JSONObject parseSingleRange(Matcher matcher, String order) {
        String val = matcher.group(1);
        String unit = matcher.group(2);

        long valValue = (val.matches("\\d+") ? Long.parseLong(val) : convertCnNumToInt(val)) * unitToMultiplier(unit);

        // gte >= 500
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(order, valValue);
        return jsonObject;
    }
    /**
     * 比较和排序两个整数。
     *
     * @param num1 第一个整数
     * @param num2 第二个整数
     * @return 返回排序后的整数数组
     */
    public static long[] compareAndSort(long num1, long num2) {
        if (num1 > num2) {
            // 如果第一个整数大于第二个整数，则交换它们
            num1 = num1^num2;
            num2 = num1^num2;
            num1 = num1^num2;
        }
        // 返回排序后的整数数组
        return new long[]{num1, num2};
    }

    public static String[] compareAndSort(String num1, String num2) {
        BigDecimal bd1 = new BigDecimal(num1);
        BigDecimal bd2 = new BigDecimal(num2);

        // Compares numerically, so "10" and "9" give {"9", "10"}, while equal values such as "1.0"
        // and "1" keep their given order; non-numeric text makes the BigDecimal constructor throw.
        if (bd1.compareTo(bd2) <= 0) {
            return new String[]{num1, num2};
        } else {
            return new String[]{num2, num1};
        }
    }

    /**
     * 获取解析类型。
     *
     * @return 返回解析类型的字符串
     */
    @Override
    public String getParserType() {
        return this.parserType;
    }

    /**
     * 获取函数方法
     *
     * @return 返回一个BiFunction接口，该接口接收一个Matcher对象和一个RangeRule对象作为参数，并返回一个JSON对象
     */
    @Override
    public BiFunction<Matcher, RangeRule, JSON> getFunction() {
        return this.function;
    }

    /**
     * 获取规则类型的方法。
     *
     * @return 规则类型
     */
    @Override
    public RuleType getRuleType() {
        return ruleType;
    }

    /**
     * 构造方法。
     *
     * @param parserType 解析类型
     * @param function   解析函数
     */
    RangeParser(String parserType, BiFunction<Matcher, RangeRule, JSON> function) {
        this.parserType = parserType;
        this.function = function;
    }
}
