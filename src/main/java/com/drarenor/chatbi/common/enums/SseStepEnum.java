/*
 * Lists step codes as paired start and completion markers, plus a single result code, each with a
 * description. The enum only carries constants and getters and has no lookup from a code string.
 */
package com.drarenor.chatbi.common.enums;

public enum SseStepEnum {

    /**
     * Codes are lowercase with underscores, and completion codes end in _compleate, spelled that
     * way in the strings themselves.
     */
    QUESTION_ANALYSIC_START("question_analysic_start", "问句分析推理吐字开始"),
    QUESTION_ANALYSIC_COMPLEATE("question_analysic_compleate", "问句分析推理吐字结束"),
    SCHEMAS_CHECK_START("schemas_check_start", "字段校验开始"),
    SCHEMAS_CHECK_COMPLEATE("schemas_check_compleate", "字段校验结束"),
    QUESTION_WAY_START("question_way_start", "解题思路吐字开始"),
    QUESTION_WAY_COMPLEATE("question_way_compleate", "解题思路吐字结束"),
    QUERY_PLAN_START("query_plan_start", "查询方案吐字开始"),
    QUERY_PLAN_COMPLEATE("query_plan_compleate", "查询方案吐字结束"),
    /**
     * RESULT has no start/complete pair. Its code, result, is the same string as the type of
     * SseEventDataTypeEnum.RESULT.
     */
    RESULT("result", "现有结果json"),

    INTENTION_ANALYSIC_START("intention_analysic_start", "意图解析开始"),
    INTENTION_ANALYSIC_COMPLEATE("intention_analysic_compleate", "意图解析结束"),

    /**
     * This pair and the INTENTION_ANALYSIC_4_LITE pair both use the descriptions 意图分析开始 and
     * 意图分析结束, so only the code string distinguishes them.
     */
    INTENTION_ANALYSIC_4_AUTODATA_START("intention_analysic_4_autodata_start", "意图分析开始"),
    INTENTION_ANALYSIC_4_AUTODATA_COMPLEATE("intention_analysic_4_autodata_compleate", "意图分析结束"),

    TASK_PLAN_START("task_plan_start", "任务规划开始"),
    TASK_PLAN_COMPLEATE("task_plan_compleate", "任务规划结束"),

    DATA_QUERY_START("data_query_start", "数据查询开始"),
    DATA_QUERY_COMPLEATE("data_query_compleate", "数据查询结束"),

    DATA_FUSION_ANALYSIS_START("data_fusion_analysis_start", "数据融合分析开始"),
    DATA_FUSION_ANALYSIS_COMPLEATE("data_fusion_analysis_compleate", "数据融合分析结束"),

    REPORT_GENERATE_START("report_generate_start", "报告生成开始"),
    REPORT_GENERATE_COMPLEATE("report_generate_compleate", "报告生成结束"),

    FILE_CHECK_START("file_check_start", "文件校验开始"),
    FILE_CHECK_COMPLEATE("file_check_compleate", "文件校验结束"),

    SHEET_MATCH_START("sheet_match_start", "页签匹配开始"),
    SHEET_MATCH_COMPLEATE("sheet_match_compleate", "页签匹配结束"),

    INTENTION_ANALYSIC_4_LITE_START("intention_analysic_4_lite_start", "意图分析开始"),
    INTENTION_ANALYSIC_4_LITE_COMPLEATE("intention_analysic_4_lite_compleate", "意图分析结束"),
    /**
     * The Java enum grammar allows the trailing comma after the last constant before this
     * semicolon.
     */
    ;
    private final String code;
    private final String desc;

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    SseStepEnum(final String code, final String desc) {
        this.code = code;
        this.desc = desc;
    }
}
