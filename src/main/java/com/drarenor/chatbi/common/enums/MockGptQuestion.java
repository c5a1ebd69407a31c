/*
 * Holds fixed response strings for a small set of Chinese business questions, so a caller can look
 * up a stored reply by question text and step type. Each constant pairs one question with one step
 * type and the raw response text for that step, and a question spans several constants, one per
 * step. getResultByQuestionAndType scans the constants in declaration order and returns the first
 * match, while allQuestion lists the question of every constant. All data sits in final fields set
 * once per constant, so no call order is needed.
 */
package com.drarenor.chatbi.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 测试GPT的问题枚举
 *
 */
public enum MockGptQuestion {

    /**
     * Groups one to seven share one envelope: numeric code 0, msg OK, an empty timediff array, and
     * a data value that is itself JSON stored as a string, so consumers must parse twice. Usage
     * totals add up, e.g. 4824 prompt plus 7 completion tokens gives 4831.
     */
    QUESTION1_ANALYSIS("11","今年营收金额是多少", "AnalysisPlanning","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\\"intent_code\\\": \\\"summary\\\"}\",\"usage\":{\"prompt_tokens\":4824,\"completion_tokens\":7,\"total_tokens\":4831},\"timediff\":[]}"),
    /**
     * With no ranking in the question, sort and limit are empty objects, and time carries the
     * Chinese time phrase from the question rather than a date range.
     */
    QUESTION1_SORT("12","今年营收金额是多少", "SortAndLimit","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\\"sort\\\": {},\\\"limit\\\": {},\\\"time\\\": \\\"今年\\\"}\",\"usage\":{\"prompt_tokens\":3384,\"completion_tokens\":14,\"total_tokens\":3398},\"timediff\":[]}"),
    /**
     * The data here is an empty object with no select or group_by keys, as in groups five and
     * seven, so readers of those keys must handle their absence.
     */
    QUESTION1_DIMENSION("13","今年营收金额是多少", "Dimension","{\"code\":0,\"msg\":\"OK\",\"data\":\"{}\",\"usage\":{\"prompt_tokens\":3114,\"completion_tokens\":1,\"total_tokens\":3115},\"timediff\":[]}"),
    /**
     * The condition joins two items with logitype and: a gte and an lte bound on the same column,
     * both typed datetime. The escaped newlines and spaces inside data are only whitespace once
     * the inner JSON is parsed.
     */
    QUESTION1_FILTER("14","今年营收金额是多少", "Filter","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\n  \\\"condition\\\": {\\n    \\\"logitype\\\": \\\"and\\\",\\n    \\\"items\\\": [\\n      {\\n        \\\"op\\\": \\\"gte\\\",\\n        \\\"left\\\": \\\"TRANSACTIONDATE\\\",\\n        \\\"right\\\": \\\"2024-01-01\\\",\\n        \\\"right_value_type\\\": \\\"datetime\\\",\\n        \\\"type\\\": \\\"constant\\\"\\n      },\\n      {\\n        \\\"op\\\": \\\"lte\\\",\\n        \\\"left\\\": \\\"TRANSACTIONDATE\\\",\\n        \\\"right\\\": \\\"2024-12-31\\\",\\n        \\\"right_value_type\\\": \\\"datetime\\\",\\n        \\\"type\\\": \\\"constant\\\"\\n      }\\n    ]\\n  }\\n}\",\"usage\":{\"prompt_tokens\":11474,\"completion_tokens\":121,\"total_tokens\":11595},\"timediff\":[]}"),

    /**
     * Group two keeps the same four-step order and codes 21 to 24; only the question, token counts
     * and chosen columns differ from group one.
     */
    QUESTION2_ANALYSIS("21","今年接单金额是多少", "AnalysisPlanning","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\\"intent_code\\\": \\\"summary\\\"}\",\"usage\":{\"prompt_tokens\":4820,\"completion_tokens\":7,\"total_tokens\":4827},\"timediff\":[]}"),
    QUESTION2_SORT("22","今年接单金额是多少", "SortAndLimit","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\\"sort\\\": {},\\\"limit\\\": {},\\\"time\\\": \\\"今年\\\"}\",\"usage\":{\"prompt_tokens\":3439,\"completion_tokens\":14,\"total_tokens\":3453},\"timediff\":[]}"),
    /**
     * Unlike group one, this Dimension step returns a select list of two columns with an empty
     * group_by list.
     */
    QUESTION2_DIMENSION("23","今年接单金额是多少", "Dimension","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\n  \\\"select\\\": [\\n    \\\"DOCAMT\\\",\\n    \\\"TRANSACTIONDATE\\\"\\n  ],\\n  \\\"group_by\\\": []\\n}\",\"usage\":{\"prompt_tokens\":3169,\"completion_tokens\":27,\"total_tokens\":3196},\"timediff\":[]}"),
    /**
     * The filter bounds DOCDATE instead of TRANSACTIONDATE, so the date column depends on the
     * question, not on the step.
     */
    QUESTION2_FILTER("24","今年接单金额是多少", "Filter","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\n  \\\"condition\\\": {\\n    \\\"logitype\\\": \\\"and\\\",\\n    \\\"items\\\": [\\n      {\\n        \\\"op\\\": \\\"gte\\\",\\n        \\\"left\\\": \\\"DOCDATE\\\",\\n        \\\"right\\\": \\\"2024-01-01\\\",\\n        \\\"right_value_type\\\": \\\"datetime\\\",\\n        \\\"type\\\": \\\"constant\\\"\\n      },\\n      {\\n        \\\"op\\\": \\\"lte\\\",\\n        \\\"left\\\": \\\"DOCDATE\\\",\\n        \\\"right\\\": \\\"2024-12-31\\\",\\n        \\\"right_value_type\\\": \\\"datetime\\\",\\n        \\\"type\\\": \\\"constant\\\"\\n      }\\n    ]\\n  }\\n}\",\"usage\":{\"prompt_tokens\":11529,\"completion_tokens\":121,\"total_tokens\":11650},\"timediff\":[]}"),

