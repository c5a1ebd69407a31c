/*
 * Holds the built-in matching rules for a Chinese question parser as JSON text, and turns them
 * into typed rule lists once, when the class is initialized. Four tables cover date expressions,
 * aggregate functions, numeric ranges and top-N rankings. Each entry pairs a regular expression
 * with a parserType tag and any extra values that tag needs, such as a day offset or a sort order.
 * The date table is a bare JSON array read straight into DateRule objects with fastjson. The other
 * three are objects with a format map and a rules array, and they go through RuleLoader. Other
 * code reads the public list fields; the strings are only the source those lists are built from.
 */
package com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule;

import com.alibaba.fastjson.JSONArray;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.loader.RuleLoader;

import java.util.List;

/**
 * Static-only holder: all state lives in the static fields below, which Java initializes top to
 * bottom the first time the class is used.
 */
public class Rules {
    /**
     * Each rule's offset counts whole units of its parserType from the current one, so 昨天
     * (yesterday) is relative_day with offset -1 and 上个月 (last month) is relative_month with
     * offset -1. Regex backslashes are escaped twice: the Java literal \\\\d becomes \\d in the
     * JSON text, and JSON decoding turns that into the regex \d. Counts may be Arabic digits or
     * the Chinese numerals one to ten. year_map turns the captured year word into a year offset
     * (去年 → -1), and half_map turns 上半年 into first and 下半年 into second. The trailing (?:的)? lets a
     * following possessive 的 be consumed with the phrase.
     */
    public static final String dateRulesStr = "[\n" +
            "    {\n" +
            "      \"pattern\": \"今天(?:的)?\",\n" +
            "      \"parserType\": \"relative_day\",\n" +
            "      \"offset\": 0\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"昨天(?:的)?\",\n" +
            "      \"parserType\": \"relative_day\",\n" +
            "      \"offset\": -1\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"前天(?:的)?\",\n" +
            "      \"parserType\": \"relative_day\",\n" +
            "      \"offset\": -2\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"明天(?:的)?\",\n" +
            "      \"parserType\": \"relative_day\",\n" +
            "      \"offset\": 1\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"后天(?:的)?\",\n" +
            "      \"parserType\": \"relative_day\",\n" +
            "      \"offset\": 2\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"上个月|上個月|上月(?:的)?\",\n" +
            "      \"parserType\": \"relative_month\",\n" +
            "      \"offset\": -1\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"本月|这个月(?:的)?\",\n" +
            "      \"parserType\": \"relative_month\",\n" +
            "      \"offset\": 0\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"下个月(?:的)?\",\n" +
            "      \"parserType\": \"relative_month\",\n" +
            "      \"offset\": 1\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"(本年|今年|去年)(?:的)?(\\\\d+|[一二三四五六七八九十]+)月(?:的)?\",\n" +
            "      \"parserType\": \"year_month\",\n" +
            "      \"year_map\": {\"今年\": 0, \"本年\": 0, \"去年\": -1}\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"过去(?:的)?(\\\\d+|[一二三四五六七八九十]+)(天|个月|月|年)(?:的)?\",\n" +
            "      \"parserType\": \"relative_duration\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"近(\\\\d+|[一二三四五六七八九十]+)(天|个月|月|年)(?:以来)?(?:的)?\",\n" +
            "      \"parserType\": \"relative_duration\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"(本年|今年|去年)(?:的)?(上半年|下半年)(?:的)?\",\n" +
            "      \"parserType\": \"half_year\",\n" +
            "      \"year_map\": {\"今年\": 0,\"本年\": 0, \"去年\": -1},\n" +
            "      \"half_map\": {\"上半年\": \"first\", \"下半年\": \"second\"}\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"(来年|明年)(?:的)?\",\n" +
            "      \"parserType\": \"relative_year\",\n" +
            "      \"offset\": 1\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"(今|本)年(?:的)?\",\n" +
            "      \"parserType\": \"relative_year\",\n" +
            "      \"offset\": 0\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"(今|本)年度\",\n" +
            "      \"parserType\": \"relative_year\",\n" +
            "      \"offset\": 0\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"(上年|去年|上一年)(?:的)?\",\n" +
            "      \"parserType\": \"relative_year\",\n" +
            "      \"offset\": -1\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"(上周|上星期|上个星期)(?:的)?\",\n" +
            "      \"parserType\": \"relative_week\",\n" +
            "      \"offset\": -1\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"(本周|这周|这星期|这个星期)(?:的)?\",\n" +
            "      \"parserType\": \"relative_week\",\n" +
            "      \"offset\": 0\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"去年和(今|本)年(?:的)?\",\n" +
            "      \"parserType\": \"multi_year\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"(今|本)年和去年(?:的)?\",\n" +
            "      \"parserType\": \"multi_year\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"(去年|今年|本年)(?:的)?(\\\\d+|[一二三四五六七八九十]+)月和(去年|今年)(?:的)?(\\\\d+|[一二三四五六七八九十]+)月(?:的)?\",\n" +
            "      \"parserType\": \"multi_year_month\",\n" +
            "      \"year_map\": {\"今年\": 0,\"本年\": 0, \"去年\": -1}\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"(\\\\d+|[一二三四五六七八九十]+)月份(?:的)?\",\n" +
            "      \"parserType\": \"month_of_year\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"(\\\\d+|[一二三四五六七八九十]+)月(?:的)?\",\n" +
            "      \"parserType\": \"month_of_year\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"(\\\\d{4})年(\\\\d{1,2})(?:的)?月(\\\\d{1,2})(?:的)?(?:日|号)(?:的)?\",\n" +
            "      \"parserType\": \"specific_date\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"(\\\\d{4})年(?:的)?(\\\\d+|[一二三四五六七八九十]+)月(?:的)?\",\n" +
            "      \"parserType\": \"year_month_specific\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"(\\\\d{4})年(?:的)?\",\n" +
            "      \"parserType\": \"specific_year\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"(\\\\d{4})全年(?:的)?\",\n" +
            "      \"parserType\": \"specific_year\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"(\\\\d{1,2})月(?:的)?(\\\\d{1,2})(?:日|号)(?:的)?\",\n" +
            "      \"parserType\": \"month_day\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"本月(?:的)?(\\\\d{1,2})(?:日|号)(?:的)?\",\n" +
            "      \"parserType\": \"current_month_day\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"(?:上一年|前一年|去年)(?:的)?(?:第)?([1234]|[一二三四])(?:个)?季度(?:的)?\",\n" +
            "      \"parserType\": \"relative_quarter\",\n" +
            "      \"offset\": -1\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"(?:今年|本年)(?:的)?(?:第)?([1234]|[一二三四])(?:个)?季度(?:的)?\",\n" +
            "      \"parserType\": \"relative_quarter\",\n" +
            "      \"offset\": 0\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"(?:第)?([一二三四]|[1234])(?:个)?季度(?:的)?\",\n" +
            "      \"parserType\": \"current_year_quarter\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"上(?:个)?季度(?:的)?\",\n" +
            "      \"parserType\": \"relative_quarter_offset\",\n" +
            "      \"offset\": -1\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"上上(?:个)?季度(?:的)?\",\n" +
            "      \"parserType\": \"relative_quarter_offset\",\n" +
            "      \"offset\": -2\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"下(?:个)?季度(?:的)?\",\n" +
            "      \"parserType\": \"relative_quarter_offset\",\n" +
            "      \"offset\": 1\n" +
            "    },\n" +
            "    {\n" +
            "        \"pattern\": \"(未来|往后)(\\\\d+|[一二三四五六七八九十]+)(天|日)内\",\n" +
            "        \"parserType\": \"n_days_after\"\n" +
            "    },\n" +
            "    {\n" +
            "        \"pattern\": \"(之前|前)(\\\\d+|[一二三四五六七八九十]+)(天|日)内\",\n" +
            "        \"parserType\": \"n_days_before\"\n" +
            "    },\n" +
            "    {\n" +
            "        \"pattern\": \"(\\\\d+|[一二三四五六七八九十]+)(天|日)内\",\n" +
            "        \"parserType\": \"n_days_unspecified\"\n" +
            "    }\n" +
            "  ]";

