package com.drarenor.chatbi.reasoning.pipeline;

import com.drarenor.chatbi.beans.dtos.chart.PersonalKnowledgeCollectReqDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.beans.pojos.autoData.IntentionConfirmReq;
import com.drarenor.chatbi.beans.pojos.autoData.ReportCreateReq;
import com.drarenor.chatbi.beans.pojos.convoBoard.ChartPlanReq;
import com.drarenor.chatbi.common.enums.KnowledgeDatabase;
import com.drarenor.chatbi.common.enums.MetricSearchResultEnum;
import com.drarenor.chatbi.reasoning.executor.ExecutorFactory;
import com.drarenor.chatbi.reasoning.pipeline.condition.Condition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * PipelineFactory   已有执行器列表
 *
 */
public interface PipelineFactory {

    /**
     * Stores KNOWLEDGE_DATASOURCE as a one-element list holding the KM enum constant. V2_PIPELINE
     * and the other PROMPTS chains store a plain database-name string under the same key, so code
     * reading this key gets a List in this chain and a String in those. Collections.singletonList
     * returns an immutable list, so an add or remove on it throws UnsupportedOperationException.
     * The alignment executor ALIGN_OUTPUT_WITH_API_V1 is added with a normal execute call, not
     * with finallyExecute as in the V2 chains.
     */
    Pipeline V1_PIPELINE = new Pipeline()
        .execute(ExecutorFactory.SET_DATE_TIME_PARAM_FOR_PROMPT)
        .param(PipelineKey.KNOWLEDGE_DATASOURCE.key, Collections.singletonList(KnowledgeDatabase.KM))
        .execute(ExecutorFactory.SEARCH_SCHEMA_DATASOURCE)
        .execute(ExecutorFactory.AUTO_COT)
        .execute(ExecutorFactory.NL_TO_SQL_PROMPT_V1)
        .execute(ExecutorFactory.ALIGN_OUTPUT_WITH_API_V1);

    /**
     * Multi-turn variant of the V2 flow. It sets no param and runs no knowledge or schema search,
     * only the date-time setup, the history lookup, the multi-dialogue GPT call and
     * MULTI_DIALOGUE, in that order. The history lookup is listed ahead of the GPT call that
     * follows it. It closes with the same ALIGN_OUTPUT_WITH_API executor as V2_PIPELINE, so both
     * chains share one output shape.
     */
    Pipeline V2_PIPELINE_MULTI = new Pipeline()
            .execute(ExecutorFactory.SET_DATE_TIME_PARAM_FOR_PROMPT)
            .execute(ExecutorFactory.SEARCH_HISTORY_MESSAGE)
            .execute(ExecutorFactory.CALL_GPT_WITH_MULTI_DIALOGUE_PROMPT)
            .execute(ExecutorFactory.MULTI_DIALOGUE)
            .finallyExecute(ExecutorFactory.ALIGN_OUTPUT_WITH_API);

    /**
     * App and version lookup comes first on its own. Date-time setup and sentence search are
     * grouped into one step, then KNOWLEDGE_DATASOURCE is set to the PROMPTS database name. The
     * two Condition steps each test "Y".equals on "no_target" on their own, so a missing or
     * non-"Y" value skips both the alike-target GPT call and NO_TARGET_CHECK. Because the second
     * test runs after the first executor, a change to the flag by that executor is seen by the
     * second test. The four prompt calls form one step, and ANALYSIS_PLANNING and
     * OUTPUT_FILTER_UPDATE form the step after it, followed by the two KM filter fix-ups.
     */
    Pipeline V2_PIPELINE = new Pipeline()
            .execute(ExecutorFactory.SEARCH_APPANDVERSION)
            .execute(ExecutorFactory.SET_DATE_TIME_PARAM_FOR_PROMPT,
                    ExecutorFactory.SEARCH_SENTENCE_DATASOURCE)
            .param(PipelineKey.KNOWLEDGE_DATASOURCE.key, KnowledgeDatabase.PROMPTS.getDatabaseName())
            .execute(ExecutorFactory.SEARCH_STANDARD_WORDS_DATASOURCE)
            .execute(ExecutorFactory.SEARCH_TARGET_DATASOURCE,
                    ExecutorFactory.SEARCH_DIMENSION_DATASOURCE)
            .execute(Condition.If(context -> "Y".equals(context.getString("no_target"))).Then(ExecutorFactory.CALL_GPT_WITH_ALIKE_TARGET_PROMPT))
            .execute(Condition.If(context -> "Y".equals(context.getString("no_target"))).Then(ExecutorFactory.NO_TARGET_CHECK))
            .execute(ExecutorFactory.SEARCH_SCHEMA_DATASOURCE,
                    ExecutorFactory.SEARCH_FEW_SHOT)
            .execute(ExecutorFactory.DATA_PROCESS_AFTER_SEARCH)
            .execute(ExecutorFactory.CALL_GPT_WITH_PROMP_DM_PROMPT,
                    ExecutorFactory.CALL_GPT_WITH_PROMP_FILTER_PROMPT,
                    ExecutorFactory.CALL_GPT_WITH_PROMP_SORT_AND_LIMIT_PROMPT,
                    ExecutorFactory.CALL_GPT_WITH_ANALYSIS_PLANNING_PROMPT)
            .execute(ExecutorFactory.ANALYSIS_PLANNING,
                    ExecutorFactory.OUTPUT_FILTER_UPDATE)
            .execute(ExecutorFactory.KM_FILTER_DATA_TYPE_FIXUP)
            .execute(ExecutorFactory.KM_FILTER_SET_CONSTANT_FIELD)
            .finallyExecute(ExecutorFactory.ALIGN_OUTPUT_WITH_API);

    /**
     * Uses the same four-prompt step as V2_PIPELINE, but it searches SEARCH_STANDARD_DATASOURCE
     * rather than the standard-words source. It skips app and version lookup, dimension search,
     * few-shot and post-search processing. It registers no finallyExecute, so the chain ends right
     * after the prompt step and adds no ALIGN executor.
     */
    Pipeline V2_PIPELINE_FEW_SHOT = new Pipeline()
            .execute(ExecutorFactory.SET_DATE_TIME_PARAM_FOR_PROMPT)
            .param(PipelineKey.KNOWLEDGE_DATASOURCE.key, KnowledgeDatabase.PROMPTS.getDatabaseName())
            .execute(ExecutorFactory.SEARCH_STANDARD_DATASOURCE, ExecutorFactory.SEARCH_SENTENCE_DATASOURCE)
            .execute(ExecutorFactory.SEARCH_TARGET_DATASOURCE)
            .execute(ExecutorFactory.SEARCH_SCHEMA_DATASOURCE)
            .execute(ExecutorFactory.CALL_GPT_WITH_PROMP_DM_PROMPT,
                    ExecutorFactory.CALL_GPT_WITH_PROMP_FILTER_PROMPT,
                    ExecutorFactory.CALL_GPT_WITH_PROMP_SORT_AND_LIMIT_PROMPT,
                    ExecutorFactory.CALL_GPT_WITH_ANALYSIS_PLANNING_PROMPT);