    /**
     * This question ranks products, so the intent code is flu_rank rather than summary.
     */
    QUESTION3_ANALYSIS("31","今年单价波动前 5名的产品", "AnalysisPlanning","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\\"intent_code\\\": \\\"flu_rank\\\"}\",\"usage\":{\"prompt_tokens\":4818,\"completion_tokens\":8,\"total_tokens\":4826},\"timediff\":[]}"),
    /**
     * The only populated SortAndLimit reply: a descending sort on VOLPRICE and a head limit whose
     * startPos and endPos are strings, "0" and "4", not numbers.
     */
    QUESTION3_SORT("32","今年单价波动前 5名的产品", "SortAndLimit","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\n  \\\"sort\\\": {\\n    \\\"fields\\\": [],\\n    \\\"statistics\\\": [\\n      {\\n        \\\"statisticalFields\\\": [\\\"VOLPRICE\\\"],\\n        \\\"type\\\": \\\"desc\\\",\\n        \\\"mode\\\": \\\"normal\\\",\\n        \\\"statisticalMethod\\\": \\\"sort\\\"\\n      }\\n    ]\\n  },\\n  \\\"limit\\\": {\\n    \\\"fields\\\": [],\\n    \\\"statistics\\\": [\\n      {\\n        \\\"startPos\\\": \\\"0\\\",\\n        \\\"endPos\\\": \\\"4\\\",\\n        \\\"direction\\\": \\\"head\\\",\\n        \\\"statisticalMethod\\\": \\\"limit\\\"\\n      }\\n    ]\\n  },\\n  \\\"time\\\": \\\"今年\\\"\\n}\",\"usage\":{\"prompt_tokens\":3343,\"completion_tokens\":121,\"total_tokens\":3464},\"timediff\":[]}"),
    /**
     * ITEMNAME appears in both select and group_by, giving one row per product with its VOLPRICE.
     */
    QUESTION3_DIMENSION("33","今年单价波动前 5名的产品", "Dimension","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\n  \\\"select\\\": [\\n    \\\"ITEMNAME\\\",\\n    \\\"VOLPRICE\\\"\\n  ],\\n  \\\"group_by\\\": [\\\"ITEMNAME\\\"]\\n}\",\"usage\":{\"prompt_tokens\":3094,\"completion_tokens\":29,\"total_tokens\":3123},\"timediff\":[]}"),
    QUESTION3_FILTER("34","今年单价波动前 5名的产品", "Filter","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\n  \\\"condition\\\": {\\n    \\\"logitype\\\": \\\"and\\\",\\n    \\\"items\\\": [\\n      {\\n        \\\"op\\\": \\\"gte\\\",\\n        \\\"left\\\": \\\"DOCDATE\\\",\\n        \\\"right\\\": \\\"2024-01-01\\\",\\n        \\\"right_value_type\\\": \\\"datetime\\\",\\n        \\\"type\\\": \\\"constant\\\"\\n      },\\n      {\\n        \\\"op\\\": \\\"lte\\\",\\n        \\\"left\\\": \\\"DOCDATE\\\",\\n        \\\"right\\\": \\\"2024-12-31\\\",\\n        \\\"right_value_type\\\": \\\"datetime\\\",\\n        \\\"type\\\": \\\"constant\\\"\\n      }\\n    ]\\n  }\\n}\",\"usage\":{\"prompt_tokens\":11433,\"completion_tokens\":121,\"total_tokens\":11554},\"timediff\":[]}"),

    QUESTION4_ANALYSIS("41","今年的毛利金额是多少", "AnalysisPlanning","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\\"intent_code\\\": \\\"summary\\\"}\",\"usage\":{\"prompt_tokens\":4815,\"completion_tokens\":7,\"total_tokens\":4822},\"timediff\":[]}"),
    QUESTION4_SORT("42","今年的毛利金额是多少", "SortAndLimit","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\\"sort\\\": {},\\\"limit\\\": {},\\\"time\\\": \\\"今年\\\"}\",\"usage\":{\"prompt_tokens\":3395,\"completion_tokens\":14,\"total_tokens\":3409},\"timediff\":[]}"),
    /**
     * The single selected column is spelled GROSSPRICEyearly with mixed case; any lookup by column
     * name has to keep that exact spelling.
     */
    QUESTION4_DIMENSION("43","今年的毛利金额是多少", "Dimension","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\n  \\\"select\\\": [\\n    \\\"GROSSPRICEyearly\\\"\\n  ],\\n  \\\"group_by\\\": []\\n}\",\"usage\":{\"prompt_tokens\":3125,\"completion_tokens\":23,\"total_tokens\":3148},\"timediff\":[]}"),
    /**
     * Here the filtered column is named DATE, again with the same gte and lte pair.
     */
    QUESTION4_FILTER("44","今年的毛利金额是多少", "Filter","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\n  \\\"condition\\\": {\\n    \\\"logitype\\\": \\\"and\\\",\\n    \\\"items\\\": [\\n      {\\n        \\\"op\\\": \\\"gte\\\",\\n        \\\"left\\\": \\\"DATE\\\",\\n        \\\"right\\\": \\\"2024-01-01\\\",\\n        \\\"right_value_type\\\": \\\"datetime\\\",\\n        \\\"type\\\": \\\"constant\\\"\\n      },\\n      {\\n        \\\"op\\\": \\\"lte\\\",\\n        \\\"left\\\": \\\"DATE\\\",\\n        \\\"right\\\": \\\"2024-12-31\\\",\\n        \\\"right_value_type\\\": \\\"datetime\\\",\\n        \\\"type\\\": \\\"constant\\\"\\n      }\\n    ]\\n  }\\n}\",\"usage\":{\"prompt_tokens\":11485,\"completion_tokens\":117,\"total_tokens\":11602},\"timediff\":[]}"),

