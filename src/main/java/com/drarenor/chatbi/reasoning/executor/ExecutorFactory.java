/*
 * Declares each step the reasoning pipelines can run as a constant, grouped by area: output
 * alignment, scene, metric and dataset retrieval, model calls for scenes, metrics and datasets,
 * fluctuation and attribution analysis, PPT generation, dashboard orchestration and the data
 * analyst. Plain steps are built with new. Model steps come from the static OfExecutor factory of
 * PromptExecutor or of one of its subclasses, given a prompt folder, a prompt name and a
 * GPT_CLIENT.RH.HK model. One step is an anonymous PromptExecutor that overrides its folder, name,
 * client and processing. Constants are assigned in declaration order, so where a field sits can
 * decide whether others are set when it is built.
 */
package com.drarenor.chatbi.reasoning.executor;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.reasoning.executor.datasource.DateTimeExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.AutoCompletePromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.AutoCompleteRecommendedExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.AutoCotExampleExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.BuildMetricDataSourceExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.BuildSentencesExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.BuildSentencesWithoutMetricExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.BuildTargetDataSourceExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.CheckSceneExistExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.CheckSheetTable4LiteExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.ClassFicationCheck4DataSetExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.ClassFicationCheckExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.DataProcessAfterSearch4MetricExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.DataProcessAfterSearchExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.EasyConvertorWrapperExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.GPTMetricIntegrationExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.GeneralConvertorWrapperExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.IntentConvertorWrapperExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.IntentPromptWrapperExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.MetricDataSetCrossCheckExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.NoTargetCheckExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.NoneMetricSuggestedQuestionExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.ProblemSolvingDataProcessExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.SceneToMetricExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.SchemasCheckExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.SearchAppAndVersion4LiteExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.SearchAppAndVersionExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.SearchCommonKnowledgeExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.SearchDataFlowMatchestDimensionExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.SearchDataWithGptSql;
import com.drarenor.chatbi.reasoning.executor.extract.SearchDimensionSourceExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.SearchFewShotExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.SearchHistoryMessageExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.SearchMatchestDimensionExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.SearchMetricExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.SearchMetricFewShotExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.SearchMetricTargetMixExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.SearchReportExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.SearchSchemasAndExampleData;
import com.drarenor.chatbi.reasoning.executor.extract.SearchSchemasourceExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.SearchSentenceSourceExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.SearchStandardWords4MetricExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.SearchStandardWordsExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.SearchStandardsourceExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.SearchTargetsourceExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.TargetMetricSelectRouterExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.TimeAnalyzeExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.ValidationVersionExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.autoData.AnswerGeneratePromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.autoData.DBQuestionGeneratorPromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.autoData.DataRetrievalExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.autoData.DataSummaryPromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.autoData.FusionAnalysisPromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.autoData.IntentAnalysisDisableSearchPromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.autoData.IntentAnalysisPromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.autoData.IntentJudgmentExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.autoData.InternetSummaryExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.autoData.ReportCreatePromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.autoData.SearchAppAndVersion4AutoDataExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.autoData.SearchDataSet4AutoDataExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.autoData.SearchHistoryMessage4AutoDataExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.autoData.StreamingOutputDataQueryExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.autoData.StreamingOutputFusionAnalysicExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.autoData.StreamingOutputIntentAnalysisExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.autoData.StreamingOutputTaskPlanExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.convoBoard.ChartDesignOrderPromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.convoBoard.ChartDesignPromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.convoBoard.ChartRuleProcessExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.convoBoard.FindDatasetByMetric4ConvoBoardExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.convoBoard.IntentAnalyzePromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.convoBoard.LayoutDesignPromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.convoBoard.LayoutDesignResultProcessExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.convoBoard.SearchAppAndVersionCommonExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.convoBoard.SearchDataSet4ConvoBoardExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.convoBoard.SearchHistoryMessage4ConvoBoardExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.convoBoard.SecondaryFilterDataSets4ConvoBoardExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.convoBoard.StreamingOutputIntent4ConvoBoardExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.convoBoard.TableFilter4ConvoBoardPromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataAttribution.DataAttributionConcurrencyExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataAttribution.DataPointSolutionStepAfterProcess;
import com.drarenor.chatbi.reasoning.executor.extract.dataAttribution.DataPointSolutionStepPromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataAttribution.DrillDownDimensionPromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataAttribution.EasySolutionStep2GenExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataAttribution.SearchAppAndVersion4FluctuateExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataAttribution.SearchDataSet4FluctuateExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataAttribution.SolutionStepAUserMessagePromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataAttribution.SummaryGeneratePromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.AutoCompleteRecommended4DataSetExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.CotRepeatablePromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.DataProcessAfterSearch4DataSetExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.DataSetFinderExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.DataSetPermissionFilterExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.DataSetRouterExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.FilterAllUsefulKnowledgeExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.FilterAndCompleteKnowledgeByGptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.IntentChartIdeaPromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.IntentConvertorWrapper4DataSetExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.IntentPromptWrapper4DataSetExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.LlmTagRecognitionPromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.PersonalKnowledgeCollectPromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.ProblemSolvingDataProcess4DataSetExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.SchemasCheck4DataSetExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.SearchDataSetExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.SearchDataSetFewShotExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.SearchDimensionEntitiesExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.SearchHistoryMessage4PersonalKnowledgeExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.SearchKnowledgeExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.SearchPersonalKnowledgeAndCompleteStandardWordsExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.SearchPersonalKnowledgeExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.SearchTableRelationExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.SendQuestionAnalysic4DataSetExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.UpdatePersonalKnowledgeExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.UpdatePersonalKnowledgeUsageExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.easyChat.DataSetPermissionFilter4EasyExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.easyChat.ProcessKnowledgeExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.lite.SearchHistoryMessage4LiteExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.lite.StreamSqlExplainExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.pptGeneration.FindDatasetByMetricExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.pptGeneration.IndicatorMiningPromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.pptGeneration.IndicatorMiningReplyExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.pptGeneration.IntentRecognitionPromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.pptGeneration.IntentRecognitionReplyExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.pptGeneration.IntroductionGenerationPromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.pptGeneration.PPTAssemblyOutlineExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.pptGeneration.PPTSummaryPromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.pptGeneration.PPTTemplatePromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.pptGeneration.QueryGenerationAfterProcesser;
import com.drarenor.chatbi.reasoning.executor.extract.pptGeneration.QueryGenerationPromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.pptGeneration.QueryReGenerationAfterProcesser;
import com.drarenor.chatbi.reasoning.executor.extract.pptGeneration.QueryReGenerationPromptExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.pptGeneration.SearchAppAndVersion4PPTGenerationExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.pptGeneration.SearchDataSet4PPTGenerationExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.pptGeneration.SecondaryFilterDataSetsExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.pptGeneration.TableFilterPromptExecutor;
import com.drarenor.chatbi.reasoning.executor.output.KMFilterConstantFieldExecutor;
import com.drarenor.chatbi.reasoning.executor.output.KMFilterDataTypeExecutor;
import com.drarenor.chatbi.reasoning.executor.output.NL2SQLOutputDataExecutor;
import com.drarenor.chatbi.reasoning.executor.output.OutputChartPlanExecutor;
import com.drarenor.chatbi.reasoning.executor.output.OutputDataAttributionExecutor;
import com.drarenor.chatbi.reasoning.executor.output.OutputDataDemoExecutor;
import com.drarenor.chatbi.reasoning.executor.output.OutputDataExecutor;
import com.drarenor.chatbi.reasoning.executor.output.OutputDataFluctuateExecutor;
import com.drarenor.chatbi.reasoning.executor.output.OutputDataLiteExecutor;
import com.drarenor.chatbi.reasoning.executor.output.OutputDataLiteV2Executor;
import com.drarenor.chatbi.reasoning.executor.output.OutputDataMetricExecutor;
import com.drarenor.chatbi.reasoning.executor.output.OutputDataValidationExecutor;
import com.drarenor.chatbi.reasoning.executor.output.OutputIntentionConfirmExecutor;
import com.drarenor.chatbi.reasoning.executor.output.OutputLayoutDesignExecutor;
import com.drarenor.chatbi.reasoning.executor.output.OutputPPTGenerationExecutor;
import com.drarenor.chatbi.reasoning.executor.output.OutputPPTReGenerationExecutor;
import com.drarenor.chatbi.reasoning.executor.output.OutputPromptExtractExecutor;
import com.drarenor.chatbi.reasoning.executor.output.OutputQuestionPlanningExecutor;
import com.drarenor.chatbi.reasoning.executor.output.OutputReportCreateExecutor;
import com.drarenor.chatbi.reasoning.executor.prompt.AnalysisPlanningPromptExecutor;
import com.drarenor.chatbi.reasoning.executor.prompt.MultiDialoguePromptExecutor;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptDemoExecutor;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptLiteExecutor;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptOutPutFilterExecutor;
import com.drarenor.chatbi.reasoning.pipeline.Pipeline;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

