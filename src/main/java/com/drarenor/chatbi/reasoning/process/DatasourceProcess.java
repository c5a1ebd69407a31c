/*
 * Builds table schemas from sample sheets in parallel. Each request becomes an async task on the
 * injected ddlCreateThreadPool. The task builds a prompt from the column row and data rows, sends
 * it to the model through ExecutorFactory, parses the reply into a TableSchema and tags it with
 * the sheet name. The calling thread then waits on each future in request order and keeps only the
 * non-empty results. Personal knowledge collection just runs its strategy pipeline.
 */
package com.drarenor.chatbi.reasoning.process;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.TableSchema;
import com.drarenor.chatbi.beans.dtos.chart.DdlCreateReqDto;
import com.drarenor.chatbi.beans.dtos.chart.PersonalKnowledgeCollectReqDto;
import com.drarenor.chatbi.reasoning.constant.Strategy;
import com.drarenor.chatbi.reasoning.executor.ExecutorFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import javax.annotation.Resource;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DatasourceProcess {
    private static final Logger log = LoggerFactory.getLogger(DatasourceProcess.class);

    @Resource
    private Executor ddlCreateThreadPool;

    public JSONArray createDdl(List<DdlCreateReqDto> reqs, String token, String locale) {
        List<CompletableFuture<JSONObject>> futures = new ArrayList<>();

        // 遍历请求，为每个请求创建一个异步任务
        for (int i = 0; i < reqs.size(); i++) {
            DdlCreateReqDto req = reqs.get(i);
            // Captured for the table-name suffix: two sheets that both parse as "orders" become
            // "orders_0" and "orders_1".
            final int index = i; // 当前迭代的索引
            CompletableFuture<JSONObject> future = CompletableFuture.supplyAsync(() -> {
                try {
                    JSONArray demoDatasArray = new JSONArray();
                    demoDatasArray.add(req.getColumns());  // 首行为列名
                    // The column list is added as one element and the data rows are appended after
                    // it, so row 0 of demoDatas is the header.
                    demoDatasArray.addAll(req.getDatas());

                    JSONObject param = new JSONObject();
                    param.put("demoDatas", demoDatasArray);
                    param.put("sheetName", req.getSheetName());

                    // The six-argument callGpt of PromptDemoExecutor: with a null modelParam first this
                    // called Executor's seven-argument default, which returns null.
                    String gptResult = ExecutorFactory.CALL_GPT_WITH_CREATE_TABLE.callGpt(new ChatProcess().systemMessage(param, "CreateDDL", "datasource"), "",
                            null, 4096, null, token);
                    // A reply that createDDL cannot parse throws here and falls into the catch
                    // below, which yields null for this sheet.
                    TableSchema ddl = TableSchema.createDDL(gptResult);
                    ddl.setTableName(ddl.getTableName() + "_" + index);
                    // Converting to JSON and back turns the TableSchema bean into a JSONObject, so
                    // sheetName can sit beside its fields.
                    JSONObject jsonObject1 = JSONObject.parseObject( JSONObject.toJSONString(ddl));
                    jsonObject1.put("sheetName", req.getSheetName());
                    return jsonObject1;

                } catch (Exception e) {
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt(); // 恢复中断状态
                    }
                    log.error("创建ddl时发生异常",e);
                    // Returning null instead of rethrowing keeps one failed sheet from failing the
                    // rest of the batch.
                    return null;
                }
            }, ddlCreateThreadPool); // 使用自定义线程池
            // All tasks are submitted before any get call, so the sheets run concurrently on the
            // pool.
            futures.add(future);
        }

        // 等待所有异步任务完成并收集结果
        JSONArray res = new JSONArray();
        for (CompletableFuture<JSONObject> future : futures) {
            try {
                JSONObject jsonObject = future.get(); // 获取结果，阻塞直到任务完成
                // Null results from failed tasks and empty objects are skipped, so res can hold
                // fewer entries than reqs.
                if (MapUtils.isNotEmpty(jsonObject)) {
                    res.add(jsonObject);
                }

            } catch (InterruptedException e) {
                // 处理中断异常
                Thread.currentThread().interrupt(); // 恢复中断状态
            } catch (ExecutionException e) {
                // The failure is logged and that sheet skipped, and the loop goes on with the next
                // future.
                log.error("创建ddl时发生异常",e);
            }
        }
        // Entries follow the order of reqs, minus the skipped ones.
        return res;

    }

    public void collectPersonalKnowledge(PersonalKnowledgeCollectReqDto req) {
        // The returned Output is discarded; the call is made only for what the pipeline does.
        Strategy.PERSONAL_KNOWLEDGE_COLLECT
                .getPipeline().accept("personalKnowledgeCollectReq",req);
    }
}