    /**
     * The intent code is compare, even though the Dimension step of this group returns an empty
     * object.
     */
    QUESTION5_ANALYSIS("51","今年的订单准交金额是多少", "AnalysisPlanning","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\\"intent_code\\\": \\\"compare\\\"}\",\"usage\":{\"prompt_tokens\":4822,\"completion_tokens\":7,\"total_tokens\":4829},\"timediff\":[]}"),
    QUESTION5_SORT("52","今年的订单准交金额是多少", "SortAndLimit","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\\"sort\\\": {},\\\"limit\\\": {},\\\"time\\\": \\\"今年\\\"}\",\"usage\":{\"prompt_tokens\":3442,\"completion_tokens\":14,\"total_tokens\":3456},\"timediff\":[]}"),
    QUESTION5_DIMENSION("53","今年的订单准交金额是多少", "Dimension","{\"code\":0,\"msg\":\"OK\",\"data\":\"{}\",\"usage\":{\"prompt_tokens\":3172,\"completion_tokens\":1,\"total_tokens\":3173},\"timediff\":[]}"),
    QUESTION5_FILTER("54","今年的订单准交金额是多少", "Filter","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\n  \\\"condition\\\": {\\n    \\\"logitype\\\": \\\"and\\\",\\n    \\\"items\\\": [\\n      {\\n        \\\"op\\\": \\\"gte\\\",\\n        \\\"left\\\": \\\"DOCDATE\\\",\\n        \\\"right\\\": \\\"2024-01-01\\\",\\n        \\\"right_value_type\\\": \\\"datetime\\\",\\n        \\\"type\\\": \\\"constant\\\"\\n      },\\n      {\\n        \\\"op\\\": \\\"lte\\\",\\n        \\\"left\\\": \\\"DOCDATE\\\",\\n        \\\"right\\\": \\\"2024-12-31\\\",\\n        \\\"right_value_type\\\": \\\"datetime\\\",\\n        \\\"type\\\": \\\"constant\\\"\\n      }\\n    ]\\n  }\\n}\",\"usage\":{\"prompt_tokens\":11532,\"completion_tokens\":121,\"total_tokens\":11653},\"timediff\":[]}"),

    /**
     * Group six follows the group-one pattern, with usage 4814 plus 7 giving 4821.
     */
    QUESTION6_ANALYSIS("61","今年的回款金额是多少", "AnalysisPlanning","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\\"intent_code\\\": \\\"summary\\\"}\",\"usage\":{\"prompt_tokens\":4814,\"completion_tokens\":7,\"total_tokens\":4821},\"timediff\":[]}"),
    QUESTION6_SORT("62","今年的回款金额是多少", "SortAndLimit","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\\"sort\\\": {},\\\"limit\\\": {},\\\"time\\\": \\\"今年\\\"}\",\"usage\":{\"prompt_tokens\":3384,\"completion_tokens\":14,\"total_tokens\":3398},\"timediff\":[]}"),
    /**
     * Selects PAYBACKAMT alone with no grouping.
     */
    QUESTION6_DIMENSION("63","今年的回款金额是多少", "Dimension","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\n  \\\"select\\\": [\\n    \\\"PAYBACKAMT\\\"\\n  ],\\n  \\\"group_by\\\": []\\n}\",\"usage\":{\"prompt_tokens\":3114,\"completion_tokens\":22,\"total_tokens\":3136},\"timediff\":[]}"),
    /**
     * Filters on BOOKKEEPINGDATE, and the completion count is 123 rather than the 121 seen in most
     * other Filter replies.
     */
    QUESTION6_FILTER("64","今年的回款金额是多少", "Filter","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\n  \\\"condition\\\": {\\n    \\\"logitype\\\": \\\"and\\\",\\n    \\\"items\\\": [\\n      {\\n        \\\"op\\\": \\\"gte\\\",\\n        \\\"left\\\": \\\"BOOKKEEPINGDATE\\\",\\n        \\\"right\\\": \\\"2024-01-01\\\",\\n        \\\"right_value_type\\\": \\\"datetime\\\",\\n        \\\"type\\\": \\\"constant\\\"\\n      },\\n      {\\n        \\\"op\\\": \\\"lte\\\",\\n        \\\"left\\\": \\\"BOOKKEEPINGDATE\\\",\\n        \\\"right\\\": \\\"2024-12-31\\\",\\n        \\\"right_value_type\\\": \\\"datetime\\\",\\n        \\\"type\\\": \\\"constant\\\"\\n      }\\n    ]\\n  }\\n}\",\"usage\":{\"prompt_tokens\":11474,\"completion_tokens\":123,\"total_tokens\":11597},\"timediff\":[]}"),

