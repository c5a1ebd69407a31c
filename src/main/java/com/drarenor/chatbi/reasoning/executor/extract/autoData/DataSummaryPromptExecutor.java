/*
 * Attaches retrieved query results to the database question sections in the context, keeps only
 * the sections that gained data, and asks the model to summarize each of those sections in
 * parallel on the autoData thread pool. Each query's query_text is matched against the question of
 * the retrievalDatas entries, and the match's data is copied onto the query object in place, so
 * the section JSON sent to the model carries its answers. Each reply is parsed, run through
 * JsonRefProcessor.InternalData with its charts preserved, and tagged with its section and
 * researchGoal. The results are published as internal_data, and any stage that ends up empty
 * passes through with no output.
 */
package com.drarenor.chatbi.reasoning.executor.extract.autoData;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.autoData.ReportCreateReq;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.exception.PromptAssert;
import com.drarenor.chatbi.common.util.JsonRefProcessor;
import com.drarenor.chatbi.common.util.MdcUtil;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class DataSummaryPromptExecutor extends PromptExecutor {
    /**
     * Returns an anonymous subclass whose client, type and name are fixed to the arguments, so the
     * same summarizing logic can run under different types and names.
     */
    public static DataSummaryPromptExecutor OfExecutor(String type, String name, GPT_CLIENT gpt_client) {
        return new DataSummaryPromptExecutor() {
            @Override
            public GPT_CLIENT getGptClient() {
                return gpt_client;
            }

            @Override
            public String getType() {
                return type;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }

    @Override
    public Output doProcess(JSONObject context) {
        // Stops early when the question generator output, its sections or the retrieval results
        // are missing; an empty sections array also takes this path, because
        // CollectionUtils.isEmpty treats an empty array as empty.
        if (Objects.isNull(context.getJSONObject("DB_question_generator")) || CollectionUtils.isEmpty(context.getJSONObject("DB_question_generator").getJSONArray("sections")) || Objects.isNull(context.get("retrievalDatas"))) {
            log.warn("数据库问句生成为空");
            return Output.through();
        }
        JSONArray queryDatabaseSections = context.getJSONObject("DB_question_generator").getJSONArray("sections");
        // Unchecked cast: retrievalDatas must already hold JSONObject entries carrying question
        // and data strings.
        List<JSONObject> retrievalDatas = (List<JSONObject>) context.get("retrievalDatas");
        //添加数据
        for (Object obj : queryDatabaseSections) {
            JSONObject queryDatabaseSection = (JSONObject) obj;
            if (CollectionUtils.isEmpty(queryDatabaseSection.getJSONArray("queries"))) {
                continue;
            }
            for (Object queries : queryDatabaseSection.getJSONArray("queries")) {
                for (JSONObject retrievalData : retrievalDatas) {
                    // Exact string match only, and the break stops at the first hit, so when two
                    // retrievals share a question the earlier entry wins; a query with no match
                    // gets no data.
                    if (retrievalData.getString("question").equals(((JSONObject) queries).getString("query_text"))) {
                        ((JSONObject) queries).put("data", retrievalData.getString("data"));
                        break;
                    }
                }
            }
        }
        //过滤所有有数据的问题
        List<JSONObject> queryDatabaseSectionsWithData = queryDatabaseSections.stream()
                .filter(section -> {
                    // A section survives when at least one query now holds a non-empty data
                    // string, e.g. queries with data "" and data "x" keep the section, while a
                    // section whose queries all went unmatched is dropped.
                    JSONObject section_obj = (JSONObject) section;
                    JSONArray queries = section_obj.getJSONArray("queries");
                    if (CollectionUtils.isEmpty(queries)) {
                        return false;
                    }
                    return queries.stream()
                            .anyMatch(query -> {
                                String data = ((JSONObject) query).getString("data");
                                return StringUtils.isNotEmpty(data);
                            });
                })
                .map(JSONObject.class::cast)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(queryDatabaseSectionsWithData)) {
            log.error("没有查询出数据的问题");
            return Output.through();
        }
        //数据总结
        List<CompletableFuture<JSONObject>> completableFutures4DataSummary = getCompletableFutures4DataSummary(queryDatabaseSectionsWithData, context);
        List<JSONObject> summaryDatas = new ArrayList<>();
        for (CompletableFuture<JSONObject> future : completableFutures4DataSummary) {
            try {
                JSONObject res = future.get();
                // Null results (a "-1" reply or a failure inside the task) and empty objects are
                // dropped here.
                if (MapUtils.isNotEmpty(res)) {
                    summaryDatas.add(res);
                }
            } catch (Exception e) {
                // Restores the interrupt flag so code further up can still see the interruption.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                log.error("总结时发生异常,{}", e);
            }
        }
        if (CollectionUtils.isEmpty(summaryDatas)) {
            log.error("数据总结为空");
            return Output.through();
        }
        // Only non-empty summaries are published, under internal_data, the key
        // FusionAnalysisPromptExecutor reads.
        return Output.through("internal_data", summaryDatas);
    }

    /**
     * 进行数据总结
     */
    private List<CompletableFuture<JSONObject>> getCompletableFutures4DataSummary(List<JSONObject> query_database_sections, JSONObject context) {
        // The pool is looked up in the Spring context on each call.
        Executor autoDataThreadPool = SpringContextUtil.getBean("autoDataThreadPool");
        // One request object supplies the trace id and the token to every task.
        ReportCreateReq reportCreateReq = context.getObject("reportCreateReq", ReportCreateReq.class);
        List<CompletableFuture<JSONObject>> futures = new ArrayList<>();
        for (JSONObject query_database_section : query_database_sections) {
            CompletableFuture<JSONObject> future = CompletableFuture.supplyAsync(() -> {
                try {
                    // MDC values are thread-local, so the trace id is set inside each pooled task
                    // and cleared in finally so it does not carry over to the next task on that
                    // thread.
                    MdcUtil.setTraceId(reportCreateReq.getPtxId());
                    // A call failure becomes an "error:" prefixed string instead of an exception;
                    // the whole section is serialized as the user message, with 16384 (1024 * 16)
                    // passed as the limit argument.
                    String gptResult = PromptAssert.PROMPT_CALL_FAIL_ASSERT.tryCatch(
                            () -> super.callGpt(null, super.systemMessage(context),
                                    JSONObject.toJSONString(query_database_section), null, 1024 * 16, context.getString("temperature"),reportCreateReq.getToken()),
                            e -> "error:" + e.getMessage());
                    JSONObject res = JSONObject.parseObject(gptResult);
                    // A reply whose code is "-1" yields null, so the collecting loop skips this
                    // section.
                    if("-1".equals(res.getString("code"))) {
                        return null;
                    }
                    // charts is saved before JsonRefProcessor rewrites the object and put back
                    // afterwards, so the result keeps the model's original chart array.
                    JSONArray charts = res.getJSONArray("charts");
                    res = JsonRefProcessor.InternalData.process(res);
                    res.put("charts", charts);
                    // Copies section and researchGoal from the input section so each summary says
                    // which section it belongs to.
                    res.put("section", query_database_section.getString("section"));
                    res.put("researchGoal", query_database_section.getString("researchGoal"));
                    return res;
                } catch (Exception e) {
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    // Errors are logged and turned into null per task, so one failed section does
                    // not stop the others.
                    log.error("总结时发生异常", e);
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

    @Override
    public boolean onCondition(JSONObject context) {
        return true;
    }
}
