/*
 * Maps each aggregate keyword to an enum constant whose parse step builds a small JSON object from
 * the matched rule. The of method finds a constant by keyword and ignores case. The rule type is
 * always CALCULATE, so isSupport only accepts calculate rules whose keyword equals the constant's
 * exactly.
 */
package com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.parse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.CalculateRule;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.RuleType;
import lombok.Getter;

import java.util.Arrays;
import java.util.function.BiFunction;
import java.util.regex.Matcher;

@Getter
public enum CalculateParser implements Parser<CalculateRule> {
    求和("SUM"),
    均值("AVG"),
    最大值("MAX"),
    最小值("MIN"),
    计数("COUNT"),
    中位数("MEDIAN"),
    方差("VARIANCE"),
    标准差("STDDEV"),
    频率("FREQUENCY");
    
    // 解析类型
    String parserType;

    // 解析函数
    private final BiFunction<Matcher, CalculateRule, JSON> function =(matcher, rule)->{
        // The matcher is ignored: type and pattern both come from the rule, so every constant
        // yields the same shape.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", rule.getParserType());
        jsonObject.put("pattern", rule.getPattern());
        return jsonObject;
    };
    // 规则类型
    private final RuleType ruleType = RuleType.CALCULATE;

    /**
     * 根据解析类型获取对应的枚举
     *
     * @param type 解析类型（忽略大小写）
     * @return 对应的枚举，未找到时返回 null
     */
    public static CalculateParser of(String type) {
        // A null or unknown type matches no constant and gives null, since equalsIgnoreCase(null)
        // is false.
        return Arrays.stream(CalculateParser.values()).filter(calculateParser -> calculateParser.getParserType().equalsIgnoreCase(type)).findFirst().orElse(null);
    }

    CalculateParser(String parserType) {
        this.parserType = parserType;
    }
}