    /**
     * Maps aggregate words, written in Chinese or upper-case English, to the function name given
     * in parserType; for example 平均 and AVG both give AVG. Each pattern is a plain alternation
     * with no capture groups. The format section defines field as a capture of word characters,
     * but no rule here refers to it with a ${field} placeholder. This string is not final, so it
     * is not a compile-time constant; it is read during class initialization, and assigning a new
     * value later leaves calculateRule unchanged.
     */
    public static String calRuleString="{\n" +
            "  \"format\": {\n" +
            "    \"field\": \"(\\\\w+)\"\n" +
            "  },\n" +
            "  \"rules\": [\n" +
            "    {\n" +
            "      \"pattern\": \"总计|总和|SUM|合计|总数|总额|总量|全部加和\",\n" +
            "      \"parserType\": \"SUM\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"均值|平均|AVG|平均值|均值计算|平均数|平均量\",\n" +
            "      \"parserType\": \"AVG\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"最大值|MAX|最高值|最大|最高|峰值|顶值\",\n" +
            "      \"parserType\": \"MAX\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"最小值|MIN|最低值|最小|最低|谷值|低点\",\n" +
            "      \"parserType\": \"MIN\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"计数|数量|COUNT|个数|数目|统计数|条目数|总数量|总计数\",\n" +
            "      \"parserType\": \"COUNT\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"中位数|MEDIAN|中值|中间值\",\n" +
            "      \"parserType\": \"MEDIAN\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"方差|VARIANCE|波动率|变化程度\",\n" +
            "      \"parserType\": \"VARIANCE\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"标准差|STDDEV|标准偏差|波动度\",\n" +
            "      \"parserType\": \"STDDEV\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"频率|FREQUENCY|出现次数\",\n" +
            "      \"parserType\": \"FREQUENCY\"\n" +
            "    }\n" +
            "  ]\n" +
            "}";

