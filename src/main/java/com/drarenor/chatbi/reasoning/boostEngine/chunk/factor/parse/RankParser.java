package com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.parse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.RankRule;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.RuleType;

import java.util.function.BiFunction;
import java.util.regex.Matcher;

public enum RankParser implements Parser<RankRule>{
    RANK("ranking",(matcher, rankRule) -> RankParser.parseRanking(matcher, rankRule));

    String parserType;
    BiFunction<Matcher,RankRule, JSON> function;
    private final RuleType ruleType = RuleType.RANK;

    /**
     * Each recognised digit character is appended as one decimal digit, using its index in the table;
     * "十" multiplies the value so far (or 1) by ten, and a following digit is added to it.
     * For example, "二五" gives 25. Other characters are skipped, and empty input gives 0.
     */
    public static int convertCnNumToInt(String cnNumStr) {
        int num = 0;
        int tmpNum = 0;
        String[] cnNumMap = new String[] {
            "零", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"
        };

        // 遍历输入字符串的每个字符
        for (char c : cnNumStr.toCharArray()) {
            // 将字符转换为字符串
            String cnStr = String.valueOf(c);
            // 遍历中文数字映射表
            for (int i = 0; i < cnNumMap.length; i++) {
                // 如果当前字符匹配映射表中的某个值
                if (cnStr.equals(cnNumMap[i])) {
                    // "十"乘以10，其后的数字相加，其余数字按位追加
                    if (i == 10) {
                        num = (num == 0 ? 1 : num) * 10;
                    } else if (tmpNum == 10) {
                        num += i;
                    } else {
                        num = num * 10 + i;
                    }
                    // 更新临时数字
                    tmpNum = i;
                    // 找到匹配后退出内层循环
                    break;
                }
            }
        }
        // 返回转换后的整数
        return num;
    }

    public static JSONObject parseRanking(Matcher matcher, RankRule rule) {
        // Without a fixed limit, the default is 0.
        int limit = rule.getLimit() != null ? rule.getLimit() : 0;

        // A configured group index overrides the fixed limit with the captured text. Digits go
        // through Integer.parseInt; anything else goes through the character conversion above.
        if (rule.getLimitGroup() != null) {
            int limitGroupIndex = rule.getLimitGroup();
            String groupStr = matcher.group(limitGroupIndex);
            limit = groupStr.matches("\\d+") ? Integer.parseInt(groupStr) : convertCnNumToInt(groupStr);
        }

        JSONObject result = new JSONObject();
        // The rule's order is passed through unchanged as "sort".
        result.put("sort", rule.getOrder());
        result.put("limit", limit);

        return result;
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
     * @return 返回一个BiFunction接口，该接口接收一个Matcher对象和一个RankRule对象作为参数，并返回一个JSON对象
     */
    @Override
    public BiFunction<Matcher,RankRule, JSON> getFunction() {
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
     * @param function  解析函数
     */
    RankParser(String parserType, BiFunction<Matcher,RankRule, JSON> function) {
        this.parserType = parserType;
        this.function = function;
    }
}