/**
 * ExecutorFactory   已有执行器列表
 *
 * <p>Every field of an interface is public, static and final, so each step is built once, when
 * ExecutorFactory is first used, and the same instance is shared by every pipeline that names it.
 * A prompt step is built from (type, name, client): type is the prompt folder ("prompts",
 * "prompts_V1", "prompts_V2", "PPTPrompts"), name is the prompt file and also the context key its
 * parsed reply is stored under, so it must match the key the next step reads.
 */
public interface ExecutorFactory {

    // ==================== 输出对齐 ====================

    Executor ALIGN_OUTPUT_WITH_API = new OutputDataExecutor();
    /**
     * Reads the "V1NL2SQL" result written by NL_TO_SQL_PROMPT_V1.
     */
    Executor ALIGN_OUTPUT_WITH_API_V1 = new NL2SQLOutputDataExecutor("V1");
    /**
     * Demo alignment uses its own class, separate from the lite, metric and validation variants
     * below; each pipeline picks one by naming the constant.
     */
    Executor ALIGN_OUTPUT_WITH_API_DEMO = new OutputDataDemoExecutor();
    /**
     * The lite alignment step on this line and the LITE_V2 step on the next are different classes,
     * so moving a pipeline from one to the other changes the code that runs, not only a setting.
     */
    Executor ALIGN_OUTPUT_WITH_API_LITE = new OutputDataLiteExecutor();
    Executor ALIGN_OUTPUT_WITH_API_LITE_V2 = new OutputDataLiteV2Executor();
    /**
     * The metric flow's alignment is OutputDataMetricExecutor, a different class from the
     * OutputDataExecutor behind ALIGN_OUTPUT_WITH_API.
     */
    Executor ALIGN_INDICATOR_OUTPUT_WITH_API = new OutputDataMetricExecutor();
    Executor ALIGN_VALIDATION_OUTPUT_WITH_API = new OutputDataValidationExecutor();
    Executor ALIGN_PROMPT_EXTRACT_OUTPUT_WITH_API = new OutputPromptExtractExecutor();
    /**
     * Alignment for fluctuation and for attribution are two separate classes, even though both
     * belong to the analysis area further down.
     */
    Executor ALIGN_FLUCTUATE_OUTPUT_WITH_API = new OutputDataFluctuateExecutor();
    Executor ALIGN_DATA_ATTRIBUTION_OUTPUT_WITH_API = new OutputDataAttributionExecutor();
    Executor ALIGN_QUESTION_PLANNING_OUTPUT_WITH_API = new OutputQuestionPlanningExecutor();
    /**
     * Generation and regeneration of a PPT each have their own alignment class; a regeneration
     * pipeline must name the REGENERATION constant to get the second class.
     */
    Executor ALIGN_PPT_GENERATION_OUTPUT_WITH_API = new OutputPPTGenerationExecutor();
    Executor ALIGN_PPT_REGENERATION_OUTPUT_WITH_API = new OutputPPTReGenerationExecutor();
    Executor ALIGN_INTENTION_CONFIRM_OUTPUT_WITH_API = new OutputIntentionConfirmExecutor();
    Executor ALIGN_REPORT_CREATE_OUTPUT_WITH_API = new OutputReportCreateExecutor();
    /**
     * The chart-plan and layout-design alignment steps match the dashboard orchestration group
     * further down, whose prompt steps write "chart_design" and "layout_design_new".
     */
    Executor ALIGN_CHART_PLAN_OUTPUT_WITH_API = new OutputChartPlanExecutor();
    Executor ALIGN_LAYOUT_DESIGN_OUTPUT_WITH_API = new OutputLayoutDesignExecutor();
    /**
     * The two KM filter steps are independent objects of different classes, so a pipeline that
     * needs both the data-type fixup and the constant field must list both.
     */
    Executor KM_FILTER_DATA_TYPE_FIXUP = new KMFilterDataTypeExecutor();
    Executor KM_FILTER_SET_CONSTANT_FIELD = new KMFilterConstantFieldExecutor();

    // ==================== 场景 / 指标 / 数据集检索与处理 ====================

