/*
 * Binds each kind of date phrase to a DateUtils routine and to a DateType. The routine turns a
 * regex match and its DateRule into a two-dimensional string array, and the DateType turns that
 * array into JSON. A caller picks a constant by rule type and parser key through isSupport, then
 * calls parse, which runs getFunction: the routine first, then dateType.toContent on its result.
 * Offset-based entries read only rule.getOffset() and ignore the match. The others pass the
 * matched groups through MatcherUtil.ofMatcherGroup, some together with the rule's year or
 * half-year maps.
 */
package com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.parse;

import com.alibaba.fastjson.JSON;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.DateRule;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.RuleType;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.util.DateType;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.util.DateUtils;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.util.MatcherUtil;
import lombok.Getter;

import java.util.function.BiFunction;
import java.util.regex.Matcher;

/**
 * Lombok generates the getParserType and getRuleType methods that Parser requires; getFunction is
 * written by hand because the stored field is named parseFunction and returns an array, not JSON.
 */
@Getter
public enum DateParser implements Parser<DateRule> {
    /**
     * Parser keys must stay distinct across constants, because isSupport compares them with exact
     * equals and duplicate keys would make two constants accept the same rule.
     */
    相对天数(DateType.Point, "relative_day", (matcher, rule) -> DateUtils.parseRelativeDay(rule.getOffset())),  // 相对天数解析
    相对月数(DateType.Duration, "relative_month", (matcher, rule) -> DateUtils.parseRelativeMonth(rule.getOffset())), // 相对月数解析
    年月(DateType.Duration, "year_month", (matcher, rule) -> DateUtils.parseYearMonth(MatcherUtil.ofMatcherGroup(matcher), rule.getYearMap())), // 年月解析
    年份月份(DateType.Duration, "month_of_year", (matcher, rule) -> {
        return DateUtils.parseMonthOfYear(MatcherUtil.ofMatcherGroup(matcher));
    }), // 年份月份解析
    相对持续时间(DateType.Duration, "relative_duration", (matcher, rule) -> DateUtils.parseRelativeDuration(MatcherUtil.ofMatcherGroup(matcher))), // 相对持续时间解析
    半年(DateType.Duration, "half_year", (matcher, rule) -> DateUtils.parseHalfYear(MatcherUtil.ofMatcherGroup(matcher), rule.getYearMap(), rule.getHalfMap())), // 半年解析
    年份(DateType.Duration, "year", (matcher, rule) -> DateUtils.parseYear(MatcherUtil.ofMatcherGroup(matcher), rule.getYearMap())), // 年份解析
    相对年份(DateType.Duration, "relative_year", (matcher, rule) -> DateUtils.parseRelativeYear(rule.getOffset())), // 相对年份解析
    相对周数(DateType.Duration, "relative_week", (matcher, rule) -> DateUtils.parseRelativeWeek(rule.getOffset())), // 相对周数解析
    /**
     * Reads neither the match nor the rule, so its result depends only on DateUtils.
     */
    多年(DateType.Duration, "multi_year", (matcher, rule) -> DateUtils.parseMultiYear()), // 多年解析
    多年月份(DateType.Duration, "multi_year_month", (matcher, rule) -> DateUtils.parseMultiYearMonth(MatcherUtil.ofMatcherGroup(matcher), rule.getYearMap())), // 多年月份解析
    特定日期(DateType.Point, "specific_date", (matcher, rule) -> DateUtils.parseSpecificDate(MatcherUtil.ofMatcherGroup(matcher))), // 特定日期解析
    年月特定(DateType.Duration, "year_month_specific", (matcher, rule) -> DateUtils.parseYearMonthSpecific(MatcherUtil.ofMatcherGroup(matcher))), // 年月特定解析
    特定年份(DateType.Duration, "specific_year", (matcher, rule) -> DateUtils.parseSpecificYear(MatcherUtil.ofMatcherGroup(matcher))), // 特定年份解析
    月日(DateType.Point, "month_day", (matcher, rule) -> DateUtils.parseMonthDay(MatcherUtil.ofMatcherGroup(matcher))), // 月日解析
    当前月日(DateType.Point, "current_month_day", (matcher, rule) -> DateUtils.parseCurrentMonthDay(MatcherUtil.ofMatcherGroup(matcher))), // 当前月日解析
    /**
     * Combines the matched groups with the rule's offset, unlike the other relative entries, which
     * read only the offset.
     */
    相对季度(DateType.Duration,"relative_quarter", (matcher, rule) -> DateUtils.parseRelativeQuarter(MatcherUtil.ofMatcherGroup(matcher), rule.getOffset())), // 相对季度解析
    当前年季度(DateType.Duration,"current_year_quarter", (matcher, rule) -> DateUtils.parseCurrentYearQuarter(MatcherUtil.ofMatcherGroup(matcher))), // 当前年季度解析
    相对季度偏移(DateType.Duration,"relative_quarter_offset", (matcher,rule) -> DateUtils.parseRelativeQuarterOffset(rule.getOffset())), // 相对季度偏移解析
    前几日内(DateType.Duration, "n_days_before", (matcher, rule) -> DateUtils.parseNDaysBefore(MatcherUtil.ofMatcherGroup(matcher))), // 前几日内解析
    后几日内(DateType.Duration, "n_days_after", (matcher, rule) -> DateUtils.parseNDaysAfter(MatcherUtil.ofMatcherGroup(matcher))), // 后几日内解析
    /**
     * The only Fuzzy entry, so its array goes through the Fuzzy toContent rather than the Point or
     * Duration one.
     */
    几日内(DateType.Fuzzy, "n_days_unspecified", (matcher, rule) -> DateUtils.parseNDaysUnspecified(MatcherUtil.ofMatcherGroup(matcher))); // 几日内解析

    // 日期类型
    DateType dateType;
    // 解析类型
    String parserType;
    // 解析函数
    BiFunction<Matcher, DateRule, String[][]> parseFunction;
    // 将解析结果按日期类型转换为 JSON 内容
    @Override
    public BiFunction<Matcher, DateRule, JSON> getFunction() {
        // A new lambda is built on each call; parseFunction runs first and its array is passed on
        // unchanged, so an exception from DateUtils reaches the caller before toContent runs.
        return (matcher, rule) -> dateType.toContent(parseFunction.apply(matcher, rule));
    }

    // 规则类型
    private final RuleType ruleType = RuleType.DATE;

    /**
     * 构造函数
     *
     * @param dateType 日期类型
     * @param parserType 解析类型
     * @param parseFunction 解析函数
     */
    DateParser(DateType dateType, String parserType, BiFunction<Matcher, DateRule, String[][]> parseFunction) {
        this.dateType = dateType;
        this.parserType = parserType;
        this.parseFunction = parseFunction;
    }
}