    /**
     * Shares its first four steps with ES_PIPELINE: date-time setup, KNOWLEDGE_DATASOURCE as a
     * single-KM list, target search and schema search. The two chains differ only in the last
     * executor, which here is NL_TO_SQL_PROMPT_V2. Like ES_PIPELINE it has no finallyExecute step.
     */
    Pipeline TEST_GPT_PIPELINE = new Pipeline()
            .execute(ExecutorFactory.SET_DATE_TIME_PARAM_FOR_PROMPT)
            .param(PipelineKey.KNOWLEDGE_DATASOURCE.key,  Collections.singletonList(KnowledgeDatabase.KM))
            .execute(ExecutorFactory.SEARCH_TARGET_DATASOURCE)
            .execute(ExecutorFactory.SEARCH_SCHEMA_DATASOURCE)
            .execute(ExecutorFactory.NL_TO_SQL_PROMPT_V2);

    /**
     * Same prefix as TEST_GPT_PIPELINE but ends with AUTO_COT instead of an NL-to-SQL prompt. It
     * also has AUTO_COT in common with V1_PIPELINE, which runs schema search without the target
     * search used here.
     */
    Pipeline ES_PIPELINE = new Pipeline()
            .execute(ExecutorFactory.SET_DATE_TIME_PARAM_FOR_PROMPT)
            .param(PipelineKey.KNOWLEDGE_DATASOURCE.key,  Collections.singletonList(KnowledgeDatabase.KM))
            .execute(ExecutorFactory.SEARCH_TARGET_DATASOURCE)
            .execute(ExecutorFactory.SEARCH_SCHEMA_DATASOURCE)
            .execute(ExecutorFactory.AUTO_COT);

    /**
     * Smallest chain that still closes with an alignment step. It runs date-time setup, one demo
     * GPT call and its own ALIGN_OUTPUT_WITH_API_DEMO, with no knowledge, schema or history search
     * and no param.
     */
    Pipeline DEMO_PIPELINE = new Pipeline()
            .execute(ExecutorFactory.SET_DATE_TIME_PARAM_FOR_PROMPT)
            .execute(ExecutorFactory.CALL_GPT_WITH_DEMO)
            .finallyExecute(ExecutorFactory.ALIGN_OUTPUT_WITH_API_DEMO);

    /**
     * The first step pairs date-time setup with the lite app and version lookup, and the second
     * pairs the lite history lookup with report datasource search. A single GPT call and
     * ALIGN_OUTPUT_WITH_API_LITE follow. Grouping two executors in one execute call keeps them in
     * the same step, so both run before CALL_GPT_WITH_LITE in the chain.
     */
    Pipeline LITE_PIPELINE = new Pipeline()
            .execute(ExecutorFactory.SET_DATE_TIME_PARAM_FOR_PROMPT, ExecutorFactory.SEARCH_APPANDVERSION_LITE)
            .execute(ExecutorFactory.SEARCH_HISTORY_MESSAGE_LITE, ExecutorFactory.SEARCH_REPORT_DATASOURCE)
            .execute(ExecutorFactory.CALL_GPT_WITH_LITE)
            .finallyExecute(ExecutorFactory.ALIGN_OUTPUT_WITH_API_LITE);

    /**
     * After the lite setup and history steps, CHECK_SHEET_TABLE runs ahead of a Condition that
     * calls the multi-dialogue-and-select GPT executor only when "gpt_chose_table" equals "Y". A
     * null or any other value skips it. Schema and example-data search, the SQL plan call, running
     * the generated SQL, then the result and explain calls as one step follow in a fixed order,
     * since each works on what the step before left in the context. STREAM_SQL_EXPLAIN runs before
     * the final ALIGN_OUTPUT_WITH_API_LITE_V2.
     */
    Pipeline LITE_PIPELINE_V2 = new Pipeline()
            .execute(ExecutorFactory.SET_DATE_TIME_PARAM_FOR_PROMPT, ExecutorFactory.SEARCH_APPANDVERSION_LITE)
            .execute(ExecutorFactory.SEARCH_HISTORY_MESSAGE_LITE)
            .execute(ExecutorFactory.CHECK_SHEET_TABLE)
            .execute(Condition.If(context -> "Y".equals(context.getString("gpt_chose_table"))).Then(ExecutorFactory.CALL_GPT_WITH_MULTI_DIALOGUE_AND_SELECT))
            .execute(ExecutorFactory.SEARCH_SCHEMAS_AND_EXAMPLE_DATA)
            .execute(ExecutorFactory.CALL_GPT_WITH_SQL_QUERY_PLAN)
            .execute(ExecutorFactory.SEARCH_DATA_WITH_GPT_SQL)
            .execute(ExecutorFactory.CALL_GPT_WITH_SQL_RESULT, ExecutorFactory.CALL_GPT_WITH_SQL_EXPLAIN)
            .execute(ExecutorFactory.STREAM_SQL_EXPLAIN)
            .finallyExecute(ExecutorFactory.ALIGN_OUTPUT_WITH_API_LITE_V2);

    /**
     * 单语句研究
     */
    Pipeline METRIC_PIPELINE = new Pipeline()
            .execute(ExecutorFactory.SEARCH_APPANDVERSION)
            .execute(ExecutorFactory.SET_DATE_TIME_PARAM_FOR_PROMPT)
            .execute(ExecutorFactory.SEARCH_STANDARD_WORDS_METRIC_DATASOURCE)
            .execute(ExecutorFactory.SEARCH_METRIC_DATASOURCE)
            .execute(Condition.If(context -> MetricSearchResultEnum.NO_METRIC.getValue().equals(context.getString(MetricSearchResultEnum.NO_METRIC.getKey()))).Then(ExecutorFactory.CALL_GPT_WITH_NO_METRIC_PROMPT))
            .execute(ExecutorFactory.GPT_METRIC_INTEGRATION_EXECUTOR)
            .execute(ExecutorFactory.DATA_PROCESS_AFTER_SEARCH_4METRIC, ExecutorFactory.SEARCH_METRIC_FEW_SHOT)
            .execute(ExecutorFactory.SEARCH_MATCHEST_DIMENSION_EXECUTOR)
            .execute(ExecutorFactory.CALL_GPT_WITH_QUESTION_TYPE_PROMPT)
            .execute(ExecutorFactory.TIME_ANALYZE_EXECUTOR)
            .execute(ExecutorFactory.CALL_GPT_WITH_NL2SQL_COT_PROMPT)
            .execute(ExecutorFactory.PROBLEM_SOLVING_DATA_PROCESS_EXECUTOR)
            .execute(ExecutorFactory.CALL_GPT_WITH_INTENT_PROMPT)
            .execute(ExecutorFactory.INTENT_TYPE_CONVERTOR_WRAPPER)
            .finallyExecute(ExecutorFactory.ALIGN_INDICATOR_OUTPUT_WITH_API);