    Executor SET_DATE_TIME_PARAM_FOR_PROMPT = new DateTimeExecutor();
    /**
     * This one is built with new, unlike CALL_GPT_WITH_ANALYSIS_PLANNING_PROMPT below, which comes
     * from PromptExecutor.OfExecutor with the "AnalysisPlanning" prompt; the two are different
     * objects of different classes.
     */
    Executor ANALYSIS_PLANNING = new AnalysisPlanningPromptExecutor();
    /**
     * This step is also separate from CALL_GPT_WITH_MULTI_DIALOGUE_PROMPT, the OfExecutor step for
     * the "Multi_dialogue" prompt further down.
     */
    Executor MULTI_DIALOGUE = new MultiDialoguePromptExecutor();
    Executor OUTPUT_FILTER_UPDATE = new PromptOutPutFilterExecutor();
    Executor AUTO_COT = new AutoCotExampleExecutor();
    /**
     * The schema, sentence, standard, standard-words, target and dimension searches on the next
     * lines are each their own class with no constructor arguments.
     */
    Executor SEARCH_SCHEMA_DATASOURCE = new SearchSchemasourceExecutor();
    Executor SEARCH_SENTENCE_DATASOURCE = new SearchSentenceSourceExecutor();
    Executor SEARCH_STANDARD_DATASOURCE = new SearchStandardsourceExecutor();
    Executor SEARCH_STANDARD_WORDS_DATASOURCE = new SearchStandardWordsExecutor();
    /**
     * SEARCH_STANDARD_WORDS_MIX_DATASOURCE below is a second SearchStandardWords4MetricExecutor,
     * built the same way with no arguments; the two constants are distinct objects of one class.
     */
    Executor SEARCH_STANDARD_WORDS_METRIC_DATASOURCE = new SearchStandardWords4MetricExecutor();
    /**
     * Writes the "standardSynonymsWords" that SEARCH_METRIC_TARGET_MIX_DATASOURCE reads.
     */
    Executor SEARCH_STANDARD_WORDS_MIX_DATASOURCE = new SearchStandardWords4MetricExecutor();
    /**
     * The target search here and the metric search further down are different classes;
     * SEARCH_METRIC_TARGET_MIX_DATASOURCE is a third, separate class.
     */
    Executor SEARCH_TARGET_DATASOURCE = new SearchTargetsourceExecutor();
    Executor SEARCH_DIMENSION_DATASOURCE = new SearchDimensionSourceExecutor();
    /**
     * The general few-shot search and the metric few-shot search are separate classes; the dataset
     * few-shot search is a third one, in the dataset group.
     */
    Executor SEARCH_FEW_SHOT = new SearchFewShotExecutor();
    Executor SEARCH_METRIC_FEW_SHOT = new SearchMetricFewShotExecutor();
    Executor SEARCH_METRIC_DATASOURCE = new SearchMetricExecutor();
    /**
     * These three post-search steps are distinct classes: the plain one, one for metrics and one
     * for datasets (from the dataSet package).
     */
    Executor DATA_PROCESS_AFTER_SEARCH = new DataProcessAfterSearchExecutor();
    Executor DATA_PROCESS_AFTER_SEARCH_4METRIC = new DataProcessAfterSearch4MetricExecutor();
    Executor DATA_PROCESS_AFTER_SEARCH_4DATASET = new DataProcessAfterSearch4DataSetExecutor();
    Executor NO_TARGET_CHECK = new NoTargetCheckExecutor();
    /**
     * The general history search; the lite, personal-knowledge, dashboard and analyst flows each
     * use their own history class declared elsewhere in this interface.
     */
    Executor SEARCH_HISTORY_MESSAGE = new SearchHistoryMessageExecutor();
    /**
     * App-and-version lookup also comes in lite, fluctuation, PPT, common (dashboard) and analyst
     * variants, each a separate class.
     */
    Executor SEARCH_APPANDVERSION = new SearchAppAndVersionExecutor();
    Executor SEARCH_APPANDVERSION_LITE = new SearchAppAndVersion4LiteExecutor();
    /**
     * The validation step shares the app-and-version theme but is a different class,
     * ValidationVersionExecutor.
     */
    Executor VALIDATION_APPANDVERSION = new ValidationVersionExecutor();
    Executor SEARCH_REPORT_DATASOURCE = new SearchReportExecutor();
    /**
     * The lite variant that reads the conversation history by conversationId and messageId4Ania,
     * like the other lite steps.
     */
    Executor SEARCH_HISTORY_MESSAGE_LITE = new SearchHistoryMessage4LiteExecutor();
    /**
     * The sheet check, schema-with-sample search, SQL search and streaming SQL explanation on
     * these lines come from the extract and lite packages and take no arguments.
     */
    Executor CHECK_SHEET_TABLE = new CheckSheetTable4LiteExecutor();
    Executor SEARCH_SCHEMAS_AND_EXAMPLE_DATA = new SearchSchemasAndExampleData();
    Executor SEARCH_DATA_WITH_GPT_SQL = new SearchDataWithGptSql();
    /**
     * The streaming SQL explanation is a plain step, separate from CALL_GPT_WITH_SQL_EXPLAIN, the
     * "sql_explain" prompt step in the lite group.
     */
    Executor STREAM_SQL_EXPLAIN = new StreamSqlExplainExecutor();
    Executor GPT_METRIC_INTEGRATION_EXECUTOR = new GPTMetricIntegrationExecutor();
    Executor SEARCH_MATCHEST_DIMENSION_EXECUTOR = new SearchMatchestDimensionExecutor();
    Executor TIME_ANALYZE_EXECUTOR = new TimeAnalyzeExecutor();
    /**
     * Each problem-solving, intent-prompt, intent-converter, auto-complete, classification and
     * schema-check step has a separate _4_DATASET class, so dataset pipelines must name the
     * suffixed constant.
     */
    Executor PROBLEM_SOLVING_DATA_PROCESS_EXECUTOR = new ProblemSolvingDataProcessExecutor();
    Executor PROBLEM_SOLVING_DATA_PROCESS_EXECUTOR_4_DATASET = new ProblemSolvingDataProcess4DataSetExecutor();
    Executor CALL_GPT_WITH_INTENT_PROMPT = new IntentPromptWrapperExecutor();
    Executor CALL_GPT_WITH_INTENT_PROMPT_4_DATASET = new IntentPromptWrapper4DataSetExecutor();
    Executor INTENT_TYPE_CONVERTOR_WRAPPER = new IntentConvertorWrapperExecutor();
    Executor INTENT_TYPE_CONVERTOR_WRAPPER_4_DATASET = new IntentConvertorWrapper4DataSetExecutor();
    /**
     * The general and easy converters are separate classes; SOLUTION_STEP_A_USER_MESSAGE's comment
     * names the general one as the reader of "nl2sql_general_V2".
     */
    Executor INTENT_CONVERTOR_WRAPPER_GENERAL = new GeneralConvertorWrapperExecutor();
    Executor INTENT_CONVERTOR_WRAPPER_EASY = new EasyConvertorWrapperExecutor();
    Executor AUTO_COMPLETE_RECOMMEND_EXECUTOR = new AutoCompleteRecommendedExecutor();
    Executor AUTO_COMPLETE_RECOMMEND_EXECUTOR_4_DATASET = new AutoCompleteRecommended4DataSetExecutor();
    Executor SEARCH_COMMON_KNOWLEDGE = new SearchCommonKnowledgeExecutor();
    /**
     * The cross-check, mixed search, router and builder steps on these lines each take no
     * arguments and have a class of their own.
     */
    Executor METRIC_DATASET_CROSSCHECK = new MetricDataSetCrossCheckExecutor();
    /**
     * This step is the reader of the "standardSynonymsWords" key that
     * SEARCH_STANDARD_WORDS_MIX_DATASOURCE writes, so that step must come earlier in any pipeline
     * using both.
     */
    Executor SEARCH_METRIC_TARGET_MIX_DATASOURCE = new SearchMetricTargetMixExecutor();
    Executor TARGET_METRIC_SELECT_ROUTER_EXECUTOR = new TargetMetricSelectRouterExecutor();
    Executor BUILD_SENTENCES_EXECUTOR = new BuildSentencesExecutor();
    Executor BUILD_TARGET_DATASOURCE_EXECUTOR = new BuildTargetDataSourceExecutor();
    Executor DATAFLOW_MATCHEST_DIMENSION_EXECUTOR = new SearchDataFlowMatchestDimensionExecutor();
    /**
     * The scene check and the scene-to-metric step are separate objects; the metric data-source
     * and no-metric sentence builders follow.
     */
    Executor CHECK_SCENE_EXIST = new CheckSceneExistExecutor();
    Executor SCENE_TO_METRIC = new SceneToMetricExecutor();
    Executor BUILD_METRIC_DATASOURCE_EXECUTOR = new BuildMetricDataSourceExecutor();
    Executor BUILD_SENTENCES_WITHOUT_METRIC_EXECUTOR = new BuildSentencesWithoutMetricExecutor();
    Executor CLASSFICATION_CHECK = new ClassFicationCheckExecutor();
    Executor CLASSFICATION_CHECK_4_DATASET = new ClassFicationCheck4DataSetExecutor();
    Executor SCHEMAS_CHECK_EXECUTOR = new SchemasCheckExecutor();
    Executor SCHEMAS_CHECK_EXECUTOR_4_DATASET = new SchemasCheck4DataSetExecutor();
    /**
     * The suggested-question step for queries without a metric is a plain class;
     * CALL_GPT_WITH_SENTENCES_WITHOUT_METRIC_PROMPT is the prompt step for
     * "none_metric_suggested_queries".
     */
    Executor NONE_METRIC_SUGGESTED_QUESTION_EXECUTOR = new NoneMetricSuggestedQuestionExecutor();

