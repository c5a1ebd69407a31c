/*
 * Runs the internet-research step of report generation. Each planned section in
 * query_internet_sections is sent, in parallel on the autoDataThreadPool executor, to a
 * search-and-summarise model, and the non-empty results are returned as external_insights.
 * doProcess hands the section list to parallelInternetSummary, which adjusts each section and then
 * waits on one future per section in list order. Each future gets search credentials through
 * internetSearch, parses the model's JSON reply and builds a result holding urls, report, charts,
 * section and researchGoal. A section whose search fails or comes back empty is dropped, and the
 * step still succeeds.
 */
package com.drarenor.chatbi.reasoning.executor.extract.autoData;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.autoData.ReportCreateReq;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.InternetSearch4Aliyuncs;
import com.drarenor.chatbi.common.KnowledgemapsServiceInvoker;
import com.drarenor.chatbi.common.util.JsonRefProcessor;
import com.drarenor.chatbi.common.util.MdcUtil;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.prompt.PromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.search.config.AliyunConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processing logic lives here; OfExecutor builds an anonymous subclass that only supplies the GPT
 * client, type and name.
 */
public class InternetSummaryExecutor extends PromptExecutor {

    private static final Logger log = LoggerFactory.getLogger(InternetSummaryExecutor.class);


    /**
     * The three overridden getters are bound to the arguments, so every instance built here shares
     * doProcess, onCondition and internetSearch with this class.
     */
    public static InternetSummaryExecutor OfExecutor(String type, String name,GPT_CLIENT gpt_client) {
        return new InternetSummaryExecutor() {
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
        // A missing key yields an empty list, so an absent plan and an empty plan both take the
        // pass-through branch below. The cast is unchecked, so every element must already be a
        // JSONObject.
        List<JSONObject> query_internet_sections = (List<JSONObject>)context.getOrDefault("query_internet_sections", new ArrayList<>());

        if (CollectionUtils.isEmpty(query_internet_sections)){
            log.info("互联网任务规划为空");
            return Output.through();
        }
        // 并行执行 调用互联网搜索
        List<JSONObject> internetSearchResults = parallelInternetSummary(context, query_internet_sections);
        // Published under external_insights, which ReportCreatePromptExecutor later reads and
        // filters by its report key.
        return Output.through("external_insights", internetSearchResults);
    }

    private List<JSONObject> parallelInternetSummary(JSONObject context, List<JSONObject> query_internet_sections) {
        // Mutates the caller's section objects in place. Each section is later serialised whole as
        // the user message, so the routing flags are removed and report_subject is set from
        // tenantName before any task starts.
        query_internet_sections.forEach(q -> {
            q.remove("query_database");
            q.remove("query_internet");
            q.put("report_subject", context.getString("tenantName"));
        });
        // 互联网搜索
        List<CompletableFuture<JSONObject>> completableFutures4InternetSearch =
                getCompletableFutures4InternetSearch(query_internet_sections, context);
        List<JSONObject> internetSearchResults = new ArrayList<>();
        // Futures are joined in submission order, so results keep the order of the planned
        // sections, minus empty or failed ones. get() has no timeout and blocks until each task
        // ends.
        for (CompletableFuture<JSONObject> future : completableFutures4InternetSearch) {
            try {
                JSONObject res = future.get();
                // 如果联网搜索结果为空，不做处理
                if (MapUtils.isNotEmpty(res)){
                    internetSearchResults.add(res);
                }
            }catch (Exception e){
                // Restores the interrupt flag so code further up can still see it; the loop then
                // carries on with the next future.
                if(e instanceof InterruptedException){
                    Thread.currentThread().interrupt();
                }
                log.error("网络搜索时发生异常,{}",e);
            }

        }
        return internetSearchResults;
    }


    @Override
    public boolean onCondition(JSONObject context) {
        return true;
    }


    @Override
    public JSONObject internetSearch(String systemMessage, String userMessage, String appCode, String token,String routerKey) {
        KnowledgemapsServiceInvoker knowledgemapsServiceInvoker = SpringContextUtil.getBean(KnowledgemapsServiceInvoker.class);
        JSONObject jsonObject = knowledgemapsServiceInvoker.searchConfigInfo(appCode, token,routerKey);
        if (!MapUtils.isEmpty(jsonObject) && !StringUtils.isEmpty(jsonObject.getString("apiKey"))
                && !StringUtils.isEmpty(jsonObject.getString("modelName"))) {
            InternetSearch4Aliyuncs internetSearch4Aliyuncs = SpringContextUtil.getBean(InternetSearch4Aliyuncs.class);
            return internetSearch4Aliyuncs.call(systemMessage, userMessage,
                    jsonObject.getString("apiKey"), jsonObject.getString("modelName"));
        }
        return null;
    }

    private List<CompletableFuture<JSONObject>> getCompletableFutures4InternetSearch(
            List<JSONObject> query_internet_sections, JSONObject context
    ) {
        // Bean looked up by name; all section searches share this pool, so its size bounds how
        // many run at once.
        Executor autoDataThreadPool = (Executor)SpringContextUtil.getBean("autoDataThreadPool");
        //报告信息
        ReportCreateReq reportCreateReq = (ReportCreateReq)context
                .getObject("reportCreateReq",ReportCreateReq.class);
        List<CompletableFuture<JSONObject>> futures = new ArrayList<>();
        for (JSONObject query_internet_section : query_internet_sections){
            CompletableFuture<JSONObject> future;
            // 构建查询
            future = CompletableFuture.supplyAsync(()->{
                try {
                    // Copies the request's trace id into the worker thread's logging context; the
                    // finally block clears it so a pooled thread does not carry it into unrelated
                    // work.
                    MdcUtil.setTraceId(reportCreateReq.getPtxId());
                    //调用生成器
                    AliyunConfig aliyunConfig = SpringContextUtil.getBean(AliyunConfig.class);
                    // The system prompt comes from the shared context, and the user message is the
                    // whole section object as JSON, including the report_subject added earlier.
                    JSONObject res = this.internetSearch(
                            systemMessage(context),
                            JSONObject.toJSONString(query_internet_section),
                            reportCreateReq.getAppCode(),
                            reportCreateReq.getToken(),
                            reportCreateReq.getRouterKey()
                    );
                    if (MapUtils.isEmpty(res)){
                        return null;
                    }
                    JSONObject internetSearchResult = new JSONObject();
                    // Fence markers are stripped before parsing. A reply that is still not valid
                    // JSON, or has no content, throws and makes this section yield null.
                    JSONObject content = JSONObject.parseObject(
                            res.getString("content")
                                    .replaceAll("```json","")
                                    .replaceAll("```","")
                    );
                    internetSearchResult.put("urls",res.get("searchResults"));
                    internetSearchResult.put("report",content.getString("report"));
                    // Runs while the object holds only urls and report; charts, section and
                    // researchGoal are added afterwards, so they do not go through this step.
                    internetSearchResult = JsonRefProcessor.ExternalInsights.process(internetSearchResult);
                    internetSearchResult.put("charts",content.getJSONArray("charts"));
                    internetSearchResult.put("section",query_internet_section.getString("section"));
                    internetSearchResult.put("researchGoal",query_internet_section.getString("researchGoal"));
                    return internetSearchResult;
                }catch (Exception e){
                    if(e instanceof InterruptedException){
                        Thread.currentThread().interrupt();
                    }
                    log.error("网络搜索时发生异常",e);
                    return null;
                }finally {
                    MdcUtil.clear();
                }
            },autoDataThreadPool);
            if (Objects.nonNull(future)) {
                futures.add(future);
            }
        }
        return futures;
    }
}