    /**
     * Lists exactly the same executors in the same order as METRIC_PIPELINE, including the
     * NO_METRIC Condition. That Condition compares the enum's value with the context string stored
     * under the enum's own key, with the enum value first, so a null context value fails the test.
     * The two are separate Pipeline instances, so changing the steps of one leaves the other as it
     * is.
     */
    Pipeline METRIC_STREAM_PIPELINE = new Pipeline()
            .execute(ExecutorFactory.SEARCH_APPANDVERSION)
            .execute(ExecutorFactory.SET_DATE_TIME_PARAM_FOR_PROMPT)
            .execute(ExecutorFactory.SEARCH_STANDARD_WORDS_METRIC_DATASOURCE)
            .execute(ExecutorFactory.SEARCH_METRIC_DATASOURCE)
            .execute(Condition.If(context -> MetricSearchResultEnum.NO_METRIC.getValue().equals(context.getString(MetricSearchResultEnum.NO_METRIC.getKey()))).Then(ExecutorFactory.CALL_GPT_WITH_NO_METRIC_PROMPT))
            .execute(ExecutorFactory.GPT_METRIC_INTEGRATION_EXECUTOR)
            .execute(ExecutorFactory.DATA_PROCESS_AFTER_SEARCH_4METRIC, ExecutorFactory.SEARCH_METRIC_FEW_SHOT)
            .execute(ExecutorFactory.SEARCH_MATCHEST_DIMENSION_EXECUTOR)
            .execute(ExecutorFactory.CALL_GPT_WITH_QUESTION_TYPE_PROMPT)
            .execute(ExecutorFactory.TIME_ANALYZE_EXECUTOR)
            .execute(ExecutorFactory.CALL_GPT_WITH_NL2SQL_COT_PROMPT)
            .execute(ExecutorFactory.PROBLEM_SOLVING_DATA_PROCESS_EXECUTOR)
            .execute(ExecutorFactory.CALL_GPT_WITH_INTENT_PROMPT)
            .execute(ExecutorFactory.INTENT_TYPE_CONVERTOR_WRAPPER)
            .finallyExecute(ExecutorFactory.ALIGN_INDICATOR_OUTPUT_WITH_API);

    /**
     * 【场景整合】
     * 标记字段：
     *      need_sentences_4_without_dataset 无数据集的建议问；
     *      need_sentences_4_without_metric 无指标的建议问;
     */
    Pipeline METRIC_SCENE_MIX_PIPELINE = new Pipeline()
            .execute(ExecutorFactory.SEARCH_APPANDVERSION)
            .execute(ExecutorFactory.SEARCH_COMMON_KNOWLEDGE)
            .execute(ExecutorFactory.METRIC_DATASET_CROSSCHECK)
            .execute(ExecutorFactory.SET_DATE_TIME_PARAM_FOR_PROMPT, ExecutorFactory.SEARCH_SENTENCE_DATASOURCE)
            .param(PipelineKey.KNOWLEDGE_DATASOURCE.key, KnowledgeDatabase.PROMPTS.getDatabaseName())
            .execute(ExecutorFactory.SEARCH_STANDARD_WORDS_MIX_DATASOURCE)
            .execute(ExecutorFactory.SEARCH_METRIC_TARGET_MIX_DATASOURCE)
            .execute(ExecutorFactory.TARGET_METRIC_SELECT_ROUTER_EXECUTOR)
            .execute(Condition.If(context -> context.containsKey("need_sentences_param_4_mix")).Then(ExecutorFactory.CALL_GPT_WITH_ALIKE_METRIC_PROMPT))
            .execute(Condition.If(context -> context.containsKey("need_sentences_param_4_mix")).Then(ExecutorFactory.BUILD_SENTENCES_EXECUTOR))
            .execute(ExecutorFactory.BUILD_TARGET_DATASOURCE_EXECUTOR)
            .execute(ExecutorFactory.SEARCH_SCHEMA_DATASOURCE,
                    ExecutorFactory.SEARCH_FEW_SHOT)
            .execute(ExecutorFactory.DATA_PROCESS_AFTER_SEARCH, ExecutorFactory.DATAFLOW_MATCHEST_DIMENSION_EXECUTOR)
            .execute(ExecutorFactory.CALL_GPT_WITH_PROMP_DM_PROMPT,
                    ExecutorFactory.CALL_GPT_WITH_PROMP_FILTER_PROMPT,
                    ExecutorFactory.CALL_GPT_WITH_PROMP_SORT_AND_LIMIT_PROMPT,
                    ExecutorFactory.CALL_GPT_WITH_ANALYSIS_PLANNING_PROMPT)
            .execute(ExecutorFactory.ANALYSIS_PLANNING,
                    ExecutorFactory.OUTPUT_FILTER_UPDATE)
            .execute(ExecutorFactory.KM_FILTER_DATA_TYPE_FIXUP)
            .execute(ExecutorFactory.KM_FILTER_SET_CONSTANT_FIELD)
            .execute(ExecutorFactory.CHECK_SCENE_EXIST)
            .execute(ExecutorFactory.SCENE_TO_METRIC)
            .execute(ExecutorFactory.BUILD_METRIC_DATASOURCE_EXECUTOR)
            .execute(Condition.If(context -> MetricSearchResultEnum.NO_METRIC.getValue().equals(context.getString(MetricSearchResultEnum.NO_METRIC.getKey()))).Then(ExecutorFactory.CALL_GPT_WITH_NO_METRIC_PROMPT))
            .execute(ExecutorFactory.GPT_METRIC_INTEGRATION_EXECUTOR)
            .execute(Condition.If(context -> context.containsKey("need_sentences_4_without_metric") && context.getObject("question", Question.class).isEnableDataRecommend()).Then(ExecutorFactory.CALL_GPT_WITH_SENTENCES_WITHOUT_METRIC_PROMPT))
            .execute(Condition.If(context -> context.containsKey("need_sentences_4_without_metric") && context.getObject("question", Question.class).isEnableDataRecommend()).Then(ExecutorFactory.BUILD_SENTENCES_WITHOUT_METRIC_EXECUTOR))
            .execute(ExecutorFactory.DATA_PROCESS_AFTER_SEARCH_4METRIC, ExecutorFactory.SEARCH_METRIC_FEW_SHOT)
            .execute(ExecutorFactory.CALL_GPT_WITH_QUESTION_TYPE_PROMPT)
            .execute(ExecutorFactory.CLASSFICATION_CHECK)
            .execute(ExecutorFactory.SEARCH_MATCHEST_DIMENSION_EXECUTOR)
            .execute(ExecutorFactory.CALL_GPT_WITH_SCHEMAS_CHECK_PROMPT)
            .execute(ExecutorFactory.SCHEMAS_CHECK_EXECUTOR)
            .execute(ExecutorFactory.CALL_GPT_WITH_NL2SQL_COT_PROMPT)
            .execute(ExecutorFactory.PROBLEM_SOLVING_DATA_PROCESS_EXECUTOR)
            .execute(ExecutorFactory.CALL_GPT_WITH_INTENT_PROMPT)
            .execute(ExecutorFactory.INTENT_TYPE_CONVERTOR_WRAPPER)
            .execute(ExecutorFactory.CALL_GPT_WITH_AUTO_COMPLETE_RECOMMEND)
            .execute(ExecutorFactory.AUTO_COMPLETE_RECOMMEND_EXECUTOR)