    /**
     * Dataset router, permission filter and finder, all from the dataSet package; the easy-chat
     * permission filter at the end of this group is a different class.
     */
    Executor DATASET_ROUTER = new DataSetRouterExecutor();
    Executor DATASET_PERMISSION_FILTER = new DataSetPermissionFilterExecutor();
    Executor DATASET_FINDER = new DataSetFinderExecutor();
    Executor SEARCH_DATASET = new SearchDataSetExecutor();
    Executor SEARCH_DATASET_FEW_SHOT = new SearchDataSetFewShotExecutor();
    Executor SEND_QUESTION_ANALYSIC_4_DATASET = new SendQuestionAnalysic4DataSetExecutor();
    /**
     * The all-knowledge search, dimension-entity search and table-relation search are three
     * separate dataset-package steps.
     */
    Executor SEARCH_All_KNOWLEDGE = new SearchKnowledgeExecutor();
    Executor SEARCH_DIMENSION_ENTITIES = new SearchDimensionEntitiesExecutor();
    Executor SEARCH_TABLE_RELATION = new SearchTableRelationExecutor();
    /**
     * The useful-knowledge filter is a plain step, separate from
     * FILTER_AND_COMPLETE_KNOWLEDGE_BY_GPT and from the prompt step KNOWLEDGE_SELECT_PROMPT with
     * "KnowledgeFilter".
     */
    Executor FILTER_USEFUL_KNOWLEDGE = new FilterAllUsefulKnowledgeExecutor();
    Executor SEARCH_PERSONAL_KNOWLEDGE_AND_COMPLETE_STANDARD_WORDS = new SearchPersonalKnowledgeAndCompleteStandardWordsExecutor();
    Executor FILTER_AND_COMPLETE_KNOWLEDGE_BY_GPT = new FilterAndCompleteKnowledgeByGptExecutor();
    /**
     * The usage update and the content update of personal knowledge are two different classes;
     * KNOWLEDGE_UPDATE_PROMPT below is the model step for edited entries.
     */
    Executor UPDATE_PERSONAL_KNOWLEDGE_USAGE = new UpdatePersonalKnowledgeUsageExecutor();
    Executor SEARCH_PERSONAL_KNOWLEDGE = new SearchPersonalKnowledgeExecutor();
    Executor UPDATE_PERSONAL_KNOWLEDGE = new UpdatePersonalKnowledgeExecutor();
    Executor SEARCH_HISTORY_MESSAGE_4_PERSONAL_KNOWLEDGE = new SearchHistoryMessage4PersonalKnowledgeExecutor();
    /**
     * ProcessKnowledgeExecutor and DataSetPermissionFilter4EasyExecutor come from the easyChat
     * package, the only two steps taken from it.
     */
    Executor PROCESS_KNOWLEDGE = new ProcessKnowledgeExecutor();
    Executor DATASET_PERMISSION_FILTER_4_EASY = new DataSetPermissionFilter4EasyExecutor();

    // ==================== 大模型调用：场景 / 指标 ====================