    /**
     * Group seven has the same shape as group one: summary intent, empty Dimension data and a
     * TRANSACTIONDATE filter.
     */
    QUESTION7_ANALYSIS("71","今年的出货金额是多少", "AnalysisPlanning","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\\"intent_code\\\": \\\"summary\\\"}\",\"usage\":{\"prompt_tokens\":4814,\"completion_tokens\":7,\"total_tokens\":4821},\"timediff\":[]}"),
    QUESTION7_SORT("72","今年的出货金额是多少", "SortAndLimit","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\\"sort\\\": {},\\\"limit\\\": {},\\\"time\\\": \\\"今年\\\"}\",\"usage\":{\"prompt_tokens\":3361,\"completion_tokens\":14,\"total_tokens\":3375},\"timediff\":[]}"),
    QUESTION7_DIMENSION("73","今年的出货金额是多少", "Dimension","{\"code\":0,\"msg\":\"OK\",\"data\":\"{}\",\"usage\":{\"prompt_tokens\":3091,\"completion_tokens\":1,\"total_tokens\":3092},\"timediff\":[]}"),
    QUESTION7_FILTER("74","今年的出货金额是多少", "Filter","{\"code\":0,\"msg\":\"OK\",\"data\":\"{\\n  \\\"condition\\\": {\\n    \\\"logitype\\\": \\\"and\\\",\\n    \\\"items\\\": [\\n      {\\n        \\\"op\\\": \\\"gte\\\",\\n        \\\"left\\\": \\\"TRANSACTIONDATE\\\",\\n        \\\"right\\\": \\\"2024-01-01\\\",\\n        \\\"right_value_type\\\": \\\"datetime\\\",\\n        \\\"type\\\": \\\"constant\\\"\\n      },\\n      {\\n        \\\"op\\\": \\\"lte\\\",\\n        \\\"left\\\": \\\"TRANSACTIONDATE\\\",\\n        \\\"right\\\": \\\"2024-12-31\\\",\\n        \\\"right_value_type\\\": \\\"datetime\\\",\\n        \\\"type\\\": \\\"constant\\\"\\n      }\\n    ]\\n  }\\n}\",\"usage\":{\"prompt_tokens\":11451,\"completion_tokens\":121,\"total_tokens\":11572},\"timediff\":[]}"),

