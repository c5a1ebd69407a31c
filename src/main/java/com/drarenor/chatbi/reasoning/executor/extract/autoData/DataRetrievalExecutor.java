/*
 * For each query listed under the sections of the context's "DB_question_generator" object, this
 * class runs a nested reasoning pipeline to build retrieval parameters and then calls
 * AdtServiceInvoker for summarized data. Each query gets its own task on a Spring-managed thread
 * pool. doProcess validates the input and filters the results. parallelDataRetrieval flattens the
 * queries and waits on the tasks that getCompletableFutures4AutoData submits. Each task calls
 * getDataRetrievalParam and then retrievalData. The two static pipelines are shared by every task,
 * and the request's product version picks which one runs.
 */
package com.drarenor.chatbi.reasoning.executor.extract.autoData;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.beans.pojos.autoData.ReportCreateReq;
import com.drarenor.chatbi.beans.vos.ChatResultMetricVo;
import com.drarenor.chatbi.common.AdtServiceInvoker;
import com.drarenor.chatbi.common.enums.AgileDataModelEnum;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.common.enums.SkillTypeCode;
import com.drarenor.chatbi.common.util.MdcUtil;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.PipelineWithoutTrace;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

import static com.drarenor.chatbi.reasoning.executor.ExecutorFactory.*;