            .execute(ExecutorFactory.SEARCH_PERSONAL_KNOWLEDGE_AND_COMPLETE_STANDARD_WORDS)
            .execute(ExecutorFactory.KNOWLEDGE_SELECT_PROMPT)
            .execute(ExecutorFactory.FILTER_AND_COMPLETE_KNOWLEDGE_BY_GPT)
            .execute(ExecutorFactory.UPDATE_PERSONAL_KNOWLEDGE_USAGE)

            .execute(ExecutorFactory.DATASET_PERMISSION_FILTER)
            // 依据字段等搜索数据集，如果没有数据集则直接提问建议问
            .execute(ExecutorFactory.DATASET_FINDER)
            .execute(Condition.If(context -> context.containsKey("need_sentences_4_without_dataset")).Then(ExecutorFactory.NONE_METRIC_SUGGESTED_QUESTION_EXECUTOR))

            .execute(ExecutorFactory.SEARCH_DATASET)
            .execute(ExecutorFactory.DATA_PROCESS_AFTER_SEARCH_4DATASET)
            .execute(ExecutorFactory.SEND_QUESTION_ANALYSIC_4_DATASET)
            .execute(ExecutorFactory.SEARCH_DATASET_FEW_SHOT)
            .execute(ExecutorFactory.CALL_GPT_WITH_QUESTION_TYPE_PROMPT_V1)
            .execute(ExecutorFactory.CLASSFICATION_CHECK_4_DATASET)
            .execute(ExecutorFactory.CALL_GPT_WITH_SCHEMAS_CHECK_PROMPT_V1)
            .execute(ExecutorFactory.SCHEMAS_CHECK_EXECUTOR_4_DATASET)
            .execute(ExecutorFactory.CALL_GPT_WITH_LLM_TAG_RECOGNITION_PROMPT)
            .execute(ExecutorFactory.CALL_GPT_WITH_COT_REPEATABLE_PROMPT_V1)
            .execute(ExecutorFactory.PROBLEM_SOLVING_DATA_PROCESS_EXECUTOR_4_DATASET)
            .execute(ExecutorFactory.CALL_GPT_WITH_INTENT_PROMPT_4_DATASET,
                    ExecutorFactory.CALL_GPT_WITH_INTENT_CHART_IDEA_PROMPT)
            .execute(ExecutorFactory.INTENT_TYPE_CONVERTOR_WRAPPER_4_DATASET)
            .execute(Condition.If(context -> context.getObject("question", Question.class).isEnableDataRecommend()).Then(ExecutorFactory.CALL_GPT_WITH_AUTO_COMPLETE_RECOMMEND_4_DATASET_V1))
            .execute(Condition.If(context -> context.getObject("question", Question.class).isEnableDataRecommend()).Then(ExecutorFactory.AUTO_COMPLETE_RECOMMEND_EXECUTOR_4_DATASET))
            .finallyExecute(ExecutorFactory.ALIGN_INDICATOR_OUTPUT_WITH_API);

    /**
     * App and version lookup and common-knowledge search run before DATASET_ROUTER here, while
     * TABLE_LOOK_UP_PIPELINE and the other dataset chains put the router first. Personal knowledge
     * is searched, selected by prompt, filtered by GPT and its usage updated before the permission
     * filter and DATASET_FINDER. A Condition runs the suggested-question executor whenever
     * "need_sentences_4_without_dataset" is present. The dataset steps use the V1 question-type,
     * schema-check and COT prompts, with no dimension-entity, table-relation or data-recommend
     * steps, and the chain ends with the prompt-extract alignment shared with the V2 chain.
     */
    Pipeline CHAT_PROMPT_EXTRACT_V1_PIPELINE = new Pipeline()

            .execute(ExecutorFactory.SEARCH_APPANDVERSION)
            .execute(ExecutorFactory.SEARCH_COMMON_KNOWLEDGE)
            .execute(ExecutorFactory.DATASET_ROUTER)
            .execute(ExecutorFactory.SET_DATE_TIME_PARAM_FOR_PROMPT)
            .execute(ExecutorFactory.SEARCH_STANDARD_WORDS_MIX_DATASOURCE)

            .execute(ExecutorFactory.SEARCH_PERSONAL_KNOWLEDGE_AND_COMPLETE_STANDARD_WORDS)
            .execute(ExecutorFactory.KNOWLEDGE_SELECT_PROMPT)
            .execute(ExecutorFactory.FILTER_AND_COMPLETE_KNOWLEDGE_BY_GPT)
            .execute(ExecutorFactory.UPDATE_PERSONAL_KNOWLEDGE_USAGE)

            .execute(ExecutorFactory.DATASET_PERMISSION_FILTER)
            // 依据字段等搜索数据集，如果没有数据集则直接提问建议问
            .execute(ExecutorFactory.DATASET_FINDER)
            .execute(Condition.If(context -> context.containsKey("need_sentences_4_without_dataset")).Then(ExecutorFactory.NONE_METRIC_SUGGESTED_QUESTION_EXECUTOR))

