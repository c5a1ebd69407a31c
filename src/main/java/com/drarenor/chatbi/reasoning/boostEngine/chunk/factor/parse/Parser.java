package com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.parse;

import com.alibaba.fastjson.JSON;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.Rule;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.RuleType;

import java.util.function.BiFunction;
import java.util.regex.Matcher;

public interface Parser<T extends Rule> {

    /**
     * 获取解析类型。
     *
     * @return 返回解析类型的字符串
     */
    String getParserType();

    /**
     * 获取规则类型的方法。
     *
     * @return 规则类型
     */
    RuleType getRuleType();

    /**
     * 获取函数方法
     * @return BiFunction<Matcher, T, JSON> 返回一个BiFunction接口，该接口接收一个Matcher对象和一个T类型的参数，返回一个JSON对象
     */
    BiFunction<Matcher, T, JSON> getFunction();


    /**
     * 判断是否支持指定规则类型的解析类型。
     *
     * @param ruleType 规则类型
     * @param parserType 解析类型的字符串
     * @return 如果支持该规则类型和解析类型，则返回true；否则返回false
     */
    default boolean isSupport(RuleType ruleType, String parserType) {
        // Both the rule type and the parser type must match. Parser type is compared exactly and
        // case-sensitively, unlike CalculateParser.of.
        return getRuleType().equals(ruleType) && getParserType().equals(parserType);
    }
    /**
     * 使用对应的解析函数解析给定的规则。
     *
     * @param matcher Matcher 对象
     * @param rule    规则对象
     * @return 解析后的 JSON 内容
     */
    default JSON parse(Matcher matcher, T rule) {
        // Parsers that read groups need a matcher that has already matched. Matcher.group throws
        // IllegalStateException otherwise.
        return getFunction().apply(matcher, rule);
    }
}