    /**
     * Groups eight and nine use other step types and another envelope: data comes first, then
     * success true, a string code "0", msg OK, usage and finish true, with no timediff. This reply
     * and the one for code 82 end with a newline after the closing brace. The inner document lists
     * entities with token, field boosts and weight, plus metric, modules and related_fields.
     */
    QUESTION8_QUERYLOGICFORM("80","去年各客户的各回款方式的回款金额并且回款金额大于10000", "QueryLogicForm","{\"data\":\"{\\n \\\"entity\\\": [\\n {\\n \\\"token\\\": \\\"客户\\\",\\n \\\"field\\\": [\\n {\\n \\\"name\\\": \\\"客户\\\",\\n \\\"boost\\\": 3.0\\n }\\n ],\\n \\\"weight\\\": 5\\n },\\n {\\n \\\"token\\\": \\\"回款方式\\\",\\n \\\"field\\\": [\\n {\\n \\\"name\\\": \\\"回款\\\",\\n \\\"boost\\\": 2.5\\n }\\n ],\\n \\\"weight\\\": 4\\n },\\n {\\n \\\"token\\\": \\\"回款金额\\\",\\n \\\"field\\\": [\\n {\\n \\\"name\\\": \\\"回款\\\",\\n \\\"boost\\\": 3.0\\n }\\n ],\\n \\\"weight\\\": 5\\n },\\n {\\n \\\"token\\\": \\\"去年\\\",\\n \\\"field\\\": [\\n {\\n \\\"name\\\": \\\"时间\\\",\\n \\\"boost\\\": 1.5\\n }\\n ],\\n \\\"weight\\\": 3,\\n \\\"detail\\\": {\\n \\\"entity\\\": \\\"时间\\\",\\n \\\"field\\\": [\\\"日期字段名\\\"],\\n \\\"value\\\": \\\"去年\\\"\\n }\\n }\\n ],\\n \\\"metric\\\": [\\n \\\"回款金额\\\"\\n ],\\n \\\"modules\\\": [\\n {\\n \\\"name\\\": \\\"财务管理\\\",\\n \\\"system\\\": [\\\"应收应付\\\", \\\"账款管理\\\", \\\"资金管理\\\"]\\n }\\n ],\\n \\\"related_fields\\\": [\\n \\\"客户名称\\\",\\n \\\"回款方式\\\",\\n \\\"回款金额\\\",\\n \\\"回款日期\\\"\\n ]\\n}\",\"success\":true,\"code\":\"0\",\"msg\":\"OK\",\"usage\":{\"prompt_tokens\":1725,\"completion_tokens\":309,\"total_tokens\":2034},\"finish\":true}\n"),
    /**
     * The inner text is wrapped in a markdown json code fence, so the fence has to be stripped
     * before parsing; the TableFilter reply in group nine has no fence.
     */
    QUESTION8_TABLEFILTER("81","去年各客户的各回款方式的回款金额并且回款金额大于10000", "TableFilter","{\"data\":\"```json\\n{\\n \\\"selected_tables\\\": [\\\"DS202602270919123itk3fVu\\\"]\\n}\\n```\",\"success\":true,\"code\":\"0\",\"msg\":\"OK\",\"usage\":{\"prompt_tokens\":1178,\"completion_tokens\":26,\"total_tokens\":1204},\"finish\":true}"),
    /**
     * The stored type is a prefix of Query_Classification_V2, so asking for that V2 type with this
     * question's text also returns this entry through startsWith.
     */
    QUESTION8_QUERY_CLASSIFICATION("82","去年各客户的各回款方式的回款金额并且回款金额大于10000", "Query_Classification","{\"data\":\"{\\n  \\\"query_intent\\\": \\\"单指标分布查询/分组查询\\\",\\n  \\\"code\\\": \\\"3\\\"\\n}\",\"success\":true,\"code\":\"0\",\"msg\":\"OK\",\"usage\":{\"prompt_tokens\":7299,\"completion_tokens\":27,\"total_tokens\":7326},\"finish\":true}\n"),
    /**
     * Quoted reasoning lines come before a fenced JSON block, so the structured part has to be cut
     * out after the reasoning. Inside it, use_guidance is the string "false", not a boolean.
     */
    QUESTION8_FIELD_VALIDATE("83","去年各客户的各回款方式的回款金额并且回款金额大于10000", "field_validate","{\"data\":\"> [思考开始]\\n> 嗯，首先，我需要将用户的问题拆解为指标、维度和条件三个核心要素：\\n> \\n> 指标: 回款金额\\n> 维度: 客户、回款方式\\n> 条件: 时间范围=去年, 回款金额>10000\\n> 接下来，我检查\\\"回款金额\\\"这个指标是否存在于系统指标库中。\\n> \\n> 检查结果: \\\"回款金额\\\"确实存在于系统指标库中，我将继续分析维度和条件。\\n> 然后，我将维度字段映射到对应指标的字段上。\\n> \\n> 维度\\\"客户\\\"能映射到对应的字段\\\"客户名称\\\"\\n> 维度\\\"回款方式\\\"能映射到对应的字段\\\"回款方式\\\"\\n> 接下来解析条件字段：\\n> \\n> 时间条件\\\"去年\\\"可以映射到指标中的\\\"回款日期\\\"字段\\n> 条件\\\"回款金额>10000\\\"能映射到对应的指标字段\\\"回款金额\\\"\\n> 最后，我需要确认所有的维度和条件字段都能映射到指标字段。\\n> \\n> 维度\\\"客户\\\"能映射到对应的字段\\\"客户名称\\\"\\n> 维度\\\"回款方式\\\"能映射到对应的字段\\\"回款方式\\\"\\n> 条件\\\"时间范围=去年\\\"能映射到对应的指标字段\\\"回款日期\\\"\\n> 条件\\\"回款金额>10000\\\"能映射到对应的指标字段\\\"回款金额\\\"\\n> 所有的维度和条件字段都能映射到指标字段，完整性检查通过，不需要拦截或引导。\\n> [思考结束]\\n```json\\n{\\n \\\"metrics\\\": [\\n {\\n \\\"metric\\\": \\\"回款金额\\\",\\n \\\"use_guidance\\\": \\\"false\\\",\\n \\\"guidance\\\": \\\"\\\",\\n \\\"suggested_questions\\\": []\\n }\\n ]\\n}\\n```\",\"success\":true,\"code\":\"0\",\"msg\":\"OK\",\"usage\":{\"prompt_tokens\":6572,\"completion_tokens\":423,\"total_tokens\":6995},\"finish\":true}"),
    /**
     * isDataSourceComplete is a real JSON boolean, unlike use_guidance in the previous entry, and
     * sqlExplain is a list of numbered step texts.
     */
    QUESTION8_NL2SQL_COT("84","去年各客户的各回款方式的回款金额并且回款金额大于10000", "nl2sql_cot","{\"data\":\"{\\n \\\"languageType\\\": \\\"简体\\\",\\n \\\"sqlExplain\\\": [\\n \\\"1. 从回款数据集中筛选出去年的所有记录，并按客户名称和回款方式分组，计算每个客户每种回款方式的回款金额总额。生成别名“客户名称”、“回款方式”和“回款金额”。\\\",\\n \\\"2. 筛选出回款金额大于10000的记录，展示“客户名称”、“回款方式”和“回款金额”。\\\"\\n ],\\n \\\"dataSourceValidation\\\": \\\"需要的字段包括：客户名称(存在), 回款方式(存在), 回款金额(存在), 时间(存在)\\\",\\n \\\"isDataSourceComplete\\\": true\\n}\",\"success\":true,\"code\":\"0\",\"msg\":\"OK\",\"usage\":{\"prompt_tokens\":11048,\"completion_tokens\":155,\"total_tokens\":11203},\"finish\":true}"),
    /**
     * A fenced object with single-letter keys. Several of its strings pack parts joined by '#',
     * e.g. "Sum(repayment_amount)#Total_repayment_amount#回款金额" splits into three, and the
     * condition strings end in " c".
     */
    QUESTION8_NL2ELE_EASY("85","去年各客户的各回款方式的回款金额并且回款金额大于10000", "nl2ele_easy","{\"data\":\"```json\\n{\\n \\\"F\\\": \\\"DS202602270919123itk3fVu\\\",\\n \\\"S\\\": [\\n \\\"customer_name\\\",\\n \\\"repayment_method\\\",\\n \\\"Sum(repayment_amount)#Total_repayment_amount#回款金额\\\"\\n ],\\n \\\"W\\\": {\\n \\\"and\\\": [\\n \\\"repayment_date btw DATE_FORMAT(DATE_SUB(CURDATE(), INTERVAL 1 YEAR), '%Y-01-01')#DATE_FORMAT(DATE_SUB(CURDATE(), INTERVAL 1 YEAR), '%Y-12-31') c\\\"\\n ]\\n },\\n \\\"G\\\": [\\n \\\"customer_name\\\",\\n \\\"repayment_method\\\"\\n ],\\n \\\"H\\\": {\\n \\\"and\\\": [\\n \\\"Total_repayment_amount > 10000 c\\\"\\n ]\\n },\\n \\\"T\\\": \\\"去年各客户的各回款方式的回款金额并且回款金额大于10000\\\",\\n \\\"V\\\": \\\"0\\\"\\n}\\n```\",\"success\":true,\"code\":\"0\",\"msg\":\"OK\",\"usage\":{\"prompt_tokens\":12143,\"completion_tokens\":204,\"total_tokens\":12347},\"finish\":true}"),
    /**
     * Returns a recommendation_question array of three follow-up question strings.
     */
    QUESTION8_AUTOCOMPLETE_REC("86","去年各客户的各回款方式的回款金额并且回款金额大于10000", "Autocomplete_Rec","{\"data\":\"{\\\"recommendation_question\\\":[\\\"今年各客户的回款金额总和是多少？\\\",\\\"去年各回款方式的回款金额趋势如何？\\\",\\\"查看去年回款金额超过10000的客户排名情况。\\\"]}\",\"success\":true,\"code\":\"0\",\"msg\":\"OK\",\"usage\":{\"prompt_tokens\":2339,\"completion_tokens\":46,\"total_tokens\":2385},\"finish\":true}"),
    /**
     * Unlike every other entry, this result is plain prose with no JSON envelope, so a caller that
     * parses every result as JSON fails on this one.
     */
    QUESTION8_RESULT_SUMMARY("87","去年各客户的各回款方式的回款金额并且回款金额大于10000", "result_summary","根据提供的回款数据，2024年各客户的回款金额大于10000的情况如下：'示例客户甲'通过现金方式回款金额为11875元"),

