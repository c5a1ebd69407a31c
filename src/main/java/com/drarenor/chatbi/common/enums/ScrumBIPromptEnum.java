/*
 * Catalogues prompt identifiers, each pairing an exact code string with a display label, and turns
 * a code back into its constant. queryTypeEnumByCode scans values() in declaration order and
 * returns the first constant whose code equals the argument exactly, case included. It returns
 * null when nothing matches, so callers must handle a null result. The constants hold no mutable
 * state and need no call order.
 */
package com.drarenor.chatbi.common.enums;

import org.apache.commons.lang3.StringUtils;

public enum ScrumBIPromptEnum {
    /*知识过滤*/
    KnowledgeFilter("KnowledgeFilter", "知识过滤"),
    /*知识提取*/
    KnowledgeExtraction("KnowledgeExtraction", "知识提取"),
    /*问句标签识别*/
    llmTagRecognition("llm_tag_recognition", "问句标签识别"),
    /*查询逻辑*/
    QueryLogicForm("QueryLogicForm", "字段匹配"),
    /*TABLE过滤*/
    TableFilter("TableFilter", "数据集过滤"),
    /*意图分类_V2*/
    Query_Classification_V2("Query_Classification_V2", "意图分类_V2"),
    /*语义校验_V2*/
    SemanticFuzzyResolver_V2("SemanticFuzzyResolver_V2", "字段校验_V2"),
    /*解题思路*/
    nl2sql_cot("nl2sql_cot", "解题思路"),
    nl2sql_cot_V1("nl2sql_cot_V1", "解题思路_V1"),
    nl2sql_cot_V2("nl2sql_cot_V2", "解题思路_V2"),
    /*意图识别*/
    intent_chart_idea("intent_chart_idea", "图形意图识别"),
    /*简单问句图表分析*/
    nl2ele_easy("nl2ele_easy", "简单问句查询分析-指标"),
    nl2ele_easy_V1("nl2ele_easy_V1", "简单问句查询分析_V1"),
    nl2ele_easy_V2("nl2ele_easy_V2", "简单问句查询分析_V2"),
    /*复杂问句(一般)图表分析*/
    nl2sql_general_V1("nl2sql_general_V1", "复杂问句查询分析_V1"),
    nl2sql_general_V2("nl2sql_general_V2", "复杂问句查询分析_V2"),
    nl2sql_nest_V2("nl2sql_nest_V2", "嵌套问句查询分析_V2"),
    nl2sql_nest_V1("nl2sql_nest_V1", "嵌套问句查询分析_V1"),
    /*推荐问句类*/
    Autocomplete_Rec_V2("Autocomplete_Rec_V2", "推荐问句_V2"),
    Autocomplete_Rec("Autocomplete_Rec", "推荐问句"),
    Autocomplete_Rec_V1("Autocomplete_Rec_V1", "推荐问句_V1"),

    /*其他类*/
    SemanticFuzzyResolver("SemanticFuzzyResolver", "字段校验"),
    /**
     * The constant is spelled SemanticFuzzyResolve_V1 but its code is SemanticFuzzyResolver_V1. A
     * lookup by code therefore needs the longer spelling, while valueOf needs the constant
     * identifier.
     */
    SemanticFuzzyResolve_V1("SemanticFuzzyResolver_V1", "字段校验_V1"),
    Query_Classification("Query_Classification", "意图分类"),
    Query_Classification_V1("Query_Classification_V1", "意图分类_V1"),
    Multi_dialogue("Multi_dialogue", "多轮会话"),
    data_insight("data_insight", "数据洞察"),
    SortAndLimit("SortAndLimit", "排序"),
    AnalysisPlanning("AnalysisPlanning", "模版识别"),
    Filter("Filter", "条件识别"),
    Dimension("Dimension", "维度识别"),
    intent_analyze("intent_analyze", "数据看板-意图分析"),
    chart_design("chart_design", "数据看板-问句规划"),
    chart_design_order("chart_design_order", "数据看板-问句结构顺序规划"),
    layout_design_new("layout_design_new", "数据看板-布局规划"),
    intent_recognition("intent_recognition", "数据ppt-意图识别"),
    indicator_mining("indicator_mining", "数据ppt-指标识别"),
    query_generation("query_generation", "数据ppt-问句规划"),
    ppt_template("ppt_template", "数据ppt-模版解析"),
    ppt_summary("ppt_summary", "数据ppt-总结"),
    introduction_generation("introduction_generation", "数据ppt-引言"),
    data_point_solution_step("data_point_solution_step", "数据归因波动-生成DSL"),
    summary_generate("summary_generate", "归因报告"),
    Multi_dialogue_and_select("Multi_dialogue_and_select", "excel问数-意图分析-选表"),
    nl2sql_excel_multisheet("nl2sql_excel_multisheet", "excel问数-生成SQL"),
    presentation_summary("presentation_summary", "excel问数-生成查询方案"),
    sql_explain("sql_explain", "excel问数-总结执行规划"),

    Intent_analysis("Intent_analysis", "autoData分析师-意图分析"),
    Intent_analysis_disable_search("Intent_analysis_disable_search", "autoData分析师-执行计划"),
    DB_question_generator("DB_question_generator", "autoData分析师-生成报告章节"),
    Internet_summary("Internet_summary", "autoData分析师-互联网搜索"),
    Data_summary("Data_summary", "autoData分析师-数据总结"),
    Report_generate("Report_generate", "autoData分析师-复杂报告"),
    fusion_analysis("fusion_analysis", "autoData分析师-融合分析"),
    Answer_generate("Answer_generate", "autoData分析师-简单分析")
    ;

    /**
     * This is the exact string matched by queryTypeEnumByCode; for example, llm_tag_recognition
     * resolves to llmTagRecognition even though the identifier differs.
     */
    private final String code;
    /**
     * This display label is a separate field from Enum.name(), which still returns the constant
     * identifier.
     */
    private final String name;

    ScrumBIPromptEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * A null or empty code fails the isNotEmpty check on every pass and so yields null. A blank
     * string such as a single space is still compared, matches no code and also yields null.
     */
    public static ScrumBIPromptEnum queryTypeEnumByCode(String code) {
        for (ScrumBIPromptEnum typeEnum : values()) {
            if (StringUtils.isNotEmpty(code) && typeEnum.getCode().equals(code))
                return typeEnum;
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the label, for example 解题思路_V1 for nl2sql_cot_V1, not the constant identifier.
     */
    public String getName() {
        return name;
    }
}