            .execute(ExecutorFactory.SEARCH_DATASET)
            .execute(ExecutorFactory.DATA_PROCESS_AFTER_SEARCH_4DATASET)
            .execute(ExecutorFactory.SEND_QUESTION_ANALYSIC_4_DATASET)
            .execute(ExecutorFactory.SEARCH_DATASET_FEW_SHOT)
            .execute(ExecutorFactory.CALL_GPT_WITH_QUESTION_TYPE_PROMPT_V1)
            .execute(ExecutorFactory.CLASSFICATION_CHECK_4_DATASET)
            .execute(ExecutorFactory.CALL_GPT_WITH_SCHEMAS_CHECK_PROMPT_V1)
            .execute(ExecutorFactory.SCHEMAS_CHECK_EXECUTOR_4_DATASET)
            .execute(ExecutorFactory.CALL_GPT_WITH_LLM_TAG_RECOGNITION_PROMPT)
            .execute(ExecutorFactory.CALL_GPT_WITH_COT_REPEATABLE_PROMPT_V1)
            .execute(ExecutorFactory.PROBLEM_SOLVING_DATA_PROCESS_EXECUTOR_4_DATASET)
            .execute(ExecutorFactory.CALL_GPT_WITH_INTENT_PROMPT_4_DATASET, ExecutorFactory.CALL_GPT_WITH_INTENT_CHART_IDEA_PROMPT)
            .execute(ExecutorFactory.INTENT_TYPE_CONVERTOR_WRAPPER_4_DATASET)
            .finallyExecute(ExecutorFactory.ALIGN_PROMPT_EXTRACT_OUTPUT_WITH_API);

    /**
     * Starts with VALIDATION_APPANDVERSION instead of SEARCH_APPANDVERSION and skips date-time
     * setup. It then runs the same standard-words and metric-target mix searches as
     * METRIC_SCENE_MIX_PIPELINE, in the same order, and stops there before any GPT step, closing
     * with ALIGN_VALIDATION_OUTPUT_WITH_API.
     */
    Pipeline VALIDATION_PIPELINE = new Pipeline()
            .execute(ExecutorFactory.VALIDATION_APPANDVERSION)
            .execute(ExecutorFactory.SEARCH_STANDARD_WORDS_MIX_DATASOURCE)
            .execute(ExecutorFactory.SEARCH_METRIC_TARGET_MIX_DATASOURCE)
            .finallyExecute(ExecutorFactory.ALIGN_VALIDATION_OUTPUT_WITH_API);

    /**
     * Runs the same first eight executors as DATASET_PIPELINE except the knowledge select, GPT
     * filter and usage update steps, which are left out, so the permission filter follows straight
     * on from SEARCH_All_KNOWLEDGE. DATASET_FINDER is the executor registered through
     * finallyExecute here, not an ALIGN executor, so that executor closes the chain and no
     * suggested-question Condition follows it.
     */
    Pipeline TABLE_LOOK_UP_PIPELINE = new Pipeline()
            .execute(ExecutorFactory.DATASET_ROUTER)
            .execute(ExecutorFactory.SEARCH_APPANDVERSION)
            .execute(ExecutorFactory.SEARCH_COMMON_KNOWLEDGE)
            .execute(ExecutorFactory.SET_DATE_TIME_PARAM_FOR_PROMPT)

            .execute(ExecutorFactory.SEARCH_All_KNOWLEDGE)
            .execute(ExecutorFactory.DATASET_PERMISSION_FILTER)
            .finallyExecute(ExecutorFactory.DATASET_FINDER);

    /**
     * 【表追踪】
     * 标记字段：
     *      need_sentences_4_without_dataset 无数据集的建议问。
     */
    Pipeline DATASET_PIPELINE = new Pipeline()
            .execute(ExecutorFactory.DATASET_ROUTER)
            .execute(ExecutorFactory.SEARCH_APPANDVERSION)
            .execute(ExecutorFactory.SEARCH_COMMON_KNOWLEDGE)
            .execute(ExecutorFactory.SET_DATE_TIME_PARAM_FOR_PROMPT)

            .execute(ExecutorFactory.SEARCH_All_KNOWLEDGE)
            .execute(ExecutorFactory.KNOWLEDGE_SELECT_PROMPT)
            .execute(ExecutorFactory.FILTER_AND_COMPLETE_KNOWLEDGE_BY_GPT)
            .execute(ExecutorFactory.UPDATE_PERSONAL_KNOWLEDGE_USAGE)

            .execute(ExecutorFactory.DATASET_PERMISSION_FILTER)
            .execute(ExecutorFactory.DATASET_FINDER)
            .execute(Condition.If(context -> context.containsKey("need_sentences_4_without_dataset")).Then(ExecutorFactory.NONE_METRIC_SUGGESTED_QUESTION_EXECUTOR))

            .execute(ExecutorFactory.SEARCH_DIMENSION_ENTITIES)
            .execute(ExecutorFactory.SEARCH_DATASET)
            .execute(ExecutorFactory.SEARCH_TABLE_RELATION)
            .execute(ExecutorFactory.FILTER_USEFUL_KNOWLEDGE)
            .execute(ExecutorFactory.SEND_QUESTION_ANALYSIC_4_DATASET)
            .execute(ExecutorFactory.SEARCH_DATASET_FEW_SHOT)
            .execute(ExecutorFactory.CALL_GPT_WITH_QUESTION_TYPE_PROMPT_V2)
            .execute(ExecutorFactory.CLASSFICATION_CHECK_4_DATASET)
            .execute(ExecutorFactory.CALL_GPT_WITH_SCHEMAS_CHECK_PROMPT_V2)
            .execute(ExecutorFactory.SCHEMAS_CHECK_EXECUTOR_4_DATASET)
            .execute(ExecutorFactory.CALL_GPT_WITH_LLM_TAG_RECOGNITION_PROMPT)
            .execute(ExecutorFactory.CALL_GPT_WITH_COT_REPEATABLE_PROMPT_V2)
            .execute(ExecutorFactory.PROBLEM_SOLVING_DATA_PROCESS_EXECUTOR_4_DATASET)
            .execute(ExecutorFactory.CALL_GPT_WITH_INTENT_PROMPT_4_DATASET, ExecutorFactory.CALL_GPT_WITH_INTENT_CHART_IDEA_PROMPT)
            .execute(ExecutorFactory.INTENT_TYPE_CONVERTOR_WRAPPER_4_DATASET)
            .execute(Condition.If(context -> context.getObject("question", Question.class).isEnableDataRecommend()).Then(ExecutorFactory.CALL_GPT_WITH_AUTO_COMPLETE_RECOMMEND_4_DATASET_V2))
            .execute(Condition.If(context -> context.getObject("question", Question.class).isEnableDataRecommend()).Then(ExecutorFactory.AUTO_COMPLETE_RECOMMEND_EXECUTOR_4_DATASET))
            .finallyExecute(ExecutorFactory.ALIGN_INDICATOR_OUTPUT_WITH_API);