    /**
     * Group nine reuses the QueryLogicForm and TableFilter types of group eight, so only the
     * question text tells those entries apart, and that text must match exactly, including the
     * final full stop.
     */
    QUESTION9_QUERYLOGICFORM("91","统计今年各客户的总回款金额。", "QueryLogicForm","{\"data\":\"{\\n  \\\"entity\\\": [\\n    {\\n      \\\"token\\\": \\\"客户\\\",\\n      \\\"field\\\": [\\n        {\\n          \\\"name\\\": \\\"客户\\\",\\n          \\\"boost\\\": 3.0\\n        }\\n      ],\\n      \\\"weight\\\": 5\\n    },\\n    {\\n      \\\"token\\\": \\\"今年\\\",\\n      \\\"field\\\": [\\n        {\\n          \\\"name\\\": \\\"订单\\\",\\n          \\\"boost\\\": 1.5\\n        },\\n        {\\n          \\\"name\\\": \\\"回款\\\",\\n          \\\"boost\\\": 1.5\\n        }\\n      ],\\n      \\\"weight\\\": 3\\n    }\\n  ],\\n  \\\"metric\\\": [\\n    \\\"回款总额\\\"\\n  ],\\n  \\\"modules\\\": [\\n    {\\n      \\\"name\\\": \\\"财务管理\\\",\\n      \\\"system\\\": [\\\"应收应付\\\"]\\n    },\\n    {\\n      \\\"name\\\": \\\"客户关系管理\\\",\\n      \\\"system\\\": [\\\"客户信息管理\\\"]\\n    }\\n  ],\\n  \\\"related_fields\\\": [\\n    \\\"客户名称\\\",\\n    \\\"回款总额\\\",\\n    \\\"回款金额\\\",\\n    \\\"回款日期\\\",\\n    \\\"订单日期\\\",\\n    \\\"订单金额\\\"\\n  ]\\n}\",\"success\":true,\"code\":\"0\",\"msg\":\"OK\",\"usage\":{\"prompt_tokens\":1575,\"completion_tokens\":229,\"total_tokens\":1804},\"finish\":true}"),
    /**
     * No code fence here, and selected_fields is present in addition to selected_tables.
     */
    QUESTION9_TABLEFILTER("92","统计今年各客户的总回款金额。", "TableFilter","{\"data\":\"{\\n  \\\"selected_tables\\\": [\\\"DS202602270919123itk3fVu\\\"],\\n  \\\"selected_fields\\\": [\\\"回款金额\\\"]\\n}\",\"success\":true,\"code\":\"0\",\"msg\":\"OK\",\"usage\":{\"prompt_tokens\":2524,\"completion_tokens\":32,\"total_tokens\":2556},\"finish\":true}"),
    /**
     * Fenced like code 81, with extra spaces before the line breaks inside the JSON.
     */
    QUESTION9_QUERY_CLASSIFICATION_V2("93","统计今年各客户的总回款金额。", "Query_Classification_V2","{\"data\":\"```json\\n{  \\n  \\\"query_intent\\\": \\\"单指标分布查询/分组查询\\\",  \\n  \\\"code\\\": \\\"3\\\"  \\n}\\n```\",\"success\":true,\"code\":\"0\",\"msg\":\"OK\",\"usage\":{\"prompt_tokens\":8525,\"completion_tokens\":34,\"total_tokens\":8559},\"finish\":true}"),
    /**
     * elements_analysis holds one item per phrase in the question, each with a match_status and
     * options carrying sql_expression, a numeric match_confidence and source_fields.
     */
    QUESTION9_SEMANTICFUZZYRESOLVER_V2("94","统计今年各客户的总回款金额。", "SemanticFuzzyResolver_V2","{\"data\":\"```json\\n{\\n  \\\"user_question\\\": \\\"统计今年各客户的总回款金额。\\\",\\n  \\\"analysis_summary\\\": {\\n    \\\"intent_type\\\": \\\"AGGREGATION\\\",\\n    \\\"target\\\": [\\n      {\\n        \\\"name\\\": \\\"总回款金额\\\",\\n        \\\"original_label\\\": \\\"总回款金额\\\",\\n        \\\"is_standard_enum\\\": false\\n      }\\n    ],\\n    \\\"description\\\": \\\"统计本年度每个客户的回款总金额\\\"\\n  },\\n  \\\"elements_analysis\\\": [\\n    {\\n      \\\"element_text\\\": \\\"今年\\\",\\n      \\\"element_type\\\": \\\"TIME_FRAME\\\",\\n      \\\"match_status\\\": \\\"FOUND\\\",\\n      \\\"matched_options\\\": [\\n        {\\n          \\\"sql_expression\\\": \\\"YEAR(repayment_date) = YEAR(CURRENT_DATE)\\\",\\n          \\\"display_label\\\": \\\"回款日期为今年\\\",\\n          \\\"match_confidence\\\": 0.95,\\n          \\\"match_type\\\": \\\"FILTERED_FIELD\\\",\\n          \\\"source_fields\\\": [\\\"repayment_date\\\"]\\n        }\\n      ]\\n    },\\n    {\\n      \\\"element_text\\\": \\\"客户\\\",\\n      \\\"element_type\\\": \\\"DIMENSION\\\",\\n      \\\"match_status\\\": \\\"FOUND\\\",\\n      \\\"matched_options\\\": [\\n        {\\n          \\\"sql_expression\\\": \\\"customer_name\\\",\\n          \\\"display_label\\\": \\\"客户名称\\\",\\n          \\\"match_confidence\\\": 0.95,\\n          \\\"match_type\\\": \\\"FIELD\\\",\\n          \\\"source_fields\\\": [\\\"customer_name\\\"]\\n        }\\n      ]\\n    },\\n    {\\n      \\\"element_text\\\": \\\"总回款金额\\\",\\n      \\\"element_type\\\": \\\"METRIC\\\",\\n      \\\"match_status\\\": \\\"FOUND\\\",\\n      \\\"matched_options\\\": [\\n        {\\n          \\\"sql_expression\\\": \\\"SUM(repayment_amount)\\\",\\n          \\\"display_label\\\": \\\"回款金额总和\\\",\\n          \\\"match_confidence\\\": 0.95,\\n          \\\"match_type\\\": \\\"AGGREGATED_FIELD\\\",\\n          \\\"source_fields\\\": [\\\"repayment_amount\\\"]\\n        }\\n      ]\\n    }\\n  ],\\n  \\\"suggested_user_clarification\\\": \\\"\\\",\\n  \\\"recommended_questions\\\": []\\n}\\n```\",\"success\":true,\"code\":\"0\",\"msg\":\"OK\",\"usage\":{\"prompt_tokens\":6519,\"completion_tokens\":411,\"total_tokens\":6930},\"finish\":true}"),
    QUESTION9_NL2SQL_COT_V2("95","统计今年各客户的总回款金额。", "nl2sql_cot_V2","{\"data\":\"{\\n  \\\"languageType\\\": \\\"简体\\\",\\n  \\\"sqlExplain\\\": [\\n    \\\"1. 从gx回款表中筛选出今年的所有记录，按客户名称分组，计算每个客户的总回款金额。生成别名“客户名称”和“总回款金额”。\\\"\\n  ],\\n  \\\"dataSourceValidation\\\": \\\"需要的字段包括：客户名称(存在), 回款金额(存在), 回款日期(存在)\\\",\\n  \\\"isDataSourceComplete\\\": true\\n}\",\"success\":true,\"code\":\"0\",\"msg\":\"OK\",\"usage\":{\"prompt_tokens\":24475,\"completion_tokens\":106,\"total_tokens\":24581},\"finish\":true}"),
    /**
     * userGraph is an empty string inside a fenced block, so a caller must treat an empty value as
     * no chart requested.
     */
    QUESTION9_INTENT_CHART_IDEA("96","统计今年各客户的总回款金额。", "intent_chart_idea","{\"data\":\"```json\\n{ \\\"userGraph\\\": \\\"\\\" }\\n```\",\"success\":true,\"code\":\"0\",\"msg\":\"OK\",\"usage\":{\"prompt_tokens\":1208,\"completion_tokens\":12,\"total_tokens\":1220},\"finish\":true}"),
    /**
     * Compared with code 85 there is no fence and no H key, but mainDimension and timeDimension
     * are added; timeDimension is an empty list.
     */
    QUESTION9_NL2ELE_EASY_V2("97","统计今年各客户的总回款金额。", "nl2ele_easy_V2","{\"data\":\"{\\n    \\\"F\\\": \\\"DS202602270919123itk3fVu\\\",\\n    \\\"S\\\": [\\n        \\\"customer_name\\\",\\n        \\\"Sum(repayment_amount)#Total_repayment_amount#总回款金额\\\"\\n    ],\\n    \\\"W\\\": {\\n        \\\"and\\\": [\\n            \\\"repayment_date btw DATE_FORMAT(CURDATE(), '%Y-01-01')#DATE_FORMAT(CURDATE(), '%Y-12-31') c\\\"\\n        ]\\n    },\\n    \\\"G\\\": [\\n        \\\"customer_name\\\"\\n    ],\\n    \\\"mainDimension\\\": \\\"customer_name\\\",\\n    \\\"timeDimension\\\": [],\\n    \\\"T\\\": \\\"今年各客户的总回款金额\\\",\\n    \\\"V\\\": \\\"0\\\"\\n}\",\"success\":true,\"code\":\"0\",\"msg\":\"OK\",\"usage\":{\"prompt_tokens\":19873,\"completion_tokens\":147,\"total_tokens\":20020},\"finish\":true}"),
    /**
     * The last constant ends with a semicolon, which the field and method declarations below must
     * follow.
     */
    QUESTION9_AUTOCOMPLETE_REC_V2("98","统计今年各客户的总回款金额。", "Autocomplete_Rec_V2","{\"data\":\"{\\\"recommendation_question\\\":[\\\"查看今年各客户的回款金额排名情况\\\",\\\"今年各客户的回款金额增长率如何？\\\",\\\"截止目前今年的总回款金额是多少？\\\"]}\",\"success\":true,\"code\":\"0\",\"msg\":\"OK\",\"usage\":{\"prompt_tokens\":2962,\"completion_tokens\":41,\"total_tokens\":3003},\"finish\":true}");