    /**
     * Rule patterns embed ${name} placeholders that match the keys of the format map, such as
     * ${number}, ${unit} and ${to}; the placeholders are not expanded in this text. The number
     * format captures two groups, a digit or Chinese-numeral run and then any trailing multiplier
     * characters. For 5万, group one is 5 and group two is 万. For 五万, the greedy first class also
     * takes 万, so group two is empty. order is a plain string ("between", "lt", "gt") in some
     * entries and a two-item array in others, listing the comparisons in the order they appear in
     * the text. Negated forms flip the comparison: 不大于 (not more than) maps to lt.
     */
    public static String rangeRulesStr="{\n" +
            "  \"format\": {\n" +
            "    \"number\": \"(\\\\d+|[一二三四五六七八九十百千万亿兆]+)([十百千万亿兆]*)\",\n" +
            "    \"less_than\":\"(?:小于|低于|少于)\",\n" +
            "    \"more_than\":\"(?:大于|高于|多于|超过)\",\n" +
            "    \"and\":\"(?:且|并|并且|与|和|及|以及|然后)\",\n" +
            "    \"or\":\"(?:或|或者|或是)\",\n" +
            "    \"to\":\"(?:到|至)\",\n" +
            "    \"unit\":\"(?:元|个|名|件|单|吨|克|千克|公斤|升|毫升|公里|米|厘米|毫米|平方公里|平方米|立方米|小时|分钟|秒|天|周|月|年|分|百分比|‰|折|笔|人|台|次|度|兆瓦|千瓦|瓦|安|赫兹|摄氏度)\"\n" +
            "  },\n" +
            "  \"rules\": [\n" +
            "    {\n" +
            "      \"pattern\": \"(?:在)?${number}${unit}?${to}${number}${unit}?(?:之间)?(?:的)?\",\n" +
            "      \"parserType\": \"and_range\",\n" +
            "      \"order\": \"between\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"${less_than}${number}${unit}?(?:的)?${and}?${more_than}${number}${unit}?(?:的)?\",\n" +
            "      \"parserType\": \"and_range\",\n" +
            "      \"order\": [\"lt\", \"gt\"]\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"${more_than}${number}${unit}?(?:的)?${and}?${less_than}${number}${unit}?(?:的)?\",\n" +
            "      \"parserType\": \"and_range\",\n" +
            "      \"order\": [\"gt\", \"lt\"]\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"${less_than}${number}${unit}?(?:的)?${or}${more_than}${number}${unit}?(?:的)?\",\n" +
            "      \"parserType\": \"or_range\",\n" +
            "      \"order\": [\"lt\", \"gt\"]\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"${more_than}${number}${unit}?(?:的)?${or}${less_than}${number}${unit}?(?:的)?\",\n" +
            "      \"parserType\": \"or_range\",\n" +
            "      \"order\": [\"gt\", \"lt\"]\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"${less_than}${number}${unit}?(?:的)?\",\n" +
            "      \"parserType\": \"single_range\",\n" +
            "      \"order\": \"lt\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"不${more_than}${number}${unit}?(?:的)?\",\n" +
            "      \"parserType\": \"single_range\",\n" +
            "      \"order\": \"lt\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"不${less_than}${number}${unit}?(?:的)?\",\n" +
            "      \"parserType\": \"single_range\",\n" +
            "      \"order\": \"gt\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"${more_than}${number}${unit}?(?:的)?\",\n" +
            "      \"parserType\": \"single_range\",\n" +
            "      \"order\": \"gt\"\n" +
            "    }\n" +
            "  ]\n" +
            "}";