    /**
     * Runs the same executors in the same order as DATASET_PIPELINE up to
     * INTENT_TYPE_CONVERTOR_WRAPPER_4_DATASET. It drops the two data-recommend Condition steps and
     * closes with ALIGN_PROMPT_EXTRACT_OUTPUT_WITH_API instead of ALIGN_INDICATOR_OUTPUT_WITH_API.
     * Compared with CHAT_PROMPT_EXTRACT_V1_PIPELINE it adds dimension-entity, table-relation and
     * useful-knowledge steps and switches the question-type, schema-check and COT prompts to their
     * V2 forms.
     */
    Pipeline CHAT_PROMPT_EXTRACT_V2_PIPELINE = new Pipeline()

            .execute(ExecutorFactory.DATASET_ROUTER)
            .execute(ExecutorFactory.SEARCH_APPANDVERSION)
            .execute(ExecutorFactory.SEARCH_COMMON_KNOWLEDGE)
            .execute(ExecutorFactory.SET_DATE_TIME_PARAM_FOR_PROMPT)
            .execute(ExecutorFactory.SEARCH_All_KNOWLEDGE)

            .execute(ExecutorFactory.KNOWLEDGE_SELECT_PROMPT)
            .execute(ExecutorFactory.FILTER_AND_COMPLETE_KNOWLEDGE_BY_GPT)
            .execute(ExecutorFactory.UPDATE_PERSONAL_KNOWLEDGE_USAGE)

            .execute(ExecutorFactory.DATASET_PERMISSION_FILTER)
            // 依据字段等搜索数据集，如果没有数据集则直接提问建议问
            .execute(ExecutorFactory.DATASET_FINDER)
            .execute(Condition.If(context -> context.containsKey("need_sentences_4_without_dataset")).Then(ExecutorFactory.NONE_METRIC_SUGGESTED_QUESTION_EXECUTOR))

            .execute(ExecutorFactory.SEARCH_DIMENSION_ENTITIES)
            .execute(ExecutorFactory.SEARCH_DATASET)
            .execute(ExecutorFactory.SEARCH_TABLE_RELATION)
            .execute(ExecutorFactory.FILTER_USEFUL_KNOWLEDGE)
            .execute(ExecutorFactory.SEND_QUESTION_ANALYSIC_4_DATASET)
            .execute(ExecutorFactory.SEARCH_DATASET_FEW_SHOT)
            .execute(ExecutorFactory.CALL_GPT_WITH_QUESTION_TYPE_PROMPT_V2)
            .execute(ExecutorFactory.CLASSFICATION_CHECK_4_DATASET)
            .execute(ExecutorFactory.CALL_GPT_WITH_SCHEMAS_CHECK_PROMPT_V2)
            .execute(ExecutorFactory.SCHEMAS_CHECK_EXECUTOR_4_DATASET)
            .execute(ExecutorFactory.CALL_GPT_WITH_LLM_TAG_RECOGNITION_PROMPT)
            .execute(ExecutorFactory.CALL_GPT_WITH_COT_REPEATABLE_PROMPT_V2)
            .execute(ExecutorFactory.PROBLEM_SOLVING_DATA_PROCESS_EXECUTOR_4_DATASET)
            .execute(ExecutorFactory.CALL_GPT_WITH_INTENT_PROMPT_4_DATASET, ExecutorFactory.CALL_GPT_WITH_INTENT_CHART_IDEA_PROMPT)
            .execute(ExecutorFactory.INTENT_TYPE_CONVERTOR_WRAPPER_4_DATASET)
            .finallyExecute(ExecutorFactory.ALIGN_PROMPT_EXTRACT_OUTPUT_WITH_API);

    /**
     * 波动分析步骤一
     * 一句话看对比
     */
    Pipeline FLUCTUATE_PIPELINE = new Pipeline()
            .execute(ExecutorFactory.SEARCH_APPANDVERSION_4_FLUCTUATE)
            .execute(ExecutorFactory.SEARCH_DATASET_4_FLUCTUATE)
            .execute(ExecutorFactory.EASY_SOLUTIONSTEP_2_GEN)
            .execute(ExecutorFactory.DATA_POINT_SOLUTION_STEP)
            .execute(ExecutorFactory.DATA_POINT_SOLUTION_STEP_AFTER_PROCESS)
            .execute(ExecutorFactory.CALL_GPT_WITH_LLM_TAG_RECOGNITION_PROMPT)
            .execute(ExecutorFactory.SOLUTION_STEP_A_USER_MESSAGE)
            .execute(ExecutorFactory.INTENT_CONVERTOR_WRAPPER_GENERAL)
            .finallyExecute(ExecutorFactory.ALIGN_FLUCTUATE_OUTPUT_WITH_API);

    /**
     * 波动分析步骤二
     * 回答：他人员影响？还是因为什么原因影响
     * 数据归因
     */
    Pipeline DATA_ATTRIBUTION_PIPELINE = new Pipeline()
            .execute(ExecutorFactory.SEARCH_APPANDVERSION_4_FLUCTUATE)
            .execute(ExecutorFactory.SEARCH_DATASET_4_FLUCTUATE)
            .execute(ExecutorFactory.DRILL_DOWN_DIMENSION)
            .execute(ExecutorFactory.DATA_ATTRIBUTION_CONCURRENCY_EXECUTOR)
            .finallyExecute(ExecutorFactory.ALIGN_DATA_ATTRIBUTION_OUTPUT_WITH_API);

    /**
     * 下钻 generate insights
     * 报告
     */
    Pipeline DATA_ATTRIBUTION_REPORT_PIPELINE = new Pipeline()
            .finallyExecute(ExecutorFactory.SUMMARY_GENERATE_PROMPT);



    /**
     * 【1】 意图识别，没有结果停止后续后置；
     */
    Pipeline QUESTION_PLANNING_PIPELINE = new Pipeline()
            .execute(ExecutorFactory.SEARCH_APPANDVERSION_4_PPTGENERATION)

            .execute(ExecutorFactory.INTENT_RECOGNITION)
            .execute(ExecutorFactory.INTENT_RECOGNITION_REPLY)

