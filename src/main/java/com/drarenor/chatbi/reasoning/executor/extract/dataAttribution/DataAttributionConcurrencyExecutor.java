/*
 * For each recommended drill-down dimension, runs a two-step LLM pipeline as a parallel task to
 * get a query plan that groups by that dimension. It then rewrites the plan's last step to rank
 * rows by the absolute value change. It converts the plan twice: a forward run keeps rows whose
 * change is above zero and a reverse run keeps rows whose change is below zero. Results are
 * collected into an array in the same order as the recommended dimensions and handed on under
 * groupedSolutionSteps.
 */
package com.drarenor.chatbi.reasoning.executor.extract.dataAttribution;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.dataAttribution.DataAttributionRequest;
import com.drarenor.chatbi.client.GPT_CLIENT;
import com.drarenor.chatbi.common.util.MdcUtil;
import com.drarenor.chatbi.config.ThreadPoolManager;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.executor.ExecutorFactory;
import com.drarenor.chatbi.reasoning.executor.extract.dataSet.LlmTagRecognitionPromptExecutor;
import com.drarenor.chatbi.reasoning.pipeline.PipelineWithoutTrace;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataAttributionConcurrencyExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(DataAttributionConcurrencyExecutor.class);

    /**
     * One static pipeline is shared by every task: tag recognition on GPT4_1 runs first, then the
     * solution-step prompt on GPT4O. The name nl2sql_general_V2 given here is the same key that
     * buildForwardAndReverseSolutionStep reads back from the merged context.
     */
    static PipelineWithoutTrace SOLUTION_STEP_PIPELINE =
            new PipelineWithoutTrace()
                    .execute(LlmTagRecognitionPromptExecutor.OfExecutor("prompts", "llm_tag_recognition", GPT_CLIENT.RH.HK.GPT4_1))
                    .execute(DataAttributionSolutionStepUserPromptExecutor.OfExecutor("prompts_V2", "nl2sql_general_V2", GPT_CLIENT.RH.HK.GPT4O));


    @Override
    public Output doProcess(JSONObject context) {

        // drill_down_dimension must be present in the context; the empty check below only covers a
        // missing or empty recommended_dimensions array.
        JSONObject drill_down_dimension = context.getJSONObject("drill_down_dimension");
        JSONArray recommended_dimensions = drill_down_dimension.getJSONArray("recommended_dimensions");
        DataAttributionRequest dataAttributionRequest = context.getObject("dataAttributionRequest", DataAttributionRequest.class);
        // With no recommended dimensions there is nothing to attribute, so the pipeline finishes
        // with a message key as the reply.
        if (CollectionUtils.isEmpty(recommended_dimensions)) {
            return Output.finish("success", false).keep("reply", "message.scrumbi.data.attribution.no.dimension");
        }
        // Defaults to an empty list, but then every task's dataset lookup fails and every result
        // slot ends up null.
        List<JSONObject> dataSets = (List<JSONObject>) context.getOrDefault("final_dataSet", new ArrayList<JSONObject>());
        List<CompletableFuture<JSONObject>> futures = getCompletableFutures4DataAttrinbution(recommended_dimensions, dataAttributionRequest, dataSets);
        if (CollectionUtils.isEmpty(futures)) {
            return Output.finish("success", false).keep("reply", "message.scrumbi.data.attribution.create.sql.error");
        }
        // Blocks until every task has ended.
        JSONArray groupedSolutionSteps = assembleParallelResults(futures);
        return Output.through("success", true).keep("groupedSolutionSteps",groupedSolutionSteps);
    }


    /**
     * 将各并行步骤的结果依次组装成数组
     *
     * @param futures 并行步骤
     * @return 组装后的结果数组
     */
    private JSONArray assembleParallelResults(List<CompletableFuture<JSONObject>> futures) {
        // Slots follow the futures' order, which is the order of recommended_dimensions, so the
        // index of a result matches its dimension.
        JSONArray groupedSolutionSteps = new JSONArray();
        for (CompletableFuture<JSONObject> future : futures) {
            // An interrupted or failed get leaves this empty object in the slot. A task that
            // caught its own error returns null, and get then puts null in the slot.
            JSONObject everyContext = new JSONObject();
            try {
                everyContext = future.get();
            } catch (InterruptedException e) {
                // 非运行状态现场捕获中断异常后，重新设置中断标识为true-设置中断标识
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                log.error("归因时发生异常", e);
            }
            groupedSolutionSteps.add(everyContext);
        }

        return groupedSolutionSteps;
    }

    private List<CompletableFuture<JSONObject>> getCompletableFutures4DataAttrinbution(JSONArray recommended_dimensions, DataAttributionRequest dataAttributionRequest, List<JSONObject> dataSets) {
        // 并行查数线程池
        ExecutorService customThreadPool = ThreadPoolManager.getPipelineExecutorPool();
        List<CompletableFuture<JSONObject>> futures = new ArrayList<>();
        for (Object obj : recommended_dimensions) {
            JSONObject recommended_dimension = (JSONObject) obj;
            CompletableFuture<JSONObject> future = CompletableFuture.supplyAsync(() -> {
                try {
                    // Pool threads do not inherit the caller's MDC, so the request's trace id is
                    // set on the worker and cleared in finally before the thread is reused.
                    if (StringUtils.isNotEmpty(dataAttributionRequest.getPtxId())) {
                        MdcUtil.setTraceId(dataAttributionRequest.getPtxId());
                    }
                    // Each task gets its own param object, so the pipeline's writes don't mix
                    // between dimensions; the request object and the dataset list are still
                    // shared.
                    JSONObject param = new JSONObject();
                    param.put("dataAttributionRequest", dataAttributionRequest);
                    // Takes the first dataset whose datasetId equals the dimension's datasetId. If
                    // none matches, get() throws, the catch below logs the error, and this
                    // dimension yields null.
                    List<JSONObject> unitDataSets = Arrays.asList(dataSets.stream().filter(dataSet -> dataSet.getString("datasetId").equals(recommended_dimension.getString("datasetId"))).findFirst().get());
                    param.put("final_dataSet", unitDataSets);
                    param.put("recommended_dimension", recommended_dimension);
                    Output gptOutput = SOLUTION_STEP_PIPELINE.accept(param);
                    // Copies the pipeline's output entries onto param, where
                    // buildForwardAndReverseSolutionStep reads the nl2sql_general_V2 plan.
                    gptOutput.getOutputContext().entrySet().forEach(entry -> param.put(entry.getKey(), entry.getValue()));
                    return buildForwardAndReverseSolutionStep(recommended_dimension, param, dataAttributionRequest.getLocale());
                } catch (Exception e) {
                    if (e instanceof InterruptedException) {
                        // 若处在非运行状态中捕获了线程中断的InterruptedException异常-设置中断标识
                        Thread.currentThread().interrupt();
                    }
                    log.error("归因时发生异常", e);
                    // Returning null instead of rethrowing lets the future complete normally, so
                    // one failed dimension does not fail the others.
                    return null;
                } finally {
                    MdcUtil.clear();
                }
            }, customThreadPool);
            if(Objects.nonNull(future)){
                futures.add(future);
            }
        }
        return futures;
    }

    /**
     * Takes the LLM plan's last step and edits it in place. It adds a ValueChangeAbs column, sorts
     * by that column descending and sets a limit, then converts the plan once with each filter. It
     * returns null when no Quantity or amount column is found.
     */
    private JSONObject buildForwardAndReverseSolutionStep(JSONObject recommended_dimension, JSONObject param, String locale) {
        JSONObject res = new JSONObject();
        JSONArray solutionStep = param.getJSONObject("nl2sql_general_V2").getJSONArray("step");
        JSONObject lastedSolutionStep = (JSONObject) solutionStep.get(solutionStep.size() - 1);
        JSONObject computListJson = lastedSolutionStep.getJSONObject("C");
        Map.Entry<String, Object> valueChangeEntry = null;
        String bussinessType = null;
        // The first key of C that contains "|Quantity" or "|amount" wins, so the iteration order
        // of C decides which one is used when both exist.
        for (Map.Entry<String, Object> computListEntrySet : computListJson.entrySet()) {
            //数量（Quantity）维度
            if (computListEntrySet.getKey().contains("|Quantity")) {
                valueChangeEntry = computListEntrySet;
                bussinessType = "Quantity";
                break;
            }
            //金额（amount）维度
            if (computListEntrySet.getKey().contains("|amount")) {
                valueChangeEntry = computListEntrySet;
                bussinessType = "amount";
                break;
            }
        }

        // 创建新的有序 JSONObject
        JSONObject orderedJson = new JSONObject(new LinkedHashMap<>(computListJson));
        JSONArray value_change_abs = new JSONArray();
        if (Objects.isNull(valueChangeEntry)) {
            log.error("valueChangeEntry为空");
            return null;
        } else {
            // Reuses the first element of the matched entry with renamed tokens; for example
            // "Cur-Pre#ValueChange" becomes "Cur-Pre#Change".
            value_change_abs.add(((JSONArray) valueChangeEntry.getValue()).get(0).toString().replace("ValueChange", "Change").replace("数值变化量", "变化量"));
        }
        value_change_abs.add("Abs(Change)#ValueChangeAbs#变化量绝对值");
        // 更新或添加 ValueChangeAbs
        orderedJson.put("ValueChangeAbs|" + bussinessType, value_change_abs);
        lastedSolutionStep.put("C", orderedJson);

        // The step must already have S.field; the new column is added to the selected fields so
        // the sort below can refer to it.
        lastedSolutionStep.getJSONObject("S").getJSONArray("field").add("ValueChangeAbs");

        // 正向取变化量大于0，反向取变化量小于0
        String whereStr = "{\n" +
                "        \"and\": [\n" +
                "            \"ValueChange gt 0 c\"\n" +
                "        ]\n" +
                "    }";
        JSONObject forwardWhereJson = JSONObject.parseObject(whereStr);
        whereStr = "{\n" +
                "        \"and\": [\n" +
                "            \"ValueChange lt 0 c\"\n" +
                "        ]\n" +
                "    }";
        JSONObject reverseWhereJson = JSONObject.parseObject(whereStr);

        // The sort key is qualified with the step's "as" alias; with alias "t2" it reads
        // "t2.ValueChangeAbs#desc".
        String orderStr = " [\n" +
                "        \"" + lastedSolutionStep.getString("as") + "." + "ValueChangeAbs" + "#desc\"\n" +
                "    ]";
        JSONArray orderArray = JSONObject.parseArray(orderStr);

        // The same limit of [0, 2] stays on the step for both the forward and the reverse run.
        String limitStr = "[\n" +
                "        0,\n" +
                "        2\n" +
                "    ]";
        JSONArray limitArray = JSONObject.parseArray(limitStr);

        lastedSolutionStep.put("W", forwardWhereJson);
        lastedSolutionStep.put("O", orderArray);
        lastedSolutionStep.put("L", limitArray);

        // The edited step is written back into param so that the converter reads the edited plan
        // from there.
        solutionStep.set(solutionStep.size() - 1, lastedSolutionStep);
        param.getJSONObject("nl2sql_general_V2").put("step", solutionStep);
        Output output = ExecutorFactory.INTENT_CONVERTOR_WRAPPER_GENERAL.doProcess(param);

        // Only the zh_TW locale converts the title to Traditional Chinese; every other locale
        // keeps it unchanged.
        String title = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(recommended_dimension.getString("title")) : recommended_dimension.getString("title");
        res.put("dimension", title);
        // dataTag is taken from the forward run only.
        res.put("dataTag", output.getOutputContext().getJSONArray("dataTag"));
        JSONArray forwardSolutionStep = output.getOutputContext().getJSONArray("solutionStep");
        JSONObject forward = new JSONObject();
        forward.put("solutionStep", forwardSolutionStep);
        res.put("forward", forward);
        // The same step object is reused, so only W differs between the two runs; C, S, O and L
        // keep the forward edits.
        lastedSolutionStep.put("W", reverseWhereJson);
        solutionStep.set(solutionStep.size() - 1, lastedSolutionStep);
        param.getJSONObject("nl2sql_general_V2").put("step", solutionStep);
        output = ExecutorFactory.INTENT_CONVERTOR_WRAPPER_GENERAL.doProcess(param);
        JSONArray reverseSolutionStep = output.getOutputContext().getJSONArray("solutionStep");
        JSONObject reverse = new JSONObject();
        reverse.put("solutionStep", reverseSolutionStep);
        res.put("reverse", reverse);
        return res;
    }
}
