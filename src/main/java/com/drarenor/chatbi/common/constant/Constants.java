/*
 * Holds static lookup tables and message texts. The three intent tables come from one factory
 * method and differ only in their executor steps; being built with Map.of, they reject any change
 * with UnsupportedOperationException. Each troubleshooting list has three entries in the order
 * problem, error content, fix guide, and is a fixed-size Arrays.asList view. ERROR_CHAR_LIST holds
 * regular expressions, so '.', '(' and '\' appear escaped; replacing them in order with
 * underscores turns "a.b (c)" into "a_b__c_".
 */
package com.drarenor.chatbi.common.constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 公共常量
 */
public class Constants {

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private Constants() {
    }

    /**
     * 意图编码 -> {"executor": 生成查询的大模型步骤, "convertor": 把该步骤结果转成 solutionStep 的步骤}。
     * 键是 Query_Classification 回复中的 code，不在表中的编码按能力之外处理。单指标类编码走 nl2ele_easy，
     * 其余走 nl2sql_general；多指标或多步执行计划时，调用方会改用 general 的步骤。
     */
    public static final Map<String, Map<String, Object>> intent_map = intentMap(
            com.drarenor.chatbi.reasoning.executor.ExecutorFactory.CALL_GPT_WITH_NL2ELE_EASY,
            com.drarenor.chatbi.reasoning.executor.ExecutorFactory.CALL_GPT_WITH_NL2SQL_GENERAL);

    /**
     * 同 intent_map，数据集标准版（Query_Classification_V1，_V1 步骤）
     */
    public static final Map<String, Map<String, Object>> intent_map_4_dataset_V1 = intentMap(
            com.drarenor.chatbi.reasoning.executor.ExecutorFactory.CALL_GPT_WITH_NL2ELE_EASY_4_DATASET_V1,
            com.drarenor.chatbi.reasoning.executor.ExecutorFactory.CALL_GPT_WITH_NL2SQL_GENERAL_4_DATASET_V1);

    /**
     * 同 intent_map，数据集旗舰版（Query_Classification_V2，_V2 步骤）
     */
    public static final Map<String, Map<String, Object>> intent_map_4_dataset_V2 = intentMap(
            com.drarenor.chatbi.reasoning.executor.ExecutorFactory.CALL_GPT_WITH_NL2ELE_EASY_4_DATASET_V2,
            com.drarenor.chatbi.reasoning.executor.ExecutorFactory.CALL_GPT_WITH_NL2SQL_GENERAL_4_DATASET_V2);

    /**
     * 编码 1-3 走 easy 步骤与 easy 转换，4-5 走 general 步骤与 general 转换
     */
    private static Map<String, Map<String, Object>> intentMap(Object easy, Object general) {
        // Built once per table and shared, so codes 1, 2 and 3 all point to the same inner map
        // instance.
        Map<String, Object> toEasy = Map.of("executor", easy,
                "convertor", com.drarenor.chatbi.reasoning.executor.ExecutorFactory.INTENT_CONVERTOR_WRAPPER_EASY);
        // The general executor differs across the three tables, but the convertor is the same
        // general wrapper in all of them.
        Map<String, Object> toGeneral = Map.of("executor", general,
                "convertor", com.drarenor.chatbi.reasoning.executor.ExecutorFactory.INTENT_CONVERTOR_WRAPPER_GENERAL);
        // Map.of rejects null keys and values, so a null step fails when the class is initialised;
        // lookups outside "1" to "5" return null, so get("2") gives the easy entry and get("6")
        // gives null.
        return Map.of("1", toEasy, "2", toEasy, "3", toEasy, "4", toGeneral, "5", toGeneral);
    }

    /**
     * 模块与子系统的对应关系，生成数据集扩展信息时作为参考；请求中的历史模块会合并进来（可变）
     */
    public static final Map<String, List<String>> systemModels = new HashMap<>();

    static {
        // Each list is copied into an ArrayList because a bare Arrays.asList is fixed-size and
        // would throw on add, which merging extra modules into a subsystem needs.
        systemModels.put("供应链管理", new ArrayList<>(Arrays.asList("采购管理", "销售管理", "库存管理")));
        systemModels.put("生产管理", new ArrayList<>(Arrays.asList("生产计划", "生产执行", "质量管理")));
        systemModels.put("财务管理", new ArrayList<>(Arrays.asList("总账管理", "应收管理", "应付管理", "成本管理")));
        systemModels.put("客户关系管理", new ArrayList<>(Arrays.asList("客户信息管理", "客户业务管理")));
        systemModels.put("人力资源管理", new ArrayList<>(Arrays.asList("组织人事", "薪资管理", "考勤管理")));
    }

    /**
     * 排错日志：问题描述、错误内容、可能原因及排错指引。无目标时使用。
     */
    public static final List<String> NO_TARGET_LOG_VALUE = Arrays.asList(
            "根据问句查不到任何已知目标",
            "根据问句查不到任何的已知目标，可能因为没有配置目标，或由于多语言、错别字或没有发版导致已配置的目标没有生效",
            "1.找到场景配置页面，查找问句中的目标是否已配置。\n2.若未配置，添加目标及其相关指标信息。\n3.维护或添加目标的同义词。\n4.进行发版切版操作，若问题持续，联系平台技术支持人员。");

    /**
     * 无询问模板时使用；文本中的"target"替换为目标名，"dimensions"替换为维度名列表
     */
    public static final List<String> NO_TEMPLATE_LOG_VALUE = Arrays.asList(
            "未能识别到【target】的询问模板或该模板不存在",
            "目标【target】下没有与维度dimensions匹配的询问模板",
            "1.打开设计器的场景配置界面，找到目标下的场景模板。\n2.若不存在，添加新场景模板并设置相关指标。\n3.保存配置，进行发版切版操作，若仍有问题，联系平台技术支持人员。");

    /**
     * 无场景时使用；错误内容中的"template"、"target"、"dimensions"依次替换为角度、目标、维度
     */
    public static final List<String> NO_SCENE_LOG_VALUE = Arrays.asList(
            "未匹配到合适场景",
            "未匹配到目标=target，角度=template，维度=dimensions的场景，可能因为没有配置该场景，或没有发版导致已配置的场景没有生效",
            "1.依次检查场景中目标、角度、维度的配置。\n2.对于未配置的部分，添加相应的配置信息，已配置的检查配置是否正确。\n3.保存配置，进行发版切版操作，若仍有问题，联系平台技术支持人员。");

    /**
     * 大模型服务(RH)异常时使用；错误内容中的"rhError"替换为异常信息
     */
    public static final List<String> RH_ERROR_LOG_VALUE = Arrays.asList(
            "大模型服务(RH)调用异常",
            "RH返回异常：rhError",
            "1.请稍后重试。\n2.重试无果后联系平台技术支持人员检查RH服务。");

    /**
     * 表名中的非法字符（正则），依次替换为下划线
     */
    public static final String[] ERROR_CHAR_LIST = {
            "\\s", "-", "\\.", "/", "\\\\", "\\(", "\\)", "（", "）", "\\[", "\\]", "【", "】",
            ",", "，", ":", "：", "#", "&", "\\+", "'", "\""
    };

    /**
     * 应用权限开关配置值：开启时只允许查询租户已有的应用
     */
    public static final Integer APPCODE_PERMISSION_OPEN = 1;

    /**
     * 场景类调用大模型的执行器，场景与指标混合时其错误记为告警
     */
    public static final List<String> SCENE_CALL_GPT_NAME_LIST = Arrays.asList(
            "AlikeTarget", "Filter", "AnalysisPlanning", "Dimension", "SortAndLimit");
}
