/*
 * Defines dotted event names such as scrumbi.result, each with a description, plus two nested
 * enums. One nested enum names message kinds and the other names the data types an event carries.
 * Only SseEventDataTypeEnum can be looked up from a string; the outer enum and
 * EventDataMessageEnum expose plain getters. Every constant is immutable.
 */
package com.drarenor.chatbi.common.enums;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public enum SseEventlEnum {
    /**
     * Event names are dotted strings read through getEvent, and this enum has no reverse lookup
     * from a string.
     */
    SCRUMBI_ANALYSIC("scrumbi.analysis", "步骤"),
    MESSAGE_DETAIL("message.detail", "语义执行过程消息"),
    SCRUMBI_RESULT("scrumbi.result", "语义解析结果"),
    SCRUMBI_DONE("scrumbi.done", "语义执行完成标识"),
    SCRUMBI_COMPLEATE("scrumbi.compleate", "当前步骤执行结束")
    ;

    private final String event;
    private final String desc;

    public String getEvent() {
        return event;
    }

    public String getDesc() {
        return desc;
    }

    SseEventlEnum(final String event, final String desc) {
        this.event = event;
        this.desc = desc;
    }

    public enum EventDataMessageEnum {
        TEXT("text", "文本消息"),
        FILE("file", "附件消息"),
        CARD("card", "卡片消息"),
        ;

        private final String messageType;
        private final String desc;

        public String getMessageType() {
            return messageType;
        }

        public String getDesc() {
            return desc;
        }

        EventDataMessageEnum(final String messageType, final String desc) {
            this.messageType = messageType;
            this.desc = desc;
        }
    }
    public enum SseEventDataTypeEnum {
        /** 导引语句 **/
        ANALYSIC("analysic", null,"导引语句"),
        /** 问句分析推理吐字 **/
        QUESTIONANALYSIC("questionAnalysic", null,"问句分析推理吐字"),
        /** 字段校验吐字 **/
        SCHEMASCHECK("schemasCheck", "null","字段校验吐字"),
        /** 解题思路吐字 **/
        QUESTIONWAY("questionWay", "null","解题思路吐字"),
        /** 查询方案吐字 **/
        QUERYPLAN("queryPlan", "null","查询方案吐字"),
        /** 现有结果json **/
        RESULT("result", "null","现有结果json"),

        INTENTION_ANALYSIS("intentionAnalysis", null,"意图解析"),

        /**
         * This constant, INTENTION_ANALYSIS_4_CONVOBOARD and INTENTION_ANALYSIS_4_LITE share the
         * description 意图分析, so only the type string tells them apart.
         */
        INTENTION_ANALYSIS_4_AUTODATA("intentionAnalysis4AutoData", null,"意图分析"),
        TASK_PLAN("taskPlan",null,"任务规划"),
        DATA_QUERY("dataQuery",null,"数据查询"),
        DATA_FUSION_ANALYSIS("dataFusionAnalysis",null,"数据融合分析"),
        REPORT_GENERATION("reportGeneration",null,"报告生成"),

        INTENTION_ANALYSIS_4_CONVOBOARD("intentionAnalysis4ConvoBoard", null,"意图分析"),

        DATA_ATTRIBUTION_REPORT("dataAttributionReport", null, "归因报告"),

        FILE_CHECK("fileCheck", null, "文件校验"),
        SHEET_MATCH("sheetMatch", null, "页签匹配"),

        INTENTION_ANALYSIS_4_LITE("intentionAnalysis4Lite", null,"意图分析")
        ;

        private final String type;
        /**
         * Most entries hold Java null here, but SCHEMASCHECK, QUESTIONWAY, QUERYPLAN and RESULT
         * hold the four-character string "null". getDefaultValue returns that non-null string for
         * those four, so a null check treats them differently.
         */
        private final String defaultValue;
        private final String desc;

        /**
         * Returns null without scanning when type is null, empty or whitespace. Otherwise it
         * compares the type exactly against each constant in declaration order: "taskPlan" gives
         * TASK_PLAN, while "TaskPlan" gives null.
         */
        public static SseEventDataTypeEnum getEventDataType(String type) {
            if(StringUtils.isNotBlank(type)) {
                for (SseEventDataTypeEnum eventDataType: SseEventDataTypeEnum.values()) {
                    if(eventDataType.getType().equals(type)) {
                        return eventDataType;
                    }
                }
            }
            return null;
        }
        /**
         * True exactly when getEventDataType finds a constant, so blank or unknown strings give
         * false.
         */
        public static boolean isContainType(String type) {
            return Objects.nonNull(getEventDataType(type));
        }

        public String getType() {
            return type;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public String getDesc() {
            return desc;
        }

        SseEventDataTypeEnum(final String type, final String defaultValue, final String desc) {
            this.type = type;
            this.defaultValue = defaultValue;
            this.desc = desc;
        }
    }
}