public class DataRetrievalExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(DataRetrievalExecutor.class);

    /**
     * Pipeline run for any product version other than the flagship code, including a null version.
     * It starts with the date-time and standard-word steps before routing, uses the V1
     * question-type and chain-of-thought prompts, and passes two intent prompts to a single
     * execute step.
     */
    static PipelineWithoutTrace AUTO_DATA_RETRIEVAL_V1 =
            new PipelineWithoutTrace()
                    .execute(SET_DATE_TIME_PARAM_FOR_PROMPT)
                    .execute(SEARCH_STANDARD_WORDS_MIX_DATASOURCE)
                    .execute(DATASET_ROUTER) //再路由识别数据源
                    .execute(SEARCH_PERSONAL_KNOWLEDGE_AND_COMPLETE_STANDARD_WORDS) //在补充搜索当前智能体下的个性化知识
                    .execute(KNOWLEDGE_SELECT_PROMPT)
                    .execute(FILTER_AND_COMPLETE_KNOWLEDGE_BY_GPT)
                    .execute(UPDATE_PERSONAL_KNOWLEDGE_USAGE)
                    .execute(DATASET_PERMISSION_FILTER)
                    .execute(DATASET_FINDER)
                    .execute(SEARCH_DATASET)
                    .execute(DATA_PROCESS_AFTER_SEARCH_4DATASET)
                    .execute(SEND_QUESTION_ANALYSIC_4_DATASET)
                    .execute(SEARCH_DATASET_FEW_SHOT)
                    .execute(CALL_GPT_WITH_QUESTION_TYPE_PROMPT_V1)
                    .execute(CLASSFICATION_CHECK_4_DATASET)
                    .execute(CALL_GPT_WITH_LLM_TAG_RECOGNITION_PROMPT)
                    .execute(CALL_GPT_WITH_COT_REPEATABLE_PROMPT_V1)
                    .execute(PROBLEM_SOLVING_DATA_PROCESS_EXECUTOR_4_DATASET)
                    .execute(CALL_GPT_WITH_INTENT_PROMPT_4_DATASET, CALL_GPT_WITH_INTENT_CHART_IDEA_PROMPT)
                    .execute(INTENT_TYPE_CONVERTOR_WRAPPER_4_DATASET)
                    .finallyExecute(ALIGN_INDICATOR_OUTPUT_WITH_API);

    /**
     * Pipeline run only when the product version equals the flagship code. It routes the dataset
     * first, adds dimension-entity search and useful-knowledge filtering, and uses the V2 prompts.
     */
    static PipelineWithoutTrace AUTO_DATA_RETRIEVAL = new PipelineWithoutTrace()
            .execute(DATASET_ROUTER)
            .execute(SEARCH_COMMON_KNOWLEDGE)
            .execute(SET_DATE_TIME_PARAM_FOR_PROMPT)
            .execute(SEARCH_All_KNOWLEDGE)
            .execute(KNOWLEDGE_SELECT_PROMPT)
            .execute(FILTER_AND_COMPLETE_KNOWLEDGE_BY_GPT)
            .execute(UPDATE_PERSONAL_KNOWLEDGE_USAGE)
            .execute(DATASET_PERMISSION_FILTER)
            .execute(DATASET_FINDER)
            .execute(SEARCH_DIMENSION_ENTITIES)
            .execute(SEARCH_DATASET)
            .execute(FILTER_USEFUL_KNOWLEDGE)
            .execute(SEND_QUESTION_ANALYSIC_4_DATASET)
            .execute(SEARCH_DATASET_FEW_SHOT)
            .execute(CALL_GPT_WITH_QUESTION_TYPE_PROMPT_V2)
            .execute(CLASSFICATION_CHECK_4_DATASET)
            .execute(CALL_GPT_WITH_LLM_TAG_RECOGNITION_PROMPT)
            .execute(CALL_GPT_WITH_COT_REPEATABLE_PROMPT_V2)
            .execute(PROBLEM_SOLVING_DATA_PROCESS_EXECUTOR_4_DATASET)
            .execute(CALL_GPT_WITH_INTENT_PROMPT_4_DATASET)
            .execute(INTENT_TYPE_CONVERTOR_WRAPPER_4_DATASET)
            .finallyExecute(ALIGN_INDICATOR_OUTPUT_WITH_API);

    @Override
    public Output doProcess(JSONObject context) {
        // Each early exit returns Output.through() with no keys, so later steps see neither
        // retrievalDatas nor successRetrievalDataSize.
        JSONObject db_question_generator = context.getJSONObject("DB_question_generator");
        if (Objects.isNull(db_question_generator)) {
            log.warn("未生成数据库问句");
            return Output.through();
        }
        JSONArray sections = db_question_generator.getJSONArray("sections");
        if (CollectionUtils.isEmpty(sections)) {
            log.warn("数据库生成问句主题为空");
            return Output.through();
        }
        int successRetrievalDataSize = 0;
        List<JSONObject> retrievalDatas = parallelDataRetrieval(context, sections);
        if (CollectionUtils.isEmpty(retrievalDatas)) {
            log.warn("取数为空");
            return Output.through();
        }
        // getBooleanValue yields false for a missing key, so a result without queryResult counts
        // as a failure.
        List<JSONObject> successRetrievalDatas = retrievalDatas.stream().filter(data -> data.getBooleanValue("queryResult")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(successRetrievalDatas)) {
            log.warn("取数为空");
            return Output.through();
        }
        // The count includes successes that have no data, such as oversized or empty summaries.
        // For example, with 3 queries where 2 have queryResult true and only 1 of those has data,
        // the output holds 1 item in retrievalDatas and successRetrievalDataSize is 2.
        successRetrievalDataSize = successRetrievalDatas.size();
        List<JSONObject> notEmptyRetrievalDatas = successRetrievalDatas.stream().filter(data -> StringUtils.isNotEmpty(data.getString("data"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(notEmptyRetrievalDatas)) {
            log.warn("取数为空");
            // Every query succeeded or failed without producing text, so only the success count is
            // passed on.
            return Output.through("successRetrievalDataSize", successRetrievalDataSize);
        }
        return Output.through("retrievalDatas", notEmptyRetrievalDatas)
                .keep("successRetrievalDataSize", successRetrievalDataSize);
    }

    /**
     * Returns one JSONObject per query that produced a non-empty result, in the order the queries
     * were submitted.
     */
    private List<JSONObject> parallelDataRetrieval(JSONObject context, JSONArray sections) {
        List<CompletableFuture<JSONObject>> completableFutures4AutoDatas;
        // Flattens every section's queries into one list; a section without queries adds none.
        List<JSONObject> queries = sections.stream()
                .map(section -> (JSONObject) section)
                .filter(section -> CollectionUtils.isNotEmpty(section.getJSONArray("queries")))
                .flatMap(section -> section.getJSONArray("queries").stream().map(query -> (JSONObject) query))
                .collect(ArrayList::new, List::add, List::addAll);
        completableFutures4AutoDatas = getCompletableFutures4AutoData(queries, context);
        List<JSONObject> retrievalDatas = new ArrayList<>();
        // get() blocks with no timeout, so this loop finishes only when every task has completed.
        for (CompletableFuture<JSONObject> future : completableFutures4AutoDatas) {
            JSONObject res = null;
            try {
                res = future.get();
            } catch (Exception e) {
                // Restores the interrupt flag that get() cleared, logs the failure, and skips that
                // query.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                log.error("取数时发生异常,{}", e);
                continue;
            }
            // Tasks return null on any failure, and MapUtils.isNotEmpty drops those nulls here.
            if (MapUtils.isNotEmpty(res)) {
                retrievalDatas.add(res);
            }
        }
        return retrievalDatas;
    }

    private List<CompletableFuture<JSONObject>> getCompletableFutures4AutoData(List<JSONObject> questions, JSONObject context) {
        // The pool is looked up from the Spring context on every call. Tasks run on this pool
        // rather than the common ForkJoin pool.
        java.util.concurrent.Executor autoDataThreadPool = (java.util.concurrent.Executor) SpringContextUtil.getBean("autoDataThreadPool");
        // One request object is read once and captured by every task. If it is absent, getPtxId
        // throws inside each task, and the catch block turns that into a null result.
        ReportCreateReq reportCreateReq = context.getObject("reportCreateReq", ReportCreateReq.class);
        List<CompletableFuture<JSONObject>> futures = new ArrayList<>();
        for (JSONObject question : questions) {
            CompletableFuture<JSONObject> future = CompletableFuture.supplyAsync(() -> {
                try {
                    // MDC is thread-local, so the trace id has to be set on the worker thread. The
                    // finally block clears it so a pooled thread does not carry it into an
                    // unrelated task.
                    MdcUtil.setTraceId(reportCreateReq.getPtxId());
                    JSONObject dataRetrievalParam = getDataRetrievalParam(context, reportCreateReq, question);
                    // A pipeline result carrying a non-empty reply is treated as a failure, and no
                    // data call is made for it.
                    if (Objects.isNull(dataRetrievalParam) || StringUtils.isNotEmpty(dataRetrievalParam.getString("reply"))) {
                        log.error("取数异常，查询solutionstep失败：{},{}", question.getString("query_text"), Objects.nonNull(dataRetrievalParam) ? JSONObject.toJSONString(dataRetrievalParam) : "");
                        return null;
                    }
                    // Round-tripping through a JSON string converts the pipeline's JSONObject into
                    // ChatResultMetricVo.
                    JSONObject retrievalDataResult = retrievalData(question, reportCreateReq, JSONObject.parseObject(JSONObject.toJSONString(dataRetrievalParam), ChatResultMetricVo.class));
                    if (MapUtils.isEmpty(retrievalDataResult)) {
                        return null;
                    }
                    // Attaches the query text so each returned item can be matched to the question
                    // that produced it.
                    retrievalDataResult.put("question", question.getString("query_text"));
                    return retrievalDataResult;
                } catch (Exception e) {
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    log.error("取数时发生异常", e);
                    return null;
                } finally {
                    MdcUtil.clear();
                }
            }, autoDataThreadPool);
            if (Objects.nonNull(future)) {
                futures.add(future);
            }
        }
        return futures;
    }

    /**
     * Returns null when the service returns null. Otherwise it returns an object with queryResult,
     * which gains "data" only when queryResult is true, exceedSummarizeSize is false and
     * summarizeData is non-empty. The oversized and empty-summary branches still return
     * queryResult true, which is why doProcess counts them as successes but filters them out.
     */
    private JSONObject retrievalData(JSONObject question, ReportCreateReq req, ChatResultMetricVo chatResultMetricVo) {
        AdtServiceInvoker adtServiceInvoker = SpringContextUtil.getBean(AdtServiceInvoker.class);
        JSONObject retrievalData = adtServiceInvoker.autodataGetdata(
                question.getString("query_text"),
                chatResultMetricVo.getDatasetList(),
                chatResultMetricVo.getAppCode(),
                chatResultMetricVo.getSolutionStep(),
                chatResultMetricVo.getShowDefine(),
                chatResultMetricVo.getDataTag(),
                req.getToken(),
                req.getRouterKey(),
                true,
                SkillTypeCode.AUTODATA.getCode(),
                AgileDataModelEnum.FLOW.getValue());
        if (Objects.isNull(retrievalData)) {
            log.error("取数异常，查询adt为空，问句：{},solutipnStep：{}", question.getString("query_text"), JSONObject.toJSONString(chatResultMetricVo));
            return null;
        }
        JSONObject res = new JSONObject();
        res.put("queryResult", retrievalData.getBooleanValue("queryResult"));
        if (!retrievalData.getBooleanValue("queryResult")) {
            log.error("取数异常，查询adt结果异常,问句：{},solutipnStep：{}", question.getString("query_text"), JSONObject.toJSONString(chatResultMetricVo));
            return res;
        }
        if (retrievalData.getBooleanValue("exceedSummarizeSize")) {
            log.error("取数异常，查询adt超过token量,问句：{},solutipnStep：{}", question.getString("query_text"), JSONObject.toJSONString(chatResultMetricVo));
            return res;
        }
        if (StringUtils.isEmpty(retrievalData.getString("summarizeData"))) {
            log.error("取数异常，查询adt数据为空，问句：{},solutipnStep：{}", question.getString("query_text"), JSONObject.toJSONString(chatResultMetricVo));
            return res;
        }
        log.info("取数成功，问句：{}", question.getString("query_text"));
        res.put("data", retrievalData.getString("summarizeData"));
        return res;
    }

    /**
     * Same-named properties are copied from the request, then the message is replaced with this
     * query's text, and the call is forced to be single-turn and non-streaming.
     */
    private JSONObject getDataRetrievalParam(JSONObject context, ReportCreateReq reportCreateReq, JSONObject dataRetrievalQuestion) {
        Question question = new Question();
        BeanUtils.copyProperties(reportCreateReq, question);
        question.setMessage(dataRetrievalQuestion.getString("query_text"));
        question.setMultiDialogue(false);
        question.setIfStream(false);
        String productVersion = question.getProductVersion();
        // An absent "final_dataSet" becomes an empty list, which leads to the null return below.
        // The unchecked cast assumes the list holds JSONObjects.
        List<JSONObject> datasets = (List<JSONObject>) context.getOrDefault("final_dataSet", new ArrayList<>());
        // Keeps only the datasets whose ids appear in the query's target_table_ids, in
        // final_dataSet order. If target_table_ids is missing, contains is called on null and
        // throws, which the task's catch block turns into a null result.
        List<String> dataSetIds = datasets.stream()
                .filter(dataset -> dataRetrievalQuestion.getJSONArray("target_table_ids").contains(dataset.getString("datasetId")))
                .map(dataset -> dataset.getString("datasetId"))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(dataSetIds)) {
            log.error("根据问句中的数据集名称没有找到对应数据集");
            return null;
        }
        question.setDatasetIdList(dataSetIds);
        // The nested pipeline sees only question, applicationCodes and version, not the rest of
        // the outer context.
        JSONObject subContext = new JSONObject();
        subContext.put("question", question);
        subContext.put("applicationCodes", context.get("applicationCodes"));
        subContext.put("version", context.get("version"));
        if (ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(productVersion)) {
            // Returns the pipeline's finalResult, or null if the pipeline never set it.
            return AUTO_DATA_RETRIEVAL.accept(subContext).getOutputContext().getJSONObject("finalResult");
        }
        return AUTO_DATA_RETRIEVAL_V1.accept(subContext).getOutputContext().getJSONObject("finalResult");
    }
}