            .execute(ExecutorFactory.SEARCH_DATASET_4_PPTGENERATION)
            .execute(ExecutorFactory.INDICATOR_MINING)
            .execute(ExecutorFactory.INDICATOR_MINING_REPLY)
            .execute(ExecutorFactory.FIND_DATASET_BY_METRIC)

            // 每个表带的字段可能很多，需要合并后再提取进行筛选
            .execute(
                    Condition.If(context -> ((List)context.getOrDefault("final_dataSet", new ArrayList<>())).size() > 10
                    ).Then(ExecutorFactory.TABLE_FILTER))
            .execute(ExecutorFactory.SECONDARY_FILTER_DATASETS)


            .execute(ExecutorFactory.QUERY_GENERATION)
            .execute(ExecutorFactory.QUERY_GENERATION_AFTER_PROCESSER)
            .finallyExecute(ExecutorFactory.ALIGN_QUESTION_PLANNING_OUTPUT_WITH_API);

    /**
     * 【2】 重生成问题；
     */
    Pipeline QUESTION_REGENARATE_REQ_PIPELINE = new Pipeline()
            .execute(ExecutorFactory.QUERY_REGENERATION)
            .execute(ExecutorFactory.QUERY_REGENERATION_AFTER_PROCESSER)
            .finallyExecute(ExecutorFactory.ALIGN_PPT_REGENERATION_OUTPUT_WITH_API);

    /**
     * 【3】 ppt 最终生成；
     */
    Pipeline PPT_GENERATE_PIPELINE = new Pipeline()
            .execute(ExecutorFactory.INTRODUCTION_GENERATION)
            .execute(ExecutorFactory.PPT_SUMMARY)
            .execute(ExecutorFactory.PPT_ASSEMBLY_OUTLINE)
            .execute(ExecutorFactory.PPT_TEMPLATE)
            .finallyExecute(ExecutorFactory.ALIGN_PPT_GENERATION_OUTPUT_WITH_API);

    /**
     * 智能问数调用大模型进行意图确认，确定是否可以进行后续分析或推出。
     */
    Pipeline INTENTION_CONFIRM_PIPELINE = new Pipeline()
            .execute(ExecutorFactory.SEARCH_APPANDVERSION_4_AUTODATA)

            //如果是连续对话，搜索历史记录
            .execute(Condition.If(context -> context.getObject("intentionConfirmReq", IntentionConfirmReq.class).isMultiDialogue()).Then(ExecutorFactory.SEARCH_HISTORY_MESSAGE_4_AUTODATA))

            //搜索数据集
            .execute(ExecutorFactory.SEARCH_DATASET_4_AUTODATA)

            //根据是否开启联网搜索选择意图分析方式
            .execute(Condition.If(context -> context.getObject("intentionConfirmReq", IntentionConfirmReq.class).isEnableDataSearch())
                    .Then(ExecutorFactory.INTENT_ANALYSIS)
                    .Else(ExecutorFactory.INTENT_ANALYSIS_DISABLE_SEARCH))
            .execute(ExecutorFactory.INTENT_JUDGMENT)

            .finallyExecute(ExecutorFactory.ALIGN_INTENTION_CONFIRM_OUTPUT_WITH_API);



    /**
     * 智能问数生成报告
     */
    Pipeline REPORT_CREATE_PIPELINE = new Pipeline()
            .execute(ExecutorFactory.SEARCH_APPANDVERSION_4_AUTODATA)

            //问题意图分析
            .execute(ExecutorFactory.STREAMING_OUTPUT_INTENT_ANALYSIS)

            //制定任务计划
            .execute(ExecutorFactory.STREAMING_OUTPUT_TASK_PLAN)

            //生成表格或提问问题
            .execute(ExecutorFactory.DB_QUESTION_GENERATOR_PROMPT)

            //数据获取、网络搜索
            .execute(ExecutorFactory.DATA_RETRIEVAL, ExecutorFactory.INTERNET_SUMMARY)
            .execute(ExecutorFactory.DATA_SUMMARY_PROMPT)
            .execute(ExecutorFactory.STREAMING_OUTPUT_DATA_QUERY)

            //数据融合分析
            .execute(ExecutorFactory.SEARCH_COMMON_KNOWLEDGE)
            .execute(ExecutorFactory.FUSION_ANALYSIS)
            .execute(ExecutorFactory.STREAMING_OUTPUT_FUSION_ANALYSIC)

            //报告生成
            .execute(Condition.If(context -> "full".equals(context.getObject("reportCreateReq", ReportCreateReq.class).getIntentConfirmResult().getString("report_type")))
                    .Then(ExecutorFactory.REPORT_CREATE)
                    //回答总结
                    .Else(ExecutorFactory.ANSWER_GENERATE))
            .finallyExecute(ExecutorFactory.ALIGN_REPORT_CREATE_OUTPUT_WITH_API);

    /**
     * 对话编排，生成图表方案
     */
    Pipeline CHART_PLAN_PIPELINE = new Pipeline()
            .execute(ExecutorFactory.SEARCH_APP_AND_VERSION_COMMON)

            //如果是连续对话，搜索历史记录
            .execute(Condition.If(context -> context.getObject("chartPlanReq", ChartPlanReq.class).isMultiDialogue()).Then(ExecutorFactory.SEARCH_HISTORY_MESSAGE_4_CONVO_BOARD))

            //在全部数据集合中搜索相关数据表
            .execute(ExecutorFactory.SEARCH_DATASET_4_CHART_PLAN)

            //意图理解
            .execute(ExecutorFactory.INTENT_ANALYZE_PROMPT)
            .execute(ExecutorFactory.STREAMING_OUTPUT_INTENT)


            .execute(ExecutorFactory.FIND_DATASET_BY_METRIC_4_CONVO_BOARD)

            // 每个表带的字段可能很多，需要合并后再提取进行筛选
            .execute(
                    Condition.If(context -> ((List)context.getOrDefault("final_dataSet", new ArrayList<>())).size() > 10
                    ).Then(ExecutorFactory.TABLE_FILTER_4_CONVO_BOARD))
            .execute(ExecutorFactory.SECONDARY_FILTER_DATASETS_4_CONVO_BOARD)


            .execute(ExecutorFactory.CHART_DESIGN_PROMPT)
            .execute(ExecutorFactory.CHART_DESIGN_ORDER_PROMPT)
            .execute(ExecutorFactory.CHART_RULE_PROCESS)

            .finallyExecute(ExecutorFactory.ALIGN_CHART_PLAN_OUTPUT_WITH_API);

    /**
     * 对话编排，图表布局设计
     */
    Pipeline LAYOUT_DESIGN_PIPELINE = new Pipeline()