    /**
     * Rankings give a sort direction and a result count. A fixed limit is used where the phrase
     * carries no number, as in 销量冠军 (sales champion) with limit 1, or 最佳客户 with limit 5.
     * limit_group 1 lines up with the first capture group, which in those patterns is the one
     * supplied by ${number}, since the other groups there are non-capturing. In 前十名 (top ten), for
     * example, group one is 十. The last two entries capture the 多/好/高 or 差/少/低 word in a group but
     * still use a fixed limit of 1.
     */
    public static String rankRulesStr="{\n" +
            "  \"format\": {\n" +
            "    \"number\": \"(\\\\d+|[一二三四五六七八九十]+)\"\n" +
            "  },\n" +
            "  \"rules\": [\n" +
            "    {\n" +
            "      \"pattern\": \"(卖的最好的|销量冠军)\",\n" +
            "      \"parserType\": \"ranking\",\n" +
            "      \"order\": \"desc\",\n" +
            "      \"limit\": 1\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"最(?:差|少|低)(?:的)?(?:前)?${number}(?:个|個|名|大)?\",\n" +
            "      \"parserType\": \"ranking\",\n" +
            "      \"order\": \"asc\",\n" +
            "      \"limit_group\": 1\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"最(?:多|好|高)(?:的)?(?:前)?${number}(?:个|個|名|大)?\",\n" +
            "      \"parserType\": \"ranking\",\n" +
            "      \"order\": \"desc\",\n" +
            "      \"limit_group\": 1\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"前${number}(?:个|個|名|大)?\",\n" +
            "      \"parserType\": \"ranking\",\n" +
            "      \"order\": \"desc\",\n" +
            "      \"limit_group\": 1\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"top${number}\",\n" +
            "      \"parserType\": \"ranking\",\n" +
            "      \"order\": \"desc\",\n" +
            "      \"limit_group\": 1\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"后${number}(?:个|個|名|大)?\",\n" +
            "      \"parserType\": \"ranking\",\n" +
            "      \"order\": \"asc\",\n" +
            "      \"limit_group\": 1\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"最佳客户\",\n" +
            "      \"parserType\": \"fixed_ranking\",\n" +
            "      \"order\": \"desc\",\n" +
            "      \"limit\": 5\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"最(多|好|高)(?:的)?\",\n" +
            "      \"parserType\": \"ranking\",\n" +
            "      \"order\": \"desc\",\n" +
            "      \"limit\": 1\n" +
            "    },\n" +
            "    {\n" +
            "      \"pattern\": \"最(差|少|低)(?:的)?\",\n" +
            "      \"parserType\": \"ranking\",\n" +
            "      \"order\": \"asc\",\n" +
            "      \"limit\": 1\n" +
            "    }\n" +
            "  ]\n" +
            "}";
    /**
     * Parsed directly with fastjson because dateRulesStr is a bare array, not the
     * format-plus-rules object the other tables use; the list keeps the array's order. Malformed
     * JSON here throws during class initialization, which surfaces as ExceptionInInitializerError
     * and makes the whole class unusable.
     */
    public static final List<DateRule> dateRules = JSONArray.parseArray(dateRulesStr, DateRule.class);
    /**
     * RuleLoader is given the target class so it can build typed rules from a format-plus-rules
     * string. This line must stay below calRuleString: that field is not a constant, so it would
     * still be null if this initializer ran first.
     */
    public static final List<CalculateRule> calculateRule = new RuleLoader<>(CalculateRule.class).getRules(calRuleString);
    /**
     * Built from rangeRulesStr the same way; it depends on that string being assigned above it for
     * the same initialization-order reason.
     */
    public static final List<RangeRule> rangeRules=new RuleLoader<>(RangeRule.class).getRules(rangeRulesStr);
    /**
     * Built from rankRulesStr; like the other lists, it is computed once and does not follow later
     * reassignment of the string.
     */
    public static final List<RankRule> rankRules=new RuleLoader<>(RankRule.class).getRules(rankRulesStr);

    /**
     * Prints the raw range rules as stored, which is handy for checking the JSON escaping by eye.
     */
    public static void main(String[] args) {
        // The output shows ${...} placeholders unexpanded and each regex backslash still doubled
        // in its JSON form.
        System.out.println(rangeRulesStr);
    }
}