    /**
     * 类型编码
     */
    private final String code;

    /**
     * 问题内容
     */
    private final String questionMsg;
    /**
     * Matched as a prefix of the caller's type, not by equality, so a caller's type may carry a
     * suffix after the stored step name.
     */
    private final String type;
    /**
     * Raw response text, returned unchanged and never parsed inside this enum.
     */
    private final String result;

    /**
     * @Description: 获取所有问题
     */
    public static List<String> allQuestion(){
        // A new list is built on each call, so the caller may change it. It holds one entry per
        // constant in declaration order, 44 in all for nine distinct questions, e.g. the first
        // question appears four times; callers wanting distinct questions must remove duplicates
        // themselves.
        List<String> allQuestion = new ArrayList<>();
        for (MockGptQuestion m : MockGptQuestion.values()) {
            allQuestion.add(m.getQuestionMsg());
        }
        return allQuestion;
    }

    /**
     * @Description: 获取指定问题的指定类型结果
     */
    public static String getResultByQuestionAndType(String question,String type){
        // Linear scan in declaration order, so when two constants could both match, the one
        // declared first wins.
        for (MockGptQuestion m : MockGptQuestion.values()) {
            // For question "统计今年各客户的总回款金额。" and type "nl2sql_cot_V2_x", "nl2sql_cot_V2_x" starts
            // with "nl2sql_cot_V2", so code 95 is returned. The question is checked first: a null
            // question never equals any stored text and the scan returns null, while a null type
            // throws NullPointerException once a question matches.
            if(m.getQuestionMsg().equals(question) && type.startsWith(m.getType())){
                return m.getResult();
            }
        }
        // Reached when no constant has this exact question with a type that prefixes the request,
        // including an unknown question or an empty list of constants.
        return null;
    }

    /**
     * 枚举的构造器
     *
     * @param code    类型编码
     * @param questionMsg   问题或消息
     * @param type  类型
     * @param result  模拟返回结果
     */
    MockGptQuestion(final String code, final String questionMsg, final String type, final String result) {
        // Values are stored as given, with no check for null or duplicates, and the final fields
        // keep each constant fixed after this point.
        this.code = code;
        this.questionMsg = questionMsg;
        this.type = type;
        this.result = result;
    }

    /**
     * 获得业务类型编码
     */
    public String getCode() {
        // The code is not used by either lookup. Each is a distinct two-digit string whose first
        // digit matches the question group, e.g. 13 is the third step of question one.
        return code;
    }

    /**
     * 获得问题内容
     */
    public String getQuestionMsg() {
        return questionMsg;
    }

    /**
     * Returns the stored step name that getResultByQuestionAndType tests as a prefix of the
     * requested type.
     */
    public String getType() {
        return type;
    }

    /**
     * Returns the stored reply as is; depending on the entry it may be a JSON envelope, fenced
     * text or plain prose.
     */
    public String getResult() {
        return result;
    }
}