            //图表布局设计
            .execute(ExecutorFactory.LAYOUT_DESIGN_PROMPT)
            .execute(ExecutorFactory.LAYOUT_DESIGN_RESULT_PROCESS)

            .finallyExecute(ExecutorFactory.ALIGN_LAYOUT_DESIGN_OUTPUT_WITH_API);

    /**
     * 个人知识库认知纠偏，更新个人知识库
     */
    Pipeline PERSONAL_KNOWLEDGE_COLLECT_PIPELINE = new Pipeline()
            //如果是连续对话且技能为 "0"，搜索历史记录
            .execute(Condition.If(context -> context.getObject("personalKnowledgeCollectReq", PersonalKnowledgeCollectReqDto.class).isMultiDialogue() && "0".equals(context.getObject("personalKnowledgeCollectReq", PersonalKnowledgeCollectReqDto.class).getSkill())).Then(ExecutorFactory.SEARCH_HISTORY_MESSAGE_4_PERSONAL_KNOWLEDGE))

            .execute(ExecutorFactory.SEARCH_PERSONAL_KNOWLEDGE)

            .execute(ExecutorFactory.PERSONAL_KNOWLEDGE_COLLECT_PROMPT)
            .execute(ExecutorFactory.UPDATE_PERSONAL_KNOWLEDGE);

    /**
     * 简易问数：单数据集走简易执行器，否则走通用执行器
     */
    Pipeline EASY_CHAT_PIPELINE = new Pipeline()
        .execute(ExecutorFactory.DATASET_ROUTER)
        .execute(ExecutorFactory.SEARCH_APPANDVERSION)
            .execute(ExecutorFactory.SET_DATE_TIME_PARAM_FOR_PROMPT)
            .execute(ExecutorFactory.PROCESS_KNOWLEDGE)
            .execute(ExecutorFactory.DATASET_PERMISSION_FILTER_4_EASY)
            .execute(ExecutorFactory.SEARCH_DATASET)

            .execute(ExecutorFactory.CALL_GPT_WITH_LLM_TAG_RECOGNITION_PROMPT)

            .execute(Condition.If(context -> context.getObject("question", Question.class).isUseCot())
                    .Then(ExecutorFactory.SEARCH_DATASET_FEW_SHOT))
            .execute(Condition.If(context -> context.getObject("question", Question.class).isUseCot())
                    .Then(ExecutorFactory.CALL_GPT_WITH_COT_REPEATABLE_PROMPT_V2))
            .execute(Condition.If(context -> context.getObject("question", Question.class).isUseCot())
                    .Then(ExecutorFactory.PROBLEM_SOLVING_DATA_PROCESS_EXECUTOR_4_DATASET))


            .execute(Condition.If(context -> context.getJSONArray("final_dataSet").size() == 1 && !context.getObject("question", Question.class).isUseGeneralExecutor())
                .Then(ExecutorFactory.CALL_GPT_WITH_NL2ELE_EASY_4_DATASET_V2, ExecutorFactory.CALL_GPT_WITH_INTENT_CHART_IDEA_PROMPT)
                .Else(ExecutorFactory.CALL_GPT_WITH_NL2SQL_GENERAL_4_DATASET_V2, ExecutorFactory.CALL_GPT_WITH_INTENT_CHART_IDEA_PROMPT))
            .execute(Condition.If(context -> context.getJSONArray("final_dataSet").size() == 1 && !context.getObject("question", Question.class).isUseGeneralExecutor())
                .Then(ExecutorFactory.INTENT_CONVERTOR_WRAPPER_EASY).Else(ExecutorFactory.INTENT_CONVERTOR_WRAPPER_GENERAL))
            .finallyExecute(ExecutorFactory.ALIGN_INDICATOR_OUTPUT_WITH_API);

    /**
     * Shortest dataset chain: router, app and version lookup, then the permission filter, with no
     * finallyExecute. It shares its first two steps, in the same order, with
     * KNOWLEDGE_SEARCH_PIPELINE and TABLE_LOOK_UP_PIPELINE.
     */
    Pipeline DATASET_SEARCH_PIPELINE = new Pipeline()
            .execute(ExecutorFactory.DATASET_ROUTER)
            .execute(ExecutorFactory.SEARCH_APPANDVERSION)
            .execute(ExecutorFactory.DATASET_PERMISSION_FILTER);

    /**
     * Same router and app and version prefix as DATASET_SEARCH_PIPELINE, followed by
     * SEARCH_All_KNOWLEDGE in place of the permission filter. It has no finallyExecute step.
     */
    Pipeline KNOWLEDGE_SEARCH_PIPELINE = new Pipeline()
            .execute(ExecutorFactory.DATASET_ROUTER)
            .execute(ExecutorFactory.SEARCH_APPANDVERSION)
            .execute(ExecutorFactory.SEARCH_All_KNOWLEDGE);

    /**
     * Maps each constant to the camelCase string under which a value is stored in or read from the
     * pipeline context. The nested enum of an interface is implicitly public and static, so
     * callers outside this file can reach it as PipelineFactory.PipelineKey.
     */
    enum PipelineKey {
        INTENT_CODE("intentCode"),
        /**
         * Only this constant is passed to param in this file. The value stored under it is a
         * single-KM list in V1_PIPELINE, TEST_GPT_PIPELINE and ES_PIPELINE, and a PROMPTS
         * database-name string in V2_PIPELINE, V2_PIPELINE_FEW_SHOT and METRIC_SCENE_MIX_PIPELINE.
         */
        KNOWLEDGE_DATASOURCE("knowledgeDatasource"),
        /**
         * Its string is the same as the "question" literal that the Condition predicates pass to
         * getObject with Question.class. Renaming this value without those literals, or the other
         * way round, would make the two refer to different context entries.
         */
        QUESTION("question"),
        DATASOURCE_ID("datasourceId"),
        ANALYSIS_PLANNING_RESULT("analysisPlanningResult"),
        MSG("msg");

        /**
         * Private, yet the chains above read it directly as PipelineKey.KNOWLEDGE_DATASOURCE.key.
         * Java allows this because the enum is nested inside this interface, and the enclosing
         * type may access private members of its nested types.
         */
        private final String key;

        /**
         * Enum constructors are implicitly private, so the six constants above are the only
         * instances. Each passes its own context key string, which is kept unchanged in the final
         * field.
         */
        PipelineKey(String key) {
            this.key = key;
        }

        /**
         * Gives the same string the chains in this file read through the private field. Code
         * outside this interface has to use this method, since it cannot access the field.
         */
        public String getKey() {
            return key;
        }
    }
}
