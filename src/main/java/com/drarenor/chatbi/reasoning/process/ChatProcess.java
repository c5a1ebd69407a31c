/*
 * Routes a chat question through pipelines chosen by Strategy values and turns each pipeline's
 * "finalResult" into a reply keyed by "method" ("dataflow", "metric" or a value taken from a mix
 * result). Single-turn questions go straight to a pipeline. Multi-turn questions first have their
 * message rewritten by a multi-question pipeline. In the first-generation path, the scene and
 * metric pipelines can run at the same time on two pools, and fixed rules decide which answer is
 * returned. After each run the time and output traces are read through Pipeline's static accessors
 * and merged into the reply. The streaming entry points send the reply over SSE and then complete
 * and remove the emitter. The remaining public methods render prompt templates and call GPT
 * executors for summaries, recommendations, business types, dataset extension info and dimension
 * conversion.
 */
package com.drarenor.chatbi.reasoning.process;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.ttl.TtlCallable;
import com.drarenor.chatbi.beans.ResultBean;
import com.drarenor.chatbi.beans.dtos.chart.BusinessCreateReqDto;
import com.drarenor.chatbi.beans.dtos.chart.BusinessCreateResDto;
import com.drarenor.chatbi.beans.dtos.chart.DatasetExtInfoDto;
import com.drarenor.chatbi.beans.dtos.chart.ExtInfoCreateReqDto;
import com.drarenor.chatbi.beans.dtos.chart.ExtInfoResDto;
import com.drarenor.chatbi.beans.dtos.chart.ModuleDto;
import com.drarenor.chatbi.beans.dtos.chart.QuestionRecommendTReqDto;
import com.drarenor.chatbi.beans.pojos.AgileDataEchoParam;
import com.drarenor.chatbi.beans.pojos.AgileDataEchoSchema;
import com.drarenor.chatbi.beans.pojos.CubeDimensionReq;
import com.drarenor.chatbi.beans.pojos.DataAnalysisReq;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.beans.pojos.QuestionDemo;
import com.drarenor.chatbi.beans.pojos.QuestionLite;
import com.drarenor.chatbi.beans.vos.ChatResultMetricVo;
import com.drarenor.chatbi.beans.vos.ResultBeanExtra;
import com.drarenor.chatbi.client.GPT_MODEL;
import com.drarenor.chatbi.client.GPT_PROVIDER;
import com.drarenor.chatbi.common.AdtServiceInvoker;
import com.drarenor.chatbi.common.constant.Constants;
import com.drarenor.chatbi.common.enums.AgileDataModelEnum;
import com.drarenor.chatbi.common.enums.ChatResult4MetricCode;
import com.drarenor.chatbi.common.enums.DebugMode;
import com.drarenor.chatbi.common.enums.MockGptQuestion;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.common.exception.BussinessException;
import com.drarenor.chatbi.common.util.JSONUtils;
import com.drarenor.chatbi.common.util.MdcUtil;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.config.ThreadPoolManager;
import com.drarenor.chatbi.reasoning.constant.Strategy;
import com.drarenor.chatbi.reasoning.context.SseContext;
import com.drarenor.chatbi.reasoning.executor.ExecutorFactory;
import com.drarenor.chatbi.reasoning.pipeline.Pipeline;
import com.drarenor.chatbi.reasoning.pipeline.PipelineFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.prompt.TemplateLocalFileBroker;
import com.drarenor.chatbi.reasoning.retrieve.Retrieve;
import com.drarenor.chatbi.reasoning.search.config.GroundModelConfig;
import com.drarenor.chatbi.reasoning.search.config.ModelConfig;
import com.drarenor.chatbi.reasoning.sse.SseSendService;
import com.drarenor.chatbi.reasoning.sse.SseSendService4Lite;
import com.drarenor.chatbi.service.AdtService;
import com.drarenor.chatbi.service.AgileDataEchoService;
import com.drarenor.chatbi.service.DeepSeekService;
import com.drarenor.chatbi.service.TableIndexAugment;
import com.drarenor.chatbi.service.TranslateService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ChatProcess {

    private static final Logger log = LoggerFactory.getLogger(ChatProcess.class);

    @Autowired
    private TranslateService translateService;

    @Autowired
    private AgileDataEchoService agileDataEchoService;

    @Autowired
    private SseSendService sseSendService;

    @Autowired
    private SseSendService4Lite sseSendService4Lite;

    @Autowired
    private AdtService adtService;

    @Autowired
    private DeepSeekService deepSeekService;

    @Resource
    private Executor designPhaseExecutorScrumbi;

    public static Integer MAX_SUMMARY_DATA = 100;

    /**
     * 单轮、多轮问句处理
     * @param question
     * @return
     */
    public JSONObject doProcess(Question question){
        //单轮、多轮问句处理
        JSONObject outPutResult = getOutPutResult(question);
        // Echo reporting applies only to scene answers: the result must carry method "dataflow"
        // and a non-empty "dataflow" array, and only the first element is read.
        if(null != outPutResult && "dataflow".equals(outPutResult.getString("method"))){
            JSONArray jsonArray = outPutResult.getJSONArray("dataflow");
            if (CollectionUtils.isNotEmpty(jsonArray)){
                JSONObject jsonObject = jsonArray.getJSONObject(0);

                //agileDataEcho指令相关:已使用 -> answer
                reportEchoLog(question, jsonObject);
                // 限制JSONObject返回前端内容:answer(url)
                outPutResult.getJSONArray("dataflow").getJSONObject(0).remove("dataEchoParam");
                // Both echo keys are removed only after reportEchoLog has read them from the same
                // first element, so the client gets the answer without the echo parameter and
                // schema; the removal has to stay after the report.
                outPutResult.getJSONArray("dataflow").getJSONObject(0).remove("dataEchoSchema");


            }
        }
        return outPutResult;
    }

    /**
     * Uses the same echo handling as doProcess, but the answer comes from getOutPutResultV2, whose
     * pipeline depends on the product version rather than on the metric/scene race in
     * analyzeSemantics.
     */
    public JSONObject doProcessV2(Question question){
        //单轮、多轮问句处理
        JSONObject outPutResult = getOutPutResultV2(question);
        if(null != outPutResult && "dataflow".equals(outPutResult.getString("method"))){
            JSONArray jsonArray = outPutResult.getJSONArray("dataflow");
            if (CollectionUtils.isNotEmpty(jsonArray)){

                JSONObject jsonObject = jsonArray.getJSONObject(0);
                //agileDataEcho指令相关:已使用 -> answer
                reportEchoLog(question, jsonObject);
                // 限制JSONObject返回前端内容:answer(url)
                outPutResult.getJSONArray("dataflow").getJSONObject(0).remove("dataEchoParam");
                outPutResult.getJSONArray("dataflow").getJSONObject(0).remove("dataEchoSchema");

            }
        }
        return outPutResult;
    }


    /**
     * 指标结果校验
     * @param question
     * @return
     */
    public JSONObject metricValidation(Question question){
        // Validation is always run as a single-turn question; doMetricValidation sets that flag
        // before running the pipeline.
        return doMetricValidation(question);
    }

    /**
     * Converts the two echo keys into typed objects and sends each one that is present, passing on
     * the question's token and routerKey. Any exception, in conversion or in the service call, is
     * logged and swallowed, so a reporting failure never changes the chat reply.
     */
    private void reportEchoLog(Question question, JSONObject outPutJson) {
        log.info("dataflow 上报agileDataEcho日志");
        String routerKey = question.getRouterKey();
        String token = question.getToken();
        try {
            AgileDataEchoParam dataEchoParam = outPutJson.getObject("dataEchoParam", AgileDataEchoParam.class);
            AgileDataEchoSchema dataEchoSchema = outPutJson.getObject("dataEchoSchema", AgileDataEchoSchema.class);

            if (dataEchoParam != null) {
                agileDataEchoService.agileDataEchoLog(dataEchoParam, token, routerKey);
            }
            if (dataEchoSchema != null) {
                agileDataEchoService.agileDataEchoSchema(dataEchoSchema, token, routerKey);
            }
        } catch (Exception e) {
            log.error("ChatResultVo 上报agileDataEcho日志报错：{} ", e.getMessage());
        }

    }

    /**
     * The single-turn path logs the output trace from processSingleDialogue and returns its result
     * as is. The multi-turn path rewrites the question, logs the rewrite trace, runs
     * analyzeSemantics, and merges both sets of traces into the returned object.
     */
    private JSONObject getOutPutResult(Question question) {
        if (!question.isMultiDialogue()){//单轮
            JSONObject jsonObject = processSingleDialogue(question);
            LogRecordUtil.recordLog((List<Map<String, Output>>) jsonObject.get("outputTrace"));
            return jsonObject;
        }
        //多轮
        assemblyContext(question);
        // These traces come from the rewrite pipeline. They are logged now and later placed ahead
        // of the analysis traces, so the merged lists show the rewrite steps first.
        List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
        List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
        LogRecordUtil.recordLog(outputTrace);
        JSONObject jsonObject = analyzeSemantics(question);
        // analyzeSemantics returns an empty object when a pool task fails. The reply then carries
        // only the two trace lists and no "method" key, so doProcess skips echo handling.
        if (jsonObject.isEmpty()){
            log.error("解析语义异常");
            jsonObject = new JSONObject();
        }
        // getOrDefault supplies an empty list when the analysis result has no trace key, so
        // nothing is appended in that case.
        timeTrace.addAll((List<Map<String, String>>) jsonObject.getOrDefault("timeTrace", new ArrayList<>()));
        outputTrace.addAll((List<Map<String, Output>>) jsonObject.getOrDefault("outputTrace", new ArrayList<>()));
        jsonObject.put("timeTrace", timeTrace);
        jsonObject.put("outputTrace", outputTrace);
        return jsonObject;
    }

    /**
     * Multi-turn V2 rewrites the question exactly as getOutPutResult does, but then runs the V2
     * single-dialogue path instead of analyzeSemantics, and merges traces the same way.
     */
    private JSONObject getOutPutResultV2(Question question) {
        if (!question.isMultiDialogue()){//单轮
            JSONObject jsonObject = processSingleDialogueV2(question);
            LogRecordUtil.recordLog((List<Map<String, Output>>) jsonObject.get("outputTrace"));
            return jsonObject;
        }
        //多轮
        assemblyContext(question);
        List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
        List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
        LogRecordUtil.recordLog(outputTrace);
        JSONObject jsonObject = processSingleDialogueV2(question);
        if (jsonObject.isEmpty()){
            log.error("解析语义异常");
            jsonObject = new JSONObject();
        }
        timeTrace.addAll((List<Map<String, String>>) jsonObject.getOrDefault("timeTrace", new ArrayList<>()));
        outputTrace.addAll((List<Map<String, Output>>) jsonObject.getOrDefault("outputTrace", new ArrayList<>()));
        jsonObject.put("timeTrace", timeTrace);
        jsonObject.put("outputTrace", outputTrace);
        return jsonObject;
    }

    /**
     * Sets multiDialogue to false on the caller's own Question object. It then returns the
     * validation pipeline's whole output context, not only its finalResult.
     */
    private JSONObject doMetricValidation(Question question) {
        question.setMultiDialogue(false);
        return processSingleDialogue4Validation(question);
    }


    /**
     * Submits the scene and metric pipelines to two separate pools before waiting on either, so
     * both run at once. The metric answer is always awaited first. The scene answer is awaited
     * only when the rules need it. Each future yields {timeTrace, outputTrace, result}, and the
     * chosen one is logged and wrapped by buildSceneResult or buildMetricResult.
     */
    private JSONObject analyzeSemantics(Question question) {
        JSONObject jsonObject = new JSONObject();
        try {
            // TtlCallable copies the submitting thread's transmittable thread-local values into
            // the pool thread. The MDC trace id is set from ptxId for this task's logging and
            // cleared in finally, because pool threads are reused. Traces are read inside the
            // worker after its pipeline run, so they describe that run.
            Future<JSONObject> sceneFuture = ThreadPoolManager.getScenePool().submit(TtlCallable.get(() -> {
                try {
                    MdcUtil.setTraceId(question.getPtxId());
                    List<JSONObject> jsonObjects = sceneProcess(question);
                    List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
                    List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
                    JSONObject jsonObject1 = new JSONObject();
                    jsonObject1.put("timeTrace", timeTrace);
                    jsonObject1.put("outputTrace", outputTrace);
                    jsonObject1.put("result", jsonObjects);
                    return jsonObject1;
                } finally {
                    MdcUtil.clear();
                }
            }));

            // The metric task works like the scene task but runs on the metric pool, and its
            // "result" is a single JSONObject rather than a list.
            Future<JSONObject> metricFuture = ThreadPoolManager.getMetricPool().submit(TtlCallable.get(() -> {
                try {
                    MdcUtil.setTraceId(question.getPtxId());
                    JSONObject metricResult = metricProcess(question);
                    List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
                    List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
                    JSONObject jsonObject1 = new JSONObject();
                    jsonObject1.put("timeTrace", timeTrace);
                    jsonObject1.put("outputTrace", outputTrace);
                    jsonObject1.put("result", metricResult);
                    return jsonObject1;
                } finally {
                    MdcUtil.clear();
                }
            }));
            // An exception from this wait, or from the task itself, goes to the outer catch, and
            // the method returns an empty object.
            JSONObject metricProcessResultWithExplain = metricFuture.get();
            JSONObject metricProcessResult = (JSONObject) metricProcessResultWithExplain.getOrDefault("result", new JSONObject());
            Integer code = metricProcessResult.getInteger("code");
            // Routing order: an explicit method of "metric" or "dataflow" wins. Next comes a
            // metric answer resolved by rules, then a usable scene answer, with the metric answer
            // as the fallback. A noMetricUseGptFlag of any value blocks the rule-resolved metric
            // shortcut.
            Integer noMetricUseGptFlag = metricProcessResult.getInteger("noMetricUseGptFlag");
            /**
             * 1. 指标disable
             */
            if ("metric".equals(question.getMethod())){
                // When the metric answer is forced, the scene future keeps running and its result
                // is never read.
                LogRecordUtil.recordLog((List<Map<String, Output>>)metricProcessResultWithExplain.getOrDefault("outputTrace", new ArrayList<>()));
                return buildMetricResult(metricProcessResultWithExplain);
            }
            /**
             * 2. 场景disable
             */
            if ("dataflow".equals(question.getMethod())){
                // When the scene answer is forced, a failed scene task is only logged and leaves
                // an empty object. The reply then has an empty "dataflow" list and null traces.
                JSONObject sceneProcessResultWithExplain = new JSONObject();
                try {
                    sceneProcessResultWithExplain = sceneFuture.get();
                } catch (Exception e) {
                    log.error("场景线程池执行失败:{}", e);
                }
                LogRecordUtil.recordLog((List<Map<String, Output>>)sceneProcessResultWithExplain.getOrDefault("outputTrace", new ArrayList<>()));
                return buildSceneResult(sceneProcessResultWithExplain);
            }

            /**
             * 3. 指标走规则能解析出来
             */
            if (Objects.nonNull(code)
                    && (ChatResult4MetricCode.GRAPH.getCode() == code
                    || ChatResult4MetricCode.APP.getCode() ==  code) && Objects.isNull(noMetricUseGptFlag)){
                // A metric code equal to GRAPH's or APP's code, with no flag, returns the metric
                // answer without ever waiting for the scene task.
                LogRecordUtil.recordLog((List<Map<String, Output>>)metricProcessResultWithExplain.getOrDefault("outputTrace", new ArrayList<>()));
                return buildMetricResult(metricProcessResultWithExplain);
            }

            /**
             * 4. 场景方案
             */
            JSONObject sceneProcessResultWithExplain = new JSONObject();
            // This wait is tolerant in the same way as the forced-scene branch: a scene failure is
            // logged, the result list comes out empty, and the decision falls through to the
            // metric answer.
            try {
                sceneProcessResultWithExplain = sceneFuture.get();
            } catch (Exception e) {
                log.error("场景线程池执行失败:{}", e);
            }
            List<JSONObject> sceneProcessResult = (List<JSONObject>) sceneProcessResultWithExplain.getOrDefault("result", new ArrayList<>());
            Boolean sceneResult = false;
            Boolean sceneNoPermission = false;
            // With no scene result, both flags stay false and the metric answer is returned at the
            // end.
            if (CollectionUtils.isEmpty(sceneProcessResult)) {
                log.warn("老场景异常：{}", sceneProcessResultWithExplain);
            }else {
                sceneNoPermission = sceneProcessResult.get(0).getBoolean("scenePermission");
                sceneResult = CollectionUtils.isNotEmpty(sceneProcessResult.get(0).getJSONArray("scenes"));
                // A targetSize above 1 counts as a scene hit even when "scenes" is empty. For
                // example, targetSize 2 with no scenes still returns the scene answer, while
                // targetSize 1 depends on the scenes array alone.
                Integer targetSize = sceneProcessResult.get(0).getInteger("targetSize");
                if (Objects.nonNull(targetSize) && targetSize > 1){
                    sceneResult = true;
                }
            }

            // The scene answer wins when scenes were found, several targets matched, or
            // scenePermission is true; otherwise the metric answer is the fallback.
            if (sceneResult || sceneNoPermission) {
                LogRecordUtil.recordLog((List<Map<String, Output>>)sceneProcessResultWithExplain.getOrDefault("outputTrace", new ArrayList<>()));
                return buildSceneResult(sceneProcessResultWithExplain);
            }
            LogRecordUtil.recordLog((List<Map<String, Output>>)metricProcessResultWithExplain.getOrDefault("outputTrace", new ArrayList<>()));
            return buildMetricResult(metricProcessResultWithExplain);
        } catch (Exception e) {
            log.error("线程池执行异常{}",e);
            return jsonObject;
        }

    }

    /**
     * Chooses the streaming metric pipeline when isIfStream is set and the plain one otherwise. It
     * returns the pipeline's finalResult, which fastjson's getJSONObject gives as null when the
     * key is absent.
     */
    private JSONObject metricProcess(Question question) {
        Output output;
        if (question.isIfStream()){
            output = Strategy.METRIC_STREAM.getPipeline().accept("question", question);
        }else {
            output = Strategy.METRIC.getPipeline().accept("question", question);
        }
        return output.getOutputContext().getJSONObject("finalResult");
    }


    /**
     * Wraps the single finalResult in a one-element list so it matches the list shape stored under
     * "dataflow" by buildSceneResult.
     */
    private List<JSONObject> sceneProcess(Question question) {
        //老场景
        Output output = Strategy.BALANCE.getPipeline().accept("question", question);
        return Collections.singletonList(output.getOutputContext().getJSONObject("finalResult"));
    }

    /**
     * Runs the same BALANCE pipeline as sceneProcess and returns the same one-element list.
     */
    private List<JSONObject> metricSceneMixProcess(Question question) {
        //老场景
        Output output = Strategy.BALANCE.getPipeline().accept("question", question);
        return Collections.singletonList(output.getOutputContext().getJSONObject("finalResult"));
    }

    /**
     * Runs the BALANCE multi-question pipeline and reads the rewritten question from
     * finalResult.finallyQuestion. It then fills three fields on the Question:
     * originFinallyQuestion keeps the untranslated rewrite, originMessage keeps the user's text,
     * and message becomes the rewrite. An empty rewrite falls back to the current message at each
     * step.
     */
    private void assemblyContext(Question question){

        JSONObject outputContext = Strategy.BALANCE.getMultiQuestionPipeline().accept("question", question).getOutputContext();

        String finallyQuestion = outputContext.getJSONObject("finalResult").getString("finallyQuestion");
        //更改问句 originFinallyQuestion:保留参考问句 originMessage:保留原生问句(用于记录本轮问句) message:生成问句（是参考问句，也就是将语义为一个完整的句子）
        question.setOriginFinallyQuestion(StringUtils.isNotEmpty(finallyQuestion) ? finallyQuestion : question.getMessage());
        // Only the copy that goes into message is passed through zh2Hant for zh_TW.
        // originFinallyQuestion was set just before, so it keeps the rewrite as it came from the
        // pipeline.
        if ("zh_TW".equals(question.getLocale()) && StringUtils.isNotEmpty(finallyQuestion)){
            finallyQuestion = translateService.zh2Hant(finallyQuestion);
        }
        // originMessage must be saved before message is overwritten. When the rewrite is empty,
        // message, originMessage and originFinallyQuestion all end up as the user's original text.
        question.setOriginMessage(question.getMessage());
        question.setMessage(StringUtils.isNotEmpty(finallyQuestion) ? finallyQuestion : question.getMessage());

    }

    private JSONObject processSingleDialogue(Question question) {

        /**
         * 1. question参数有调试模式, 走相关调试模式
         * 2. question参数有sceneCode|targetId, 直接返回
         *      if -> 具体就是1、2会直接走老场景，1的入参可能有各种调试参数：dataFlow、metricFlow
         * 3. question参数有metricIdList|调试模式 ||  method是metric,直接返回,
         * 4. 都不具备走分析模块（分析模块要去走不同的线程池根据结果去判断，是指标还是场景）
         */
        String debug = question.getDebugMode();
        // The rule checks below run in order, so a question that carries both a sceneCode and a
        // metricIdList takes the scene path of rules 1–2 and never reaches rule 3.
        String sceneCode = question.getSceneCode();
        String targetId = question.getTargetId();
        List<String> metricIds = question.getMetricIdList();

        //指令1 有debug模式(与场景分析结果无关)
        if (StringUtils.isNotEmpty(debug) && (debug.equals(DebugMode.PARAM.getCode()) || debug.equals(DebugMode.PR_PARAM.getCode()) || debug.equals(DebugMode.DEBUG.getCode()))
                //指令2 有场景code、targetId(与场景分析结果无关)
                || StringUtils.isNotEmpty(sceneCode) || StringUtils.isNotEmpty(targetId)
                || "dataflow".equals(question.getMethod())){
            // Rules 1 and 2 run the pipeline of the question's own strategy rather than a fixed
            // Strategy value.
            Output output = question.getStrategy().getPipeline().accept("question", question);
            if (!Objects.isNull(output.getOutputContext().getJSONObject("finalResult"))) {
                //结果带有autoChoiceScene时，切换为DEBUG模式重新执行一次流程
                Integer autoChoiceScene = output.getOutputContext().getJSONObject("finalResult").getInteger("autoChoiceScene");
                // If autoChoiceScene has any value, debugMode is switched to DEBUG on the question
                // and the same pipeline runs again. Only the second run's finalResult is returned,
                // and the debugMode change stays on the caller's Question object.
                if (!Objects.isNull(autoChoiceScene)){
                    question.setDebugMode(DebugMode.DEBUG.getCode());
                    Output autoChoiceSceneOutput = question.getStrategy().getPipeline().accept("question", question);
                    List<JSONObject> jsonObjects = Collections.singletonList(autoChoiceSceneOutput.getOutputContext().getJSONObject("finalResult"));
                    List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
                    List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("timeTrace", timeTrace);
                    jsonObject.put("outputTrace", outputTrace);
                    jsonObject.put("result", jsonObjects);
                    return buildSceneResult(jsonObject);
                }
            }

            // When there is no autoChoiceScene, or no finalResult at all, the first run's
            // finalResult (possibly null) becomes the single dataflow entry.
            List<JSONObject> jsonObjects = Collections.singletonList(output.getOutputContext().getJSONObject("finalResult"));
            List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
            List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("timeTrace", timeTrace);
            jsonObject.put("outputTrace", outputTrace);
            jsonObject.put("result", jsonObjects);
            return buildSceneResult(jsonObject);

        }
        //指令3 有指标id、有方法参数、有debug模式(debug指标) (与分析场景结果无关)
        if (CollectionUtils.isNotEmpty(metricIds) || (StringUtils.isNotEmpty(debug) && debug.equals(DebugMode.DEBUG_METRIC.getCode()))
                || "metric".equals(question.getMethod())){
            // Rule 3 covers explicit metric ids, the DEBUG_METRIC debug code, or method "metric".
            // The metric pipeline runs on the calling thread, not on the metric pool, and the
            // answer is wrapped by buildMetricResult.
            JSONObject metricProcessResult = metricProcess(question);
            List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
            List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("timeTrace", timeTrace);
            jsonObject.put("outputTrace", outputTrace);
            jsonObject.put("result", metricProcessResult);
            return buildMetricResult(jsonObject);
        }
        /**
         * 4. 都不具备走分析模块（分析模块要去走不同的线程池根据结果去判断，是指标还是场景）
         */
        return analyzeSemantics(question);
    }

    /**
     * The flagship product version runs the DATASET pipeline; any other version, including a null
     * one, runs METRIC_SCENE_MIX. The single finalResult and the traces are then shaped by
     * buildMixResult, which reads the method that the pipeline itself reported.
     */
    private JSONObject processSingleDialogueV2(Question question) {
        Output output;
        if (ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(question.getProductVersion())){
            output = Strategy.DATASET.getPipeline().accept("question", question);
        }else {
            output = Strategy.METRIC_SCENE_MIX.getPipeline().accept("question", question);

        }
        // Wrapping finalResult in a one-element list lets buildMixResult read the chosen method
        // from element 0.
        List<JSONObject> jsonObjects = Collections.singletonList(output.getOutputContext().getJSONObject("finalResult"));
        List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
        List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
        LogRecordUtil.recordLog(outputTrace);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("timeTrace", timeTrace);
        jsonObject.put("outputTrace", outputTrace);
        jsonObject.put("result", jsonObjects);
        return buildMixResult(jsonObject);

    }

    /**
     * Returns the whole output context instead of finalResult, so callers see every key the
     * validation pipeline set.
     */
    private JSONObject processSingleDialogue4Validation(Question question) {
        Output output = Strategy.METRIC_SCENE_MIX_4_VALIDATION.getPipeline().accept("question", question);
        return output.getOutputContext();

    }

    /**
     * Puts the "result" list under "dataflow", or an empty list when the key is missing. Traces
     * are copied unchanged and can be null.
     */
    private JSONObject buildSceneResult(JSONObject jsonObject) {
        JSONObject result = new JSONObject();
        result.put("method", "dataflow");
        result.put("dataflow", jsonObject.getOrDefault("result", new ArrayList<>()));
        result.put("timeTrace", jsonObject.get("timeTrace"));
        result.put("outputTrace", jsonObject.get("outputTrace"));

        return result;
    }

    /**
     * Stores the metric result object under "metric"; getJSONObject gives null when the source has
     * no "result". Traces are copied unchanged.
     */
    private JSONObject buildMetricResult(JSONObject jsonObject) {
        JSONObject result = new JSONObject();
        result.put("method", "metric");
        result.put("metric", jsonObject.getJSONObject("result"));
        result.put("timeTrace", jsonObject.get("timeTrace"));
        result.put("outputTrace", jsonObject.get("outputTrace"));

        return result;
    }

    /**
     * Expects a non-empty "result" list whose first element is a JSONObject carrying "method". For
     * "metric" or "dataset", matched without regard to case, that single object is stored under a
     * key spelled like the method string. Any other method stores the whole list under "dataflow".
     */
    private JSONObject buildMixResult(JSONObject jsonObject) {
        JSONObject result = new JSONObject();
        List<Object> mixRes = (List<Object>) jsonObject.getOrDefault("result", new ArrayList<>());
        JSONObject resObject = (JSONObject)mixRes.get(0);
        result.put("method", resObject.getString("method"));
        // Example: method "dataset" gives {"method":"dataset","dataset":{…}}, while method
        // "dataflow" gives {"method":"dataflow","dataflow":[{…}]}.
        if (result.getString("method").equalsIgnoreCase("metric")
                || result.getString("method").equalsIgnoreCase("dataset")){
            result.put(result.getString("method"), mixRes.get(0));
        }else {
            result.put("dataflow", mixRes);
        }
        result.put("timeTrace", jsonObject.get("timeTrace"));
        result.put("outputTrace", jsonObject.get("outputTrace"));

        return result;
    }

    public JSONObject tesGpt(Question question){
        // Runs the test GPT pipeline and returns its "V2NL2SQL" object instead of a finalResult.
        Output output = PipelineFactory.TEST_GPT_PIPELINE.accept("question", question);
        //获取最终结果
        return output.getOutputContext().getJSONObject("V2NL2SQL");
    }

    /**
     * Builds a one-off Question fixed to provider RH and model GPT3_5_TURBO. The context carries
     * maxToken 4096, today's date and the prompt as user_requirement, and the executor runs the
     * function-generation prompt on it.
     */
    public ResultBean<String> generatingFunctionByGpt(String prompt) {
        Question question = new Question();
        question.setMessage(prompt);
        question.setGptProvider(GPT_PROVIDER.RH);
        question.setGptModel(GPT_MODEL.GPT3_5_TURBO);
        JSONObject context = new JSONObject();
        context.put("maxToken", 4096);
        context.put("question", question);
        context.put("currentDate", formatDate(new Date()));
        context.put("user_requirement", prompt);
        Output output = ExecutorFactory.CALL_GPT_WITH_GENERATE_FUNCTION_PROMPT.doProcess(context);
        JSONObject res = output.getOutputContext().getJSONObject("DesignJs");
        String error = output.getOutputContext().getString("NOT_JSON_promptsDesignJs");
        // A missing "DesignJs" object counts as failure. The fail message is taken from
        // "NOT_JSON_promptsDesignJs" and can itself be null. On success only the "reply" string is
        // returned.
        if (Objects.isNull(res)) {
            return ResultBean.fail(error);
        }
        String reply = res.getString("reply");
        return ResultBean.ok(reply);
    }

    private String formatDate(Date date) {
        // A new SimpleDateFormat is created on every call because that class is not thread-safe
        // and this bean serves concurrent requests; the output looks like "2024-01-31".
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public List<JSONObject> doProcessDemo(QuestionDemo question){
        // Runs the demo question's own strategy pipeline and returns its finalResult as a
        // one-element list.
        Output output = question.getStrategy().getPipeline().accept("question", question);
        return Collections.singletonList(output.getOutputContext().getJSONObject("finalResult"));
    }

    /**
     * 解析语义
     * @param question
     * @return
     */
    public List<JSONObject> doProcessLite(QuestionLite question){
        // Runs the lite question's own strategy pipeline; doProcess4LiteStream reads element 0 of
        // the returned list.
        Output output = question.getStrategy().getPipeline().accept("question", question);
        return Collections.singletonList(output.getOutputContext().getJSONObject("finalResult"));
    }

    /**
     * 解析语义
     * @param question
     * @return
     */
    public List<JSONObject> doProcessLiteV2(QuestionLite question){
        // Delegates unchanged to doProcessLite; doProcess4LiteStream calls this entry point.
        return doProcessLite(question);
    }

    /**
     * 场景主流程2.0
     * @param question
     * @return
     */
    public ResultBeanExtra<JSONObject> doProcess4StreamV2(Question question){
        // Runs doProcessV2, moves the traces out of the payload, sends the envelope over SSE, and
        // returns it. The finally block completes and removes the emitter even when processing
        // throws, and the exception still propagates.
        try {
            JSONObject chatResult = doProcessV2(question);
            // The traces are taken before being removed from chatResult, so they can be attached
            // to the envelope instead of the payload.
            List<Map<String, String>> timeTrace =(List<Map<String, String>>) chatResult.get("timeTrace");
            List<Map<String, Output>> outputTrace = (List<Map<String, Output>>) chatResult.get("outputTrace");
            chatResult.remove("timeTrace");
            chatResult.remove("outputTrace");

            // Traces are attached only when question.isTimeTrace or isExplain asks for them.
            ResultBeanExtra<JSONObject> res = ResultBeanExtra.ok(chatResult)
                    .withTimeTrace(question.isTimeTrace(), timeTrace).withExplain(question.isExplain(), outputTrace);

            sseSendService.sendResult(question, JSONObject.toJSONString(res));
            return res;
        } finally {
            // The emitter is looked up in SseContext, so it has to be completed before cleanUpChat
            // removes this chat's entry.
            if (Objects.nonNull(SseContext.getSseEmitter(question.getId()))) {
                SseContext.getSseEmitter(question.getId()).complete();
            }
            SseContext.cleanUpChat(question.getId());
        }
    }


    /**
     * 数据解析（demo数据）
     *
     * @param snapshotId  快照id
     * @param token       用户token
     * @param routerKey   用户routerKey
     * @param locale      用户语言
     * @param userPromptList  用户提示词
     * @return
     */
    public ResultBean<JSONObject> dataAnalysisDemo(String snapshotId, String token, String routerKey, String locale, List<String> userPromptList) {
        // Fails early when the snapshot lookup gives null or an empty object. Otherwise it builds
        // a template context from the formatted snapshot, today's date and the optional admin
        // rules, renders "DataExplain" as the user message, and calls DeepSeek.
        JSONObject result = new JSONObject();
        JSONObject adtSnapshotInfo = adtService.querySnapshotInfo(token, routerKey, snapshotId);
        if(Objects.isNull(adtSnapshotInfo) || adtSnapshotInfo.isEmpty()) {
            return ResultBean.fail("根据快照ID查询快照信息为空");
        }
        log.info("dataAnalysisDemo get adtSnapshotInfo :{}", adtSnapshotInfo);
        JSONObject snapshotData = new JSONObject();
        snapshotData.put("snapshotData", JSONUtils.buildFormattedString(adtSnapshotInfo));
        snapshotData.put("currentDate", formatDate(new Date()));
        // Rules are numbered from 1. For example, ["a","b"] gives "1、a\n" plus a line separator,
        // then "2、b\n" plus a line separator.
        if(CollectionUtils.isNotEmpty(userPromptList)) {
            StringBuilder adminRule = new StringBuilder();
            for (int i = 0; i < userPromptList.size(); i++) {
                adminRule.append((i + 1) + "、").append(userPromptList.get(i) + "\n" + System.lineSeparator());
            }
            snapshotData.put("adminRule", adminRule);
        }
        try {
            JSONObject jsonObject = deepSeekService.callDeepSeek(userMessage(snapshotData, "DataExplain"));
            // A reply that is null, empty or has no "content" key is a failure. Otherwise "think"
            // becomes reason and "content" becomes data.
            if(Objects.isNull(jsonObject) || jsonObject.isEmpty() || !jsonObject.containsKey("content")) {
                return ResultBean.fail("调用大模型结果为空");
            }
            result.put("reason", jsonObject.getString("think"));
            result.put("data", jsonObject.getString("content"));
        } catch (Exception e) {
            // Exceptions from the model call are only logged: the method still returns ok, and
            // result holds whatever keys were set before the error, possibly none.
            log.error("dataAnalysisDemo gptResult error:{}", e);
        }
        return ResultBean.ok(result);
    }

    private String userMessage(JSONObject context, String name) {
        // Renders the named template from the "prompts" group with the context. Unlike
        // systemMessage, it never switches to "prompts_ground".
        return SpringContextUtil.getBean(TemplateLocalFileBroker.class).get("prompts", name).getContent(context);
    }

    /**
     * Builds the "data_insight" template context: date, raw result data, question, a region label
     * and a language label chosen from locale. The user message repeats the question, the result
     * set and the language label. The summary is the "data" field of the executor's JSON reply.
     */
    public String resultAnalysis(DataAnalysisReq req, String locale) throws BussinessException {
        JSONObject context = new JSONObject();
        context.put("currentDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        context.put("QueryData", req.getResultData());
        context.put("userQuestion", req.getQuestion());
        context.put("questionRegion", "zh_TW".equals(locale) ? "臺灣" : "大陆");
        context.put("locale_zh", "zh_TW".equalsIgnoreCase(locale) ? "繁体中文" : "简体中文");


        // The locale check here ignores case, while the questionRegion check above uses an exact
        // "zh_TW" match.
        String user = "用户问句:" + req.getQuestion() + "\n" + "结果集:" +JSONObject.toJSONString(req.getResultData()) + "\n" +
                "语言别："+ ("zh_TW".equalsIgnoreCase(locale) ? "繁体中文" : "简体中文");

        //从data对象中获取data数组
        JSONArray data = JSONObject.parseObject(req.getResultData()).getJSONArray("data");
        // dataSize gives the template the row count of the result set's "data" array; for example,
        // three rows give dataSize 3.
        context.put("dataSize",data.size());
        try {
            // 兼容测试的mock
            if (MockGptQuestion.allQuestion().contains(req.getQuestion())){
                // For known test questions, a canned summary is returned only when a hit from the
                // MOCK retrieval has "1" in _source.mock. Any failure in this lookup is logged and
                // falls through to the real model call.
                try {
                    List<String> mock = Optional.ofNullable(Retrieve.MOCK.retrieveSentence("mock"))
                            .map(temps -> temps.getJSONObject("hits").getJSONArray("hits").stream()
                                    .map(hit -> ((JSONObject) hit).getJSONObject("_source").getString("mock"))
                                    .collect(Collectors.toList()))
                            .orElse(null);
                    if (CollectionUtils.isNotEmpty(mock) && mock.contains("1")) {
                        return MockGptQuestion.getResultByQuestionAndType(req.getQuestion(), "result_summary");
                    }
                }catch (Exception e){
                    log.error("mock失败");
                }
            }

            // Any failure in the call or in parsing the reply is rethrown as BussinessException
            // with a fixed message.
            String res = ExecutorFactory.DATA_INSIGHT.callGpt(null, systemMessage(context, "data_insight"), user, null, 4000, "0.7", Pipeline.getUserToken());
            JSONObject jsonObject = JSONObject.parseObject(res);
            return jsonObject.getString("data");
        } catch (Exception e) {
            throw new BussinessException("结果总结异常");
        }
    }

    public List<String> questionsRecommended(QuestionRecommendTReqDto req, String token, String locale) throws BussinessException {
        // The request DTO is the only context input. An executor failure is logged and null is
        // returned, so callers have to tell null apart from an empty list.
        JSONObject context = new JSONObject();
        context.put("questionRecommendTReqDto", req);
        try {
            Output output = ExecutorFactory.CALL_GPT_WITH_AUTO_COMPLETE_PROMPT.doProcess(context);
            return (List<String>) output.getOutputContext().getObject("recommendationQuestions",List.class);
        } catch (Exception e) {
            log.error("questionsRecommended异常：{}",e);
            return null;
        }
    }
    /**
     * Picks the template group and renders the named template with the context. The given type is
     * replaced by "prompts_ground" only when the ground deployment is "local" and
     * enableCustomModel is not exactly "true"; for example, "local" with "false" uses
     * "prompts_ground".
     */
    public String systemMessage(JSONObject context, String name, String type) {
        ModelConfig modelConfig = SpringContextUtil.getBean(ModelConfig.class);
        GroundModelConfig groundModelConfig = SpringContextUtil.getBean(GroundModelConfig.class);
        String enableCustomModel = modelConfig.getEnableCustomModel();
        //本地部署ground，走该模板,低代码(自定义gpt)不走该模板
        if ("local".equals(groundModelConfig.getGroundDeployment()) && !"true".equals(enableCustomModel)){
            //模板划分prompts、prompts_ground
            type = "prompts_ground";
        }
        return SpringContextUtil.getBean(TemplateLocalFileBroker.class).get(type, name).getContent(context);
    }

    public String systemMessage(JSONObject context, String name) {
        // Defaults to the "prompts" group, still subject to the ground-deployment switch above.
        return systemMessage(context, name, "prompts");
    }

    /**
     * Sends the whole request list as JSON in the user message, with the
     * "businessTypeIdentification" template rendered from an empty context. It maps each
     * fieldSchema item of the reply to its businessType and name.
     */
    public List<BusinessCreateResDto> createBusiness(List<BusinessCreateReqDto> req) throws BussinessException {
        JSONObject context = new JSONObject();
        JSONArray fieldSchema;
        try {
            String gptRes = ExecutorFactory.BUSINESSTYPE_IDENTIFICATION.callGpt(null, systemMessage(context, "businessTypeIdentification"), JSONObject.toJSONString(req), null, 4000, null, Pipeline.getUserToken());
            JSONObject jsonObject = JSONObject.parseObject(gptRes);
            fieldSchema = jsonObject.getJSONArray("fieldSchema");
        } catch (Exception e) {
            log.error("业务类型生成异常", e);
            return null;
        }
        // An absent or empty fieldSchema gives an empty list, while a failed call or a reply that
        // cannot be parsed gives null just above.
        if(CollectionUtils.isEmpty(fieldSchema)){
            return new ArrayList<>();
        }
        List<BusinessCreateResDto> res = new ArrayList<>();
        for(Object o : fieldSchema){
            BusinessCreateResDto businessCreateResDto = new BusinessCreateResDto();
            // Each item is serialized and parsed again, so any item shape that fastjson can turn
            // into an object gives a JSONObject here.
            JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(o));
            businessCreateResDto.setBusinessType(jsonObject.getString("businessType"));
            businessCreateResDto.setName(jsonObject.getString("name"));
            res.add(businessCreateResDto);
        }
        return res;
    }

    /**
     * When history is present, it merges the history's metric and entity names and module
     * subsystems into the "TableIndexAugment" template context. It then asks the model for
     * metrics, entities and modules for the dataset and its field schemas. It returns null on any
     * failure.
     */
    public DatasetExtInfoDto doCreateExtInfo(ExtInfoCreateReqDto req) {
        JSONObject context = new JSONObject();
        // This is the map held by Constants.systemModels, not a copy, so the puts below change
        // that shared map for every later call as well.
        Map<String, List<String>> systemModels = Constants.systemModels;
        JSONObject jsonObject;
        try {
            if (CollectionUtils.isNotEmpty(req.getHistryExtInfo())) {
                // Metric names are collected from every history entry that has any and are
                // deduplicated; entity names below follow the same rule.
                Set<String> metric_names = new HashSet<>(req.getHistryExtInfo().stream()
                        .filter(his -> CollectionUtils.isNotEmpty(his.getMetrics()))
                        .flatMap(his -> his.getMetrics().stream())
                        .collect(Collectors.toList()));
                Set<String> entity_names = new HashSet<>(req.getHistryExtInfo().stream()
                        .filter(his -> CollectionUtils.isNotEmpty(his.getEntities()))
                        .flatMap(his -> his.getEntities().stream())
                        .collect(Collectors.toList()));

                for (DatasetExtInfoDto datasetExtInfoDto : req.getHistryExtInfo()) {
                    if (CollectionUtils.isNotEmpty(datasetExtInfoDto.getModules())) {
                        List<ModuleDto> modules = datasetExtInfoDto.getModules();
                        for (ModuleDto module : modules) {
                            // A known module gets the union of its stored and new subsystems,
                            // deduplicated through a HashSet, so order is not kept. For example,
                            // [a,b] merged with [b,c] gives some order of a, b, c.
                            if (CollectionUtils.isNotEmpty(systemModels.get(module.getName()))) {
                                Set<String> sub_systems_distinct = new HashSet<>();
                                List<String> sub_systems_org = systemModels.get(module.getName());
                                List<String> sub_systems_new = module.getSubsystems();
                                sub_systems_distinct.addAll(sub_systems_org);
                                sub_systems_distinct.addAll(sub_systems_new);
                                systemModels.put(module.getName(), new ArrayList<>(sub_systems_distinct));
                            } else {
                                // An unknown module is stored with the module's own subsystem list
                                // object.
                                systemModels.put(module.getName(), module.getSubsystems());
                            }
                        }
                    }
                }

                // The metric and entity keys are set only when non-empty, while "modules" is set
                // whenever history exists.
                if (CollectionUtils.isNotEmpty(metric_names)) {
                    context.put("metric_names", TableIndexAugment.convertMetricNames(metric_names));
                }
                if (CollectionUtils.isNotEmpty(entity_names)) {
                    context.put("entity_names", TableIndexAugment.convertEntityNames(entity_names));
                }
                context.put("modules", TableIndexAugment.convertModules(systemModels));
            }

            // The user message holds the dataset's id, name and description, plus each field
            // schema reduced to name, title and description.
            JSONObject param = new JSONObject();
            param.put("datasetId", req.getDatasetId());
            param.put("datasetName", req.getDatasetName());
            param.put("datasetDesc", req.getDatasetDesc());

            JSONArray jsonArray = new JSONArray();
            for (BusinessCreateReqDto fieldSchema : req.getFieldSchemas()) {
                JSONObject fieldSchemaParam = new JSONObject();
                fieldSchemaParam.put("name", fieldSchema.getName());
                fieldSchemaParam.put("title", fieldSchema.getTitle());
                fieldSchemaParam.put("description", fieldSchema.getDescription());
                jsonArray.add(fieldSchemaParam);
            }
            param.put("fieldSchemas", jsonArray);
            String gptRes = ExecutorFactory.TABLE_INDEX_AUGMENT.callGpt(null, systemMessage(context, "TableIndexAugment"), JSONObject.toJSONString(param), null, 4000, null, Pipeline.getUserToken());
            jsonObject = JSONObject.parseObject(gptRes);
        } catch (Exception e) {
            log.error("扩展信息生成异常", e);
            // Any failure while merging, building the message or calling the model returns null,
            // so callers never get partial extension info.
            return null;
        }

        JSONArray metrics = jsonObject.getJSONArray("metrics");
        JSONArray entities = jsonObject.getJSONArray("entities");
        JSONArray modules = jsonObject.getJSONArray("modules");

        DatasetExtInfoDto res = new DatasetExtInfoDto();
        // A key missing from the reply leaves the matching DatasetExtInfoDto field unset. Metrics
        // and entities keep only each item's "name".
        if(CollectionUtils.isNotEmpty(metrics)){
            res.setMetrics(metrics.stream()
                    .map(metric -> ((JSONObject) metric).getString("name"))
                    .collect(Collectors.toList()));
        }

        if(CollectionUtils.isNotEmpty(entities)) {
            res.setEntities(entities.stream()
                    .map(entity -> ((JSONObject) entity).getString("name"))
                    .collect(Collectors.toList()));
        }

        if(CollectionUtils.isNotEmpty(modules)) {
            // Each module item is serialized and parsed again into a ModuleDto.
            res.setModules(modules.stream()
                    .map(moduleItem -> JSONObject.parseObject(JSONObject.toJSONString(moduleItem), ModuleDto.class))
                    .collect(Collectors.toList()));
        }

        return res;
    }


    /**
     * 高精场景-创建业务类型、高精场景-创建知识点两个接口共用合并
     * 1.异步
     * @param req
     * @return
     */
    public ExtInfoResDto createExtInfo(ExtInfoCreateReqDto req) {
        // Starts business-type creation and extension-info creation at the same time on
        // designPhaseExecutorScrumbi. It then waits for the extension info first and the business
        // types second. Each task returns null on its own failure, and a failed wait is logged and
        // leaves its field unset, so either part can be missing.
        ExtInfoResDto extInfoResDto = new ExtInfoResDto();
        CompletableFuture<List<BusinessCreateResDto>> businessCreateFuture = CompletableFuture.supplyAsync(() -> {
            try {
                // Only field schemas whose type is non-null and equal to 1 are sent for business
                // typing. When none qualify, an empty list is returned without a model call.
                List<BusinessCreateReqDto> collect = req.getFieldSchemas().stream().filter(businessCreateReqDto -> Objects.nonNull(businessCreateReqDto.getType()))
                        .filter(businessCreateReqDto -> 1 == businessCreateReqDto.getType())
                        .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(collect)){
                    return new ArrayList<>();
                }
                return createBusiness(collect);
            } catch (Exception ex) {
                // When an InterruptedException is caught, the thread's interrupt flag is restored
                // before the task returns null.
                if (ex instanceof InterruptedException) {
                    // 处理中断异常
                    Thread.currentThread().interrupt();
                }
                log.error("执行任务时发生异常", ex);
                return null;
            }
        }, designPhaseExecutorScrumbi);

        CompletableFuture<DatasetExtInfoDto> extInfoCreateFuture = CompletableFuture.supplyAsync(() -> {
            try {
                return doCreateExtInfo(req);
            } catch (Exception ex) {
                if (ex instanceof InterruptedException) {
                    // 处理中断异常
                    Thread.currentThread().interrupt();
                }
                log.error("执行任务时发生异常", ex);
                return null;
            }
        }, designPhaseExecutorScrumbi);

        try {
            // Each get blocks until its task finishes. Separate try blocks let one result be
            // stored even if the other wait fails.
            extInfoResDto.setExtInfoDto(extInfoCreateFuture.get());
        } catch (Exception e) {
            log.error("生成扩展信息异常", e);
        }
        try {
            extInfoResDto.setBusinessCreateResDtos(businessCreateFuture.get());
        } catch (Exception e) {
            log.error("生成扩展信息异常", e);
        }
        return extInfoResDto;
    }

    public JSONObject doEasyChat(Question question){
        // Runs the EASY_CHAT pipeline and defaults to a REPLY-coded text answer. Only a
        // GRAPH-coded pipeline result goes on to fetch data through AdtServiceInvoker. The GRAPH
        // code is set on the reply only after that data passes every check.
        Output output = Strategy.EASY_CHAT.getPipeline().accept("question", question);
        JSONObject easyChatResult = output.getOutputContext().getJSONObject("finalResult");
        JSONObject result = new JSONObject();
        result.put("code", ChatResult4MetricCode.REPLY.getCode());
        // A null or empty finalResult gives a fixed text reply.
        if (MapUtils.isEmpty(easyChatResult)){
            result.put("reply", "改语句无法查询，请简化查询问题");
            return result;
        }

        // getIntValue yields 0 when "code" is absent. Any code other than GRAPH's passes the
        // pipeline's reply text through unchanged.
        if (ChatResult4MetricCode.GRAPH.getCode() != easyChatResult.getIntValue("code")){
            result.put("reply", easyChatResult.getString("reply"));
            return result;
        }

        ChatResultMetricVo chatResultMetricVo = JSONObject.parseObject(JSONObject.toJSONString(easyChatResult), ChatResultMetricVo.class);
        result.put("solutionStep", chatResultMetricVo.getSolutionStep());
        result.put("sqlExplain", chatResultMetricVo.getSqlExplain());

        AdtServiceInvoker adtServiceInvoker = SpringContextUtil.getBean(AdtServiceInvoker.class);
        // The solution step, dataset list and display settings come from the pipeline result
        // converted to ChatResultMetricVo. The call passes false, an empty string and the AGENTIC
        // model value.
        JSONObject retrievalData = adtServiceInvoker.autodataGetdata(question.getMessage(),
                chatResultMetricVo.getDatasetList(), chatResultMetricVo.getAppCode(),
                chatResultMetricVo.getSolutionStep(), chatResultMetricVo.getShowDefine(),
                chatResultMetricVo.getDataTag(), question.getToken(), question.getRouterKey(),
                false, "" ,AgileDataModelEnum.AGENTIC.getValue());
        // A missing "queryResult", which getBooleanValue reads as false, counts as a failed query,
        // the same as an explicit false.
        if (Objects.isNull(retrievalData) || !retrievalData.getBooleanValue("queryResult")){
            result.put("reply", "取数异常，查询adt结果为空");
            return result;
        }
        if (retrievalData.getBooleanValue("exceedSummarizeSize")){
            result.put("reply", "取数异常，查询adt超过token量");
            return result;
        }
        if (StringUtils.isEmpty(retrievalData.getString("summarizeData"))) {
            result.put("reply", "取数异常，查询adt数据为空");
            return result;
        }

        // The reply carries the summarized data, snapshot id, interception flag and total count
        // exactly as the data call returned them.
        result.put("data", retrievalData.getString("summarizeData"));
        result.put("snapshotId", retrievalData.getString("snapshotId"));
        result.put("intercepted", retrievalData.get("intercepted"));
        result.put("total" , retrievalData.get("total"));
        result.put("code", ChatResult4MetricCode.GRAPH.getCode());

        return result;
    }

    public List<JSONObject> datasetSearch(Question question){
        // An empty output context gives an empty list; otherwise the list under
        // "dataSets_with_permission" is returned, or an empty list when that key is missing.
        Output output = Strategy.DATASET_SEARCH.getPipeline().accept("question", question);
        if (MapUtils.isEmpty(output.getOutputContext())){
            return new ArrayList<>();
        }
        return (List<JSONObject>) output.getOutputContext().getOrDefault("dataSets_with_permission", new ArrayList<>());
    }

    public JSONObject knowLedgeSearch(Question question){
        // Returns the whole output context of the knowledge pipeline, or a new empty object when
        // the context is null or empty.
        Output output = Strategy.KNOWLEDGE_SEARCH.getPipeline().accept("question", question);
        if (MapUtils.isEmpty(output.getOutputContext())){
            return new JSONObject();
        }
        return output.getOutputContext();
    }

    public void doProcess4LiteStream(QuestionLite req) {
        // Takes the single lite result, strips its traces, and sends it. The last argument tells
        // the sender whether the code equals GRAPH's code; a missing code reads as 0.
        try {
            JSONObject res = doProcessLiteV2(req).get(0);
            res.remove("timeTrace");
            res.remove("outputTrace");
            sseSendService4Lite.sendResult(req.getId(), JSONObject.toJSONString(res), ChatResult4MetricCode.GRAPH.getCode() == res.getIntValue("code"));
        } finally {
            // The emitter is completed and the lite entry removed in finally, so even a failed
            // result ends the SSE stream.
            if (Objects.nonNull(SseContext.getSseEmitter(req.getId()))) {
                SseContext.getSseEmitter(req.getId()).complete();
            }
            SseContext.cleanUpLite(req.getId());
        }
    }

    public List<Map<String, Object>> dimensionConversion(CubeDimensionReq req) throws BussinessException {
        // Sends the whole request as JSON to the "cube_dimension" template, with today's date in
        // the context. It returns the reply's "data" array as a list of maps. Any failure is
        // rethrown as BussinessException.
        JSONObject context = new JSONObject();
        context.put("currentDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        String user = JSONUtils.toJsonString(req);
        try {
            String res = ExecutorFactory.CUBE_DIMENSION.callGpt(null, systemMessage(context, "cube_dimension"), user, null, 4000, "0.1", Pipeline.getUserToken());
            JSONObject jsonObject = JSONObject.parseObject(res);
            return jsonObject.getObject("data", new TypeReference<List<Map<String, Object>>>() {});
        } catch (Exception e) {
            throw new BussinessException("下钻数据转换异常");
        }

    }

    public JSONObject doChatPromptExtract(Question question){
        // The flagship product version uses the V2 extraction pipeline; any other version uses V1.
        // An empty output context gives an empty object; otherwise finalResult is returned, which
        // may be null.
        Strategy strategy = ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(question.getProductVersion())
                ? Strategy.CHAT_PROMPT_EXTRACT_V2 : Strategy.CHAT_PROMPT_EXTRACT_V1;
        Output output = strategy.getPipeline().accept("question", question);
        if (MapUtils.isEmpty(output.getOutputContext())){
            return new JSONObject();
        }
        return output.getOutputContext().getJSONObject("finalResult");
    }

}