    Executor CALL_GPT_WITH_MULTI_DIALOGUE_PROMPT = PromptExecutor.OfExecutor("prompts", "Multi_dialogue", GPT_CLIENT.RH.HK.GPT4O);
    Executor CALL_GPT_WITH_ALIKE_TARGET_PROMPT = PromptExecutor.OfExecutor("prompts", "AlikeTarget", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * The prompt name, not the field name, is the key, so readers of this step's reply use
     * "uncertain_metric_suggested_queries".
     */
    Executor CALL_GPT_WITH_ALIKE_METRIC_PROMPT = PromptExecutor.OfExecutor("prompts", "uncertain_metric_suggested_queries", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * The Dimension, Filter and SortAndLimit prompts are three separate steps, so each part of the
     * query is produced by its own call.
     */
    Executor CALL_GPT_WITH_PROMP_DM_PROMPT = PromptExecutor.OfExecutor("prompts", "Dimension", GPT_CLIENT.RH.HK.GPT4O);
    Executor CALL_GPT_WITH_PROMP_FILTER_PROMPT = PromptExecutor.OfExecutor("prompts", "Filter", GPT_CLIENT.RH.HK.GPT4O);
    Executor CALL_GPT_WITH_PROMP_SORT_AND_LIMIT_PROMPT = PromptExecutor.OfExecutor("prompts", "SortAndLimit", GPT_CLIENT.RH.HK.GPT4O);
    Executor CALL_GPT_WITH_ANALYSIS_PLANNING_PROMPT = PromptExecutor.OfExecutor("prompts", "AnalysisPlanning", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * The field name says no metric, but the prompt and key are "Metric_with_app".
     */
    Executor CALL_GPT_WITH_NO_METRIC_PROMPT = PromptExecutor.OfExecutor("prompts", "Metric_with_app", GPT_CLIENT.RH.HK.GPT4O);
    Executor CALL_GPT_WITH_SENTENCES_WITHOUT_METRIC_PROMPT = PromptExecutor.OfExecutor("prompts", "none_metric_suggested_queries", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * The unsuffixed "Query_Classification" key belongs to this step only; the dataset V1 and V2
     * steps write keys that end in "_V1" and "_V2".
     */
    Executor CALL_GPT_WITH_QUESTION_TYPE_PROMPT = PromptExecutor.OfExecutor("prompts", "Query_Classification", GPT_CLIENT.RH.HK.GPT4O);
    Executor CALL_GPT_WITH_SCHEMAS_CHECK_PROMPT = PromptExecutor.OfExecutor("prompts", "SemanticFuzzyResolver", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * This is a plain PromptExecutor; the dataset COT steps "nl2sql_cot_V1" and "nl2sql_cot_V2" go
     * through CotRepeatablePromptExecutor instead.
     */
    Executor CALL_GPT_WITH_NL2SQL_COT_PROMPT = PromptExecutor.OfExecutor("prompts", "nl2sql_cot", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * This step writes "Autocomplete_Rec", while CALL_GPT_WITH_AUTO_COMPLETE_PROMPT uses
     * "Query_Rec" through its own subclass.
     */
    Executor CALL_GPT_WITH_AUTO_COMPLETE_RECOMMEND = PromptExecutor.OfExecutor("prompts", "Autocomplete_Rec", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * Reached through Constants.intent_map.
     */
    Executor CALL_GPT_WITH_NL2ELE_EASY = PromptExecutor.OfExecutor("prompts", "nl2ele_easy", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * The general and nested NL2SQL prompts are separate steps; the dataset group repeats both
     * with _V1 and _V2 prompts.
     */
    Executor CALL_GPT_WITH_NL2SQL_GENERAL = PromptExecutor.OfExecutor("prompts", "nl2sql_general", GPT_CLIENT.RH.HK.GPT4O);
    Executor CALL_GPT_WITH_NL2SQL_NEST = PromptExecutor.OfExecutor("prompts", "nl2sql_nest", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * Legacy KM steps; NL2SQLOutputDataExecutor and ChatProcess.tesGpt read the "V1NL2SQL" and
     * "V2NL2SQL" results.
     */
    Executor NL_TO_SQL_PROMPT_V1 = PromptExecutor.OfExecutor("prompts", "V1NL2SQL", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * This V2 step uses the unsuffixed "prompts" folder; only the name carries V2, unlike the
     * dataset steps below, which use "prompts_V2".
     */
    Executor NL_TO_SQL_PROMPT_V2 = PromptExecutor.OfExecutor("prompts", "V2NL2SQL", GPT_CLIENT.RH.HK.GPT4O);

    // ==================== 大模型调用：数据集 V1 / V2 ====================

    Executor CALL_GPT_WITH_QUESTION_TYPE_PROMPT_V1 = PromptExecutor.OfExecutor("prompts_V1", "Query_Classification_V1", GPT_CLIENT.RH.HK.GPT4O);
    Executor CALL_GPT_WITH_QUESTION_TYPE_PROMPT_V2 = PromptExecutor.OfExecutor("prompts_V2", "Query_Classification_V2", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * Schema-check steps for the two versions: "SemanticFuzzyResolver_V1" and
     * "SemanticFuzzyResolver_V2".
     */
    Executor CALL_GPT_WITH_SCHEMAS_CHECK_PROMPT_V1 = PromptExecutor.OfExecutor("prompts_V1", "SemanticFuzzyResolver_V1", GPT_CLIENT.RH.HK.GPT4O);
    Executor CALL_GPT_WITH_SCHEMAS_CHECK_PROMPT_V2 = PromptExecutor.OfExecutor("prompts_V2", "SemanticFuzzyResolver_V2", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * The dataset auto-complete steps for V1 and V2 pair with
     * AUTO_COMPLETE_RECOMMEND_EXECUTOR_4_DATASET, the plain step in the retrieval group.
     */
    Executor CALL_GPT_WITH_AUTO_COMPLETE_RECOMMEND_4_DATASET_V1 = PromptExecutor.OfExecutor("prompts_V1", "Autocomplete_Rec_V1", GPT_CLIENT.RH.HK.GPT4O);
    Executor CALL_GPT_WITH_AUTO_COMPLETE_RECOMMEND_4_DATASET_V2 = PromptExecutor.OfExecutor("prompts_V2", "Autocomplete_Rec_V2", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * Reached through Constants.intent_map_4_dataset_V1.
     */
    Executor CALL_GPT_WITH_NL2ELE_EASY_4_DATASET_V1 = PromptExecutor.OfExecutor("prompts_V1", "nl2ele_easy_V1", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * Only the V1 easy step is listed as reached through Constants.intent_map_4_dataset_V1; this
     * V2 step is a separate object with the "nl2ele_easy_V2" key.
     */
    Executor CALL_GPT_WITH_NL2ELE_EASY_4_DATASET_V2 = PromptExecutor.OfExecutor("prompts_V2", "nl2ele_easy_V2", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * The general and nested NL2SQL steps for datasets write "nl2sql_general_V1/_V2" and
     * "nl2sql_nest_V1/_V2".
     */
    Executor CALL_GPT_WITH_NL2SQL_GENERAL_4_DATASET_V1 = PromptExecutor.OfExecutor("prompts_V1", "nl2sql_general_V1", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * The V2 general prompt and key are also used by SOLUTION_STEP_A_USER_MESSAGE in the
     * attribution group, built through a different class.
     */
    Executor CALL_GPT_WITH_NL2SQL_GENERAL_4_DATASET_V2 = PromptExecutor.OfExecutor("prompts_V2", "nl2sql_general_V2", GPT_CLIENT.RH.HK.GPT4O);
    Executor CALL_GPT_WITH_NL2SQL_NEST_4_DATASET_V1 = PromptExecutor.OfExecutor("prompts_V1", "nl2sql_nest_V1", GPT_CLIENT.RH.HK.GPT4O);
    Executor CALL_GPT_WITH_NL2SQL_NEST_4_DATASET_V2 = PromptExecutor.OfExecutor("prompts_V2", "nl2sql_nest_V2", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * These two come from CotRepeatablePromptExecutor.OfExecutor rather than PromptExecutor's,
     * with the COT prompts for V1 and V2.
     */
    Executor CALL_GPT_WITH_COT_REPEATABLE_PROMPT_V1 = CotRepeatablePromptExecutor.OfExecutor("prompts_V1", "nl2sql_cot_V1", GPT_CLIENT.RH.HK.GPT4O);
    Executor CALL_GPT_WITH_COT_REPEATABLE_PROMPT_V2 = CotRepeatablePromptExecutor.OfExecutor("prompts_V2", "nl2sql_cot_V2", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * This step uses the GPT4_1 client; only this one and the two "TableFilter" steps use it, and
     * every other model step uses GPT4O or, for two steps, GPT3_5_TURBO.
     */
    Executor CALL_GPT_WITH_LLM_TAG_RECOGNITION_PROMPT = LlmTagRecognitionPromptExecutor.OfExecutor("prompts", "llm_tag_recognition", GPT_CLIENT.RH.HK.GPT4_1);
    /**
     * "intent_chart_idea" sits in the plain "prompts" folder despite being in the dataset group,
     * and goes through its own subclass.
     */
    Executor CALL_GPT_WITH_INTENT_CHART_IDEA_PROMPT = IntentChartIdeaPromptExecutor.OfExecutor("prompts", "intent_chart_idea", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * Knowledge selection is a plain prompt step with the key "KnowledgeFilter";
     * personal-knowledge collection on the next line writes "KnowledgeExtraction".
     */
    Executor KNOWLEDGE_SELECT_PROMPT = PromptExecutor.OfExecutor("prompts", "KnowledgeFilter", GPT_CLIENT.RH.HK.GPT4O);
    Executor PERSONAL_KNOWLEDGE_COLLECT_PROMPT = PersonalKnowledgeCollectPromptExecutor.OfExecutor("prompts", "KnowledgeExtraction", GPT_CLIENT.RH.HK.GPT4O);

    /**
     * Keywords for one edited knowledge entry. The caller passes only kgId, kgTitle and kgContent
     * (no question), so the entry itself is the user message; the reply is kept under
     * "KeywordExtraction".
     */
    Executor KNOWLEDGE_UPDATE_PROMPT = new PromptExecutor() {
        // These three overrides stand in for the three OfExecutor arguments, giving the folder
        // "prompts", the prompt "KeywordExtraction" and the client GPT4O.
        @Override
        public String getType() {
            return "prompts";
        }

        @Override
        public String getName() {
            return "KeywordExtraction";
        }

        @Override
        public GPT_CLIENT getGptClient() {
            return GPT_CLIENT.RH.HK.GPT4O;
        }

        // doProcess is overridden so the user message is the whole incoming context serialized
        // with toJSONString, e.g. {"kgId":…,"kgTitle":…,"kgContent":…}, rather than a question
        // field.
        @Override
        public Output doProcess(JSONObject context) {
            // Taken before systemMessage, which adds the rendered prompt to the context.
            String userMessage = context.toJSONString();
            // The second lambda supplies "error:" followed by the exception message as the result
            // when the call throws, and that string then goes to setContext like a normal reply.
            String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(
                    () -> callGpt(null, systemMessage(context), userMessage, null, 4096, "0", Pipeline.getUserToken()),
                    e -> "error:" + e.getMessage());
            // setContext receives the raw reply string and the same context, and the Output it
            // returns is this step's result.
            return setContext(gptResult, context);
        }
    };

    // ==================== 大模型调用：直接调用 callGpt ====================

    Executor CALL_GPT_WITH_GENERATE_FUNCTION_PROMPT = PromptExecutor.OfExecutor("prompts", "DesignJs", GPT_CLIENT.RH.HK.GPT3_5_TURBO);
    /**
     * "DesignJs" and "Generate_data" are the only two steps on the GPT3_5_TURBO client.
     */
    Executor CALL_GPT_WITH_GENERATE_DATA_PROMPT = PromptExecutor.OfExecutor("prompts", "Generate_data", GPT_CLIENT.RH.HK.GPT3_5_TURBO);
    /**
     * Question recommendation for a dataset; the result is returned as "recommendationQuestions".
     */
    Executor CALL_GPT_WITH_AUTO_COMPLETE_PROMPT = AutoCompletePromptExecutor.OfExecutor("prompts", "Query_Rec", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * These three plain prompt steps, for business type, table index and cube dimension, are
     * called directly rather than through a listed pipeline.
     */
    Executor BUSINESSTYPE_IDENTIFICATION = PromptExecutor.OfExecutor("prompts", "businessTypeIdentification", GPT_CLIENT.RH.HK.GPT4O);
    Executor TABLE_INDEX_AUGMENT = PromptExecutor.OfExecutor("prompts", "TableIndexAugment", GPT_CLIENT.RH.HK.GPT4O);
    Executor CUBE_DIMENSION = PromptExecutor.OfExecutor("prompts", "cube_dimension", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * Result summary; the caller renders the "data_insight" template itself.
     */
    Executor DATA_INSIGHT = PromptExecutor.OfExecutor("prompts", "result_summary", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * This step is in the direct-call group but reads from the "PPTPrompts" folder, like the PPT
     * steps below.
     */
    Executor PPT_TEMPLATE_OPTIMIZE = PromptExecutor.OfExecutor("PPTPrompts", "ppt_template_optimize", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * Called through the six-argument callGpt that only PromptDemoExecutor has.
     */
    PromptDemoExecutor CALL_GPT_WITH_CREATE_TABLE = PromptDemoExecutor.OfExecutor("prompts", "CreateDDL", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * Like CALL_GPT_WITH_CREATE_TABLE, these are typed PromptDemoExecutor, so callers can reach
     * that class's six-argument callGpt; CALL_GPT_WITH_DEMO below is typed Executor and cannot
     * reach it without a cast.
     */
    PromptDemoExecutor CALL_GPT_WITH_RE_CREATE_TABLE = PromptDemoExecutor.OfExecutor("prompts", "ReCreateDDL", GPT_CLIENT.RH.HK.GPT4O);
    PromptDemoExecutor CALL_GPT_WITH_EXCEL_QUERY = PromptDemoExecutor.OfExecutor("prompts", "Excel_Query_Generate", GPT_CLIENT.RH.HK.GPT4O);

    // ==================== Demo / Lite ====================

    Executor CALL_GPT_WITH_DEMO = PromptDemoExecutor.OfExecutor("prompts", "demo_Q3", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * All five lite steps come from PromptLiteExecutor.OfExecutor, read from "prompts" and use
     * GPT4O.
     */
    Executor CALL_GPT_WITH_LITE = PromptLiteExecutor.OfExecutor("prompts", "demo_0830", GPT_CLIENT.RH.HK.GPT4O);
    Executor CALL_GPT_WITH_MULTI_DIALOGUE_AND_SELECT = PromptLiteExecutor.OfExecutor("prompts", "Multi_dialogue_and_select", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * "nl2sql_excel_multisheet" builds the query plan and "presentation_summary" turns the SQL
     * result into text; both are keyed by those names.
     */
    Executor CALL_GPT_WITH_SQL_QUERY_PLAN = PromptLiteExecutor.OfExecutor("prompts", "nl2sql_excel_multisheet", GPT_CLIENT.RH.HK.GPT4O);
    Executor CALL_GPT_WITH_SQL_RESULT = PromptLiteExecutor.OfExecutor("prompts", "presentation_summary", GPT_CLIENT.RH.HK.GPT4O);
    Executor CALL_GPT_WITH_SQL_EXPLAIN = PromptLiteExecutor.OfExecutor("prompts", "sql_explain", GPT_CLIENT.RH.HK.GPT4O);

    // ==================== 波动分析 / 数据归因 ====================

    Executor SEARCH_APPANDVERSION_4_FLUCTUATE = new SearchAppAndVersion4FluctuateExecutor();
    Executor SEARCH_DATASET_4_FLUCTUATE = new SearchDataSet4FluctuateExecutor();
    /**
     * The easy solution-step generator is a plain step, separate from the
     * "data_point_solution_step" prompt step on the next line.
     */
    Executor EASY_SOLUTIONSTEP_2_GEN = new EasySolutionStep2GenExecutor();
    /**
     * The reply of this step is stored under "data_point_solution_step";
     * DataPointSolutionStepAfterProcess on the next line is a plain step with no prompt of its
     * own.
     */
    Executor DATA_POINT_SOLUTION_STEP = DataPointSolutionStepPromptExecutor.OfExecutor("prompts", "data_point_solution_step", GPT_CLIENT.RH.HK.GPT4O);
    Executor DATA_POINT_SOLUTION_STEP_AFTER_PROCESS = new DataPointSolutionStepAfterProcess();
    /**
     * Same prompt and key as the attribution sub-pipeline: GeneralConvertorWrapperExecutor reads
     * "nl2sql_general_V2".
     */
    Executor SOLUTION_STEP_A_USER_MESSAGE = SolutionStepAUserMessagePromptExecutor.OfExecutor("prompts_V2", "nl2sql_general_V2", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * The drill-down prompt is keyed "drill_down_dimension" in the plain "prompts" folder.
     */
    Executor DRILL_DOWN_DIMENSION = DrillDownDimensionPromptExecutor.OfExecutor("prompts", "drill_down_dimension", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * The concurrency step is built with new and takes no prompt, folder or client.
     */
    Executor DATA_ATTRIBUTION_CONCURRENCY_EXECUTOR = new DataAttributionConcurrencyExecutor();
    /**
     * The summary step writes "summary_generate" through SummaryGeneratePromptExecutor.
     */
    Executor SUMMARY_GENERATE_PROMPT = SummaryGeneratePromptExecutor.OfExecutor("prompts", "summary_generate", GPT_CLIENT.RH.HK.GPT4O);

    // ==================== 数据PPT ====================

    Executor SEARCH_APPANDVERSION_4_PPTGENERATION = new SearchAppAndVersion4PPTGenerationExecutor();
    Executor SEARCH_DATASET_4_PPTGENERATION = new SearchDataSet4PPTGenerationExecutor();
    /**
     * Each PPT prompt step reads from "PPTPrompts" and is paired with a plain reply or
     * after-processing class on the next line.
     */
    Executor INTENT_RECOGNITION = IntentRecognitionPromptExecutor.OfExecutor("PPTPrompts", "intent_recognition", GPT_CLIENT.RH.HK.GPT4O);
    Executor INTENT_RECOGNITION_REPLY = new IntentRecognitionReplyExecutor();
    /**
     * The indicator-mining reply is keyed "indicator_mining"; IndicatorMiningReplyExecutor is a
     * separate object on the next line.
     */
    Executor INDICATOR_MINING = IndicatorMiningPromptExecutor.OfExecutor("PPTPrompts", "indicator_mining", GPT_CLIENT.RH.HK.GPT4O);
    Executor INDICATOR_MINING_REPLY = new IndicatorMiningReplyExecutor();
    /**
     * The PPT dataset lookup by metric is a different class from
     * FIND_DATASET_BY_METRIC_4_CONVO_BOARD in the dashboard group.
     */
    Executor FIND_DATASET_BY_METRIC = new FindDatasetByMetricExecutor();
    /**
     * Same template and client as the TableFilter step of MatchDatasetPipeline.
     */
    Executor TABLE_FILTER = TableFilterPromptExecutor.OfExecutor("prompts", "TableFilter", GPT_CLIENT.RH.HK.GPT4_1);
    /**
     * Secondary dataset filtering also exists as a separate dashboard class,
     * SecondaryFilterDataSets4ConvoBoardExecutor.
     */
    Executor SECONDARY_FILTER_DATASETS = new SecondaryFilterDataSetsExecutor();
    /**
     * QUERY_REGENERATION uses the same folder, prompt and client through a different subclass, so
     * both steps write the "query_generation" key.
     */
    Executor QUERY_GENERATION = QueryGenerationPromptExecutor.OfExecutor("PPTPrompts", "query_generation", GPT_CLIENT.RH.HK.GPT4O);
    Executor QUERY_GENERATION_AFTER_PROCESSER = new QueryGenerationAfterProcesser();
    /**
     * QueryReGenerationAfterProcesser reads the "query_generation" result.
     */
    Executor QUERY_REGENERATION = QueryReGenerationPromptExecutor.OfExecutor("PPTPrompts", "query_generation", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * The regeneration after-processor is its own class, separate from
     * QUERY_GENERATION_AFTER_PROCESSER.
     */
    Executor QUERY_REGENERATION_AFTER_PROCESSER = new QueryReGenerationAfterProcesser();
    /**
     * The introduction, summary and template prompt steps in this group are keyed
     * "introduction_generation", "ppt_summary" and "ppt_template".
     */
    Executor INTRODUCTION_GENERATION = IntroductionGenerationPromptExecutor.OfExecutor("PPTPrompts", "introduction_generation", GPT_CLIENT.RH.HK.GPT4O);
    Executor PPT_SUMMARY = PPTSummaryPromptExecutor.OfExecutor("PPTPrompts", "ppt_summary", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * Outline assembly is a plain step placed between the summary prompt and the template prompt.
     */
    Executor PPT_ASSEMBLY_OUTLINE = new PPTAssemblyOutlineExecutor();
    /**
     * "ppt_template" is a different prompt from "ppt_template_optimize" (PPT_TEMPLATE_OPTIMIZE in
     * the direct-call group), though both read from "PPTPrompts".
     */
    Executor PPT_TEMPLATE = PPTTemplatePromptExecutor.OfExecutor("PPTPrompts", "ppt_template", GPT_CLIENT.RH.HK.GPT4O);

    // ==================== 对话编排 ====================

    Executor SEARCH_APP_AND_VERSION_COMMON = new SearchAppAndVersionCommonExecutor();
    Executor SEARCH_HISTORY_MESSAGE_4_CONVO_BOARD = new SearchHistoryMessage4ConvoBoardExecutor();
    Executor SEARCH_DATASET_4_CHART_PLAN = new SearchDataSet4ConvoBoardExecutor();
    /**
     * The intent prompt here is "intent_analyze", a different prompt from the analyst group's
     * "Intent_analysis".
     */
    Executor INTENT_ANALYZE_PROMPT = IntentAnalyzePromptExecutor.OfExecutor("prompts", "intent_analyze", GPT_CLIENT.RH.HK.GPT4O);
    Executor STREAMING_OUTPUT_INTENT = new StreamingOutputIntent4ConvoBoardExecutor();
    Executor FIND_DATASET_BY_METRIC_4_CONVO_BOARD = new FindDatasetByMetric4ConvoBoardExecutor();
    /**
     * This step shares the "TableFilter" template, key and GPT4_1 client with TABLE_FILTER, but
     * goes through TableFilter4ConvoBoardPromptExecutor.
     */
    Executor TABLE_FILTER_4_CONVO_BOARD = TableFilter4ConvoBoardPromptExecutor.OfExecutor("prompts", "TableFilter", GPT_CLIENT.RH.HK.GPT4_1);
    Executor SECONDARY_FILTER_DATASETS_4_CONVO_BOARD = new SecondaryFilterDataSets4ConvoBoardExecutor();
    /**
     * The chart design prompts "chart_design" and "chart_design_order" are separate steps; the
     * plain step CHART_RULE_PROCESS follows them.
     */
    Executor CHART_DESIGN_PROMPT = ChartDesignPromptExecutor.OfExecutor("prompts", "chart_design", GPT_CLIENT.RH.HK.GPT4O);
    Executor CHART_DESIGN_ORDER_PROMPT = ChartDesignOrderPromptExecutor.OfExecutor("prompts", "chart_design_order", GPT_CLIENT.RH.HK.GPT4O);
    Executor CHART_RULE_PROCESS = new ChartRuleProcessExecutor();
    /**
     * The layout prompt is named "layout_design_new", so readers of its reply use that key.
     */
    Executor LAYOUT_DESIGN_PROMPT = LayoutDesignPromptExecutor.OfExecutor("prompts", "layout_design_new", GPT_CLIENT.RH.HK.GPT4O);
    Executor LAYOUT_DESIGN_RESULT_PROCESS = new LayoutDesignResultProcessExecutor();

    // ==================== 智能问数分析师 ====================

    Executor SEARCH_APPANDVERSION_4_AUTODATA = new SearchAppAndVersion4AutoDataExecutor();
    Executor SEARCH_HISTORY_MESSAGE_4_AUTODATA = new SearchHistoryMessage4AutoDataExecutor();
    Executor SEARCH_DATASET_4_AUTODATA = new SearchDataSet4AutoDataExecutor();
    /**
     * The normal and disable-search intent prompts are different subclasses with the keys
     * "Intent_analysis" and "Intent_analysis_disable_search".
     */
    Executor INTENT_ANALYSIS = IntentAnalysisPromptExecutor.OfExecutor("prompts", "Intent_analysis", GPT_CLIENT.RH.HK.GPT4O);
    Executor INTENT_ANALYSIS_DISABLE_SEARCH = IntentAnalysisDisableSearchPromptExecutor.OfExecutor("prompts", "Intent_analysis_disable_search", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * The judgment step and the two streaming steps after it are plain autoData classes with no
     * prompt.
     */
    Executor INTENT_JUDGMENT = new IntentJudgmentExecutor();
    Executor STREAMING_OUTPUT_INTENT_ANALYSIS = new StreamingOutputIntentAnalysisExecutor();
    Executor STREAMING_OUTPUT_TASK_PLAN = new StreamingOutputTaskPlanExecutor();
    /**
     * Each analyst prompt step in this group, "DB_question_generator", "Internet_summary",
     * "Data_summary", "fusion_analysis", "Report_generate" and "Answer_generate", has its own
     * subclass and reads from "prompts".
     */
    Executor DB_QUESTION_GENERATOR_PROMPT = DBQuestionGeneratorPromptExecutor.OfExecutor("prompts", "DB_question_generator", GPT_CLIENT.RH.HK.GPT4O);
    Executor INTERNET_SUMMARY = InternetSummaryExecutor.OfExecutor("prompts", "Internet_summary", GPT_CLIENT.RH.HK.GPT4O);
    Executor DATA_SUMMARY_PROMPT = DataSummaryPromptExecutor.OfExecutor("prompts", "Data_summary", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * The data-query and fusion-analysis streaming steps are plain classes placed next to the
     * prompts they belong with.
     */
    Executor STREAMING_OUTPUT_DATA_QUERY = new StreamingOutputDataQueryExecutor();
    Executor FUSION_ANALYSIS = FusionAnalysisPromptExecutor.OfExecutor("prompts", "fusion_analysis", GPT_CLIENT.RH.HK.GPT4O);
    Executor STREAMING_OUTPUT_FUSION_ANALYSIC = new StreamingOutputFusionAnalysicExecutor();
    Executor REPORT_CREATE = ReportCreatePromptExecutor.OfExecutor("prompts", "Report_generate", GPT_CLIENT.RH.HK.GPT4O);
    /**
     * Any field DATA_RETRIEVAL's pipelines read must be declared above it, because fields below it
     * would still be null when that step is built.
     */
    Executor ANSWER_GENERATE = AnswerGeneratePromptExecutor.OfExecutor("prompts", "Answer_generate", GPT_CLIENT.RH.HK.GPT4O);

    /**
     * Kept last: creating it initializes DataRetrievalExecutor, whose static pipelines read the
     * fields above while this interface is still being initialized.
     */
    Executor DATA_RETRIEVAL = new DataRetrievalExecutor();
}
