/*
 * Spring REST controller under the "scrumbi" path that exposes chat, search, recommendation,
 * summary, generation and test endpoints. Most handlers follow one pattern: fill a Question with
 * the locale and the request context read from Pipeline's static getters, fall back to the MDC
 * trace id when no ptx id is present, hand the question to ChatProcess, and call Pipeline.clearAll
 * in a finally block. Synchronous answers carry timing and explanation traces, which
 * ResultBeanExtra attaches only when the question's timeTrace or explain flag is set. Streaming
 * chat returns an SseEmitter at once and runs the work on taskExecutorScrumbi, after copying the
 * trace id and locale onto the worker thread.
 */
package com.drarenor.chatbi.controller;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.ResultBean;
import com.drarenor.chatbi.beans.dtos.chart.BusinessCreateReqDto;
import com.drarenor.chatbi.beans.dtos.chart.BusinessCreateResDto;
import com.drarenor.chatbi.beans.dtos.chart.ExtInfoCreateReqDto;
import com.drarenor.chatbi.beans.dtos.chart.ExtInfoResDto;
import com.drarenor.chatbi.beans.dtos.chart.QuestionRecommendTReqDto;
import com.drarenor.chatbi.beans.dtos.easyChat.DataSearchReqDto;
import com.drarenor.chatbi.beans.dtos.easyChat.KnowLedgeSearchReqDto;
import com.drarenor.chatbi.beans.pojos.CubeDimensionReq;
import com.drarenor.chatbi.beans.pojos.DataAnalysisReq;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.beans.pojos.QuestionDemo;
import com.drarenor.chatbi.beans.vos.ResultBeanExtra;
import com.drarenor.chatbi.common.enums.Locale;
import com.drarenor.chatbi.common.util.JSONUtils;
import com.drarenor.chatbi.common.util.MdcUtil;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.ParseFactor;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.loader.RuleFactory;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.factor.rule.RuleType;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.model.Token;
import com.drarenor.chatbi.reasoning.boostEngine.chunk.model.Tokenizer;
import com.drarenor.chatbi.reasoning.constant.Strategy;
import com.drarenor.chatbi.reasoning.executor.extract.EasyConvertorWrapperExecutor;
import com.drarenor.chatbi.reasoning.executor.extract.GeneralConvertorWrapperExecutor;
import com.drarenor.chatbi.reasoning.pipeline.Pipeline;
import com.drarenor.chatbi.reasoning.pipeline.PipelineFactory;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.reasoning.process.ChatProcess;
import com.drarenor.chatbi.reasoning.prompt.TemplateFormatter;
import com.drarenor.chatbi.reasoning.prompt.TemplateLocalFileBroker;
import com.drarenor.chatbi.service.OperateESService;
import com.drarenor.chatbi.service.SseEmitterCallbackComponent;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping("scrumbi")
@Api(value = "ScrumBIController", tags = "1.问数")
public class ScrumBIController {

    private static final Logger log = LoggerFactory.getLogger(ScrumBIController.class);

    /**
     * Every chat, search and generation endpoint delegates its business logic to this service.
     */
    @Resource
    private ChatProcess chatProcess;
    @Resource
    private SseEmitterCallbackComponent sseEmitterCallbackComponent;

    @Resource
    private Executor taskExecutorScrumbi;

    @Resource
    private OperateESService operateESService;

    /**
     * Chat entry point that answers synchronously when closeStream is set and otherwise streams
     * over server-sent events. Both paths prepare the question the same way before they branch.
     */
    @PostMapping("/stream/chat")
    @ApiOperation(value = "对话")
    public Object doChat4StreamV2(
            @RequestBody Question question,
            @RequestHeader(value = "locale", required = false) String locale) {
        log.info("doChat4StreamV2#request: {}", JSONObject.toJSONString(question));
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // A missing locale header defaults to "zh_CN". Any value that is present goes through
        // Locale.codeOf, so that mapping decides the locale the pipeline sees.
        question.setLocale(java.util.Objects.isNull(locale) ? "zh_CN" : com.drarenor.chatbi.common.enums.Locale.codeOf(locale).getLocale());
        question.setToken(Pipeline.getUserToken());
        question.setRouterKey(Pipeline.getRouterKey());
        question.setMessageId(Pipeline.getMessageId());
        question.setPtxId(Pipeline.getPtxId());
        question.setSid(Pipeline.getsId());
        // When Pipeline has no ptx id, the MDC trace id takes its place, so every question carries
        // some correlation id further down.
        if (StrUtil.isBlank(question.getPtxId())) {
            question.setPtxId(MdcUtil.getTraceId());
        }
        // 多轮点选
        if (StringUtils.isNotEmpty(question.getCombinationMsg())){
            question.setMultiDialogue(false);
            question.setMessage(question.getCombinationMsg());
        }
        // 先从插件数据中取出TraceId,不存在再生成TraceId
        String traceId = MdcUtil.get("PtxId");
        if (StrUtil.isBlank(traceId)){
            traceId = MdcUtil.getTraceId();
        }
        // 非流式调用直接返回
        if (question.isCloseStream()) {
            ResultBeanExtra<JSONObject> res;
            try {
                JSONObject chatResult = chatProcess.doProcessV2(question);
                // The traces come back inside the result body. The unchecked casts assume
                // doProcessV2 stores lists of maps under these keys. A missing key gives null, and
                // the trace is then left out of the response.
                List<Map<String, String>> timeTrace = chatResult.get("timeTrace")!=null? (List<Map<String, String>>) chatResult.get("timeTrace"):null;
                List<Map<String, Output>> outputTrace = chatResult.get("outputTrace")!=null? (List<Map<String, Output>>) chatResult.get("outputTrace") : null;
                // The traces are removed from the payload so they appear only in the
                // ResultBeanExtra trace fields, and only when requested.
                chatResult.remove("timeTrace");
                chatResult.remove("outputTrace");
                res = ResultBeanExtra.ok(chatResult).withTimeTrace(question.isTimeTrace(), timeTrace).withExplain(question.isExplain(), outputTrace);
            } finally {
                Pipeline.clearAll();
            }
            // The stopwatch is stopped only on success. When doProcessV2 throws, no elapsed time
            // is logged.
            stopWatch.stop();
            log.info("ScrumBIController#doChat4StreamV2 elapsed time: {}ms", stopWatch.getTime());
            return res;
        }

        // 流式调用
        question.setIfStream(true);
        SseEmitter sseEmitter = sseEmitterCallbackComponent.generateSseEmitter(question);
        // LocaleContextHolder is bound to the request thread. The language tag is therefore
        // captured here and restored inside the worker task.
        String langName = LocaleContextHolder.getLocale().toLanguageTag();
        // The task's trace id is the MDC-derived traceId when that is non-empty, otherwise the
        // question's ptx id. For example, if "PtxId" is blank and getTraceId returns "abc", then
        // "abc" is used.
        String finalTraceId = traceId;
        if (StringUtils.isNotEmpty(traceId)) {
            finalTraceId = traceId;
        } else {
            finalTraceId = question.getPtxId();
        }
        log.info("ptxdid:{}", question.getPtxId());
        log.info("finalTraceId:{}", finalTraceId);
        // This separate final copy exists because finalTraceId is reassigned above, and a lambda
        // may only capture effectively final locals.
        String finalTraceId1 = finalTraceId;
        // runAsync is not awaited. The emitter is returned right away, and doProcess4StreamV2
        // pushes events to it from the executor thread.
        CompletableFuture.runAsync(
                () -> {
                    try {
                        MdcUtil.setTraceId(finalTraceId1);
                        LocaleContextHolder.setLocale(java.util.Locale.forLanguageTag(langName));
                        chatProcess.doProcess4StreamV2(question);
                        // This stop runs on the worker thread, so the logged time covers the whole
                        // stream processing and not just the request thread.
                        stopWatch.stop();
                        log.info("ScrumBIController#doChat4StreamV2 elapsed time: {}ms", stopWatch.getTime());
                    } catch (Exception e) {
                        log.error("ScrumBIController#doChat4StreamV2 stream processing failed", e);
                        sseEmitter.completeWithError(e);
                    }finally {
                        MdcUtil.clear();
                        Pipeline.clearAll();
                    }
                }, taskExecutorScrumbi);

        return sseEmitter;
    }

    /**
     * Synchronous variant that runs only the dynamic prompt extraction step. Question preparation
     * is the same as in the chat endpoint, but without the stopwatch or trace id lookup.
     */
    @PostMapping("/chat/prompt/extract")
    @ApiOperation(value = "动态提示词提取")
    public Object chatPromptExtract(
            @RequestBody Question question,
            @RequestHeader(value = "locale", required = false) String locale) {
        log.info("chatPromptExtract#request: {}", JSONObject.toJSONString(question));
        question.setLocale(
                java.util.Objects.isNull(locale)
                        ? "zh_CN"
                        : com.drarenor.chatbi.common.enums.Locale.codeOf(locale).getLocale());
        question.setToken(Pipeline.getUserToken());
        question.setRouterKey(Pipeline.getRouterKey());
        question.setMessageId(Pipeline.getMessageId());
        question.setPtxId(Pipeline.getPtxId());
        question.setSid(Pipeline.getsId());
        if (StrUtil.isBlank(question.getPtxId())) {
            question.setPtxId(MdcUtil.getTraceId());
        }
        // 多轮点选
        if (StringUtils.isNotEmpty(question.getCombinationMsg())){
            question.setMultiDialogue(false);
            question.setMessage(question.getCombinationMsg());
        }
        JSONObject chatResult;
        try {
            chatResult = chatProcess.doChatPromptExtract(question);
            // The same trace extraction as in synchronous chat applies: the traces are taken out
            // of the body, removed from it, and re-attached only on request.
            List<Map<String, String>> timeTrace = chatResult.get("timeTrace")!=null? (List<Map<String, String>>) chatResult.get("timeTrace"):null;
            List<Map<String, Output>> outputTrace = chatResult.get("outputTrace")!=null? (List<Map<String, Output>>) chatResult.get("outputTrace") : null;
            chatResult.remove("timeTrace");
            chatResult.remove("outputTrace");
            // The return expression, including the trace attachment, is evaluated before the
            // finally block clears Pipeline.
            return ResultBeanExtra.ok(chatResult).withTimeTrace(question.isTimeTrace(), timeTrace).withExplain(question.isExplain(), outputTrace);
        } finally {
            Pipeline.clearAll();
        }


    }

    /**
     * Simplified chat that always answers synchronously and always as a single-turn question.
     */
    @PostMapping(value = "easy/chat")
    @ApiOperation(value = "对话")
    public ResultBeanExtra<JSONObject> easyChat(
            @RequestBody Question question,
            @RequestHeader(value = "locale", required = false) String locale) {
        log.info("easyChat#request: {}", JSONObject.toJSONString(question));
        question.setLocale(java.util.Objects.isNull(locale) ? "zh_CN" : com.drarenor.chatbi.common.enums.Locale.codeOf(locale).getLocale());
        question.setToken(Pipeline.getUserToken());
        question.setRouterKey(Pipeline.getRouterKey());
        question.setMessageId(Pipeline.getMessageId());
        question.setPtxId(Pipeline.getPtxId());
        question.setSid(Pipeline.getsId());
        if (StrUtil.isBlank(question.getPtxId())) {
            question.setPtxId(MdcUtil.getTraceId());
        }
        // The ptx id chosen above is written into MDC, so that log lines from doEasyChat share it.
        MdcUtil.setTraceId(question.getPtxId());
        log.info("traceId：{} and ptxId：{}",MdcUtil.getTraceId(),MdcUtil.getPtxid());
        log.info("easyChat#request#param: {}", JSONObject.toJSONString(question));
        JSONObject chatResult;
        // Multi-dialogue is forced off no matter what the client sent.
        question.setMultiDialogue(false);
        try {
            chatResult = chatProcess.doEasyChat(question);
            log.info("easyChat成功：{}",JSONObject.toJSONString(chatResult) );
            // Unlike doProcessV2, doEasyChat leaves its traces in Pipeline. They must therefore be
            // read here, before the finally block's clearAll erases them.
            List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
            List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
            return ResultBeanExtra.ok(chatResult).withTimeTrace(question.isTimeTrace(), timeTrace).withExplain(question.isExplain(), outputTrace);
        } finally {
            Pipeline.clearAll();
        }
    }
    /**
     * Table lookup that prepares the question like the chat endpoints and then runs the table
     * lookup pipeline directly, without going through ChatProcess.
     */
    @PostMapping(value = "/stream/table")
    @ApiOperation(value = "对话")
    public Object findTable(
            @RequestBody Question question,
            @RequestHeader(value = "locale", required = false) String locale) {
        log.info("table#request: {}", JSONObject.toJSONString(question));
        question.setLocale(java.util.Objects.isNull(locale) ? "zh_CN" : com.drarenor.chatbi.common.enums.Locale.codeOf(locale).getLocale());
        question.setToken(Pipeline.getUserToken());
        question.setRouterKey(Pipeline.getRouterKey());
        question.setMessageId(Pipeline.getMessageId());
        question.setPtxId(Pipeline.getPtxId());
        question.setSid(Pipeline.getsId());
        if (StrUtil.isBlank(question.getPtxId())) {
            question.setPtxId(MdcUtil.getTraceId());
        }
        // 多轮点选
        if (StringUtils.isNotEmpty(question.getCombinationMsg())){
            question.setMultiDialogue(false);
            question.setMessage(question.getCombinationMsg());
        }
        // 先从插件数据中取出TraceId,不存在再生成TraceId
        String traceId = MdcUtil.get("PtxId");
        if (StrUtil.isBlank(traceId)){
            traceId = MdcUtil.getTraceId();
        }
        // The question goes into the pipeline under the key "question", and the pipeline's whole
        // output context becomes the response body.
        JSONObject chatResult = PipelineFactory.TABLE_LOOK_UP_PIPELINE.accept("question", question).getOutputContext();
        return ResultBeanExtra.ok(chatResult);
    }

    /**
     * Dataset search that builds a fresh Question with an empty message. Only the app code, the
     * dataset id list and the request context are filled in.
     */
    @PostMapping(value = "dataset/search")
    @ApiOperation(value = "数据集搜索")
    public ResultBeanExtra<List<JSONObject>> datasetSearch(
            @RequestBody DataSearchReqDto dataSearchReqDto,
            @RequestHeader(value = "locale", required = false) String locale,
            @RequestHeader(value = "token", required = true) String token) {
        log.info("datasetSearch#request: {}", JSONObject.toJSONString(dataSearchReqDto));
        Question question = new Question();
        question.setMessage("");
        // Here the token comes from the header parameter and not from Pipeline.getUserToken, as it
        // does in the chat endpoints.
        question.setToken(token);
        question.setRouterKey(Pipeline.getRouterKey());
        question.setUserId(Pipeline.getUserId());
        question.setAppCode(dataSearchReqDto.getAppCode());
        question.setPtxId(Pipeline.getPtxId());
        question.setDatasetIdList(dataSearchReqDto.getDatasetIdList());
        if (StrUtil.isBlank(question.getPtxId())) {
            question.setPtxId(MdcUtil.getTraceId());
        }
        List<JSONObject> chatResult;
        try {
            chatResult = chatProcess.datasetSearch(question);
            log.info("datasetSearch成功：{}",JSONObject.toJSONString(chatResult) );
            // The traces are read from Pipeline before the finally block clears it. This works
            // because the return value is fully built before finally runs.
            List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
            List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
            return ResultBeanExtra.ok(chatResult).withTimeTrace(question.isTimeTrace(), timeTrace).withExplain(question.isExplain(), outputTrace);
        } finally {
            Pipeline.clearAll();
        }
    }

    /**
     * Knowledge search that builds a minimal Question the same way as dataset search, except that
     * no dataset ids are set.
     */
    @PostMapping(value = "knowledge/search")
    @ApiOperation(value = "知识搜索")
    public ResultBeanExtra<JSONObject> knowledgeSearch(
            @RequestBody KnowLedgeSearchReqDto knowLedgeSearchReqDto,
            @RequestHeader(value = "locale", required = false) String locale,
            @RequestHeader(value = "token", required = true) String token) {
        log.info("knowLedgeSearch#request: {}", JSONObject.toJSONString(knowLedgeSearchReqDto));
        Question question = new Question();
        question.setMessage("");
        question.setToken(token);
        question.setRouterKey(Pipeline.getRouterKey());
        question.setUserId(Pipeline.getUserId());
        question.setAppCode(knowLedgeSearchReqDto.getAppCode());
        question.setPtxId(Pipeline.getPtxId());
        if (StrUtil.isBlank(question.getPtxId())) {
            question.setPtxId(MdcUtil.getTraceId());
        }
        JSONObject chatResult;
        try {
            chatResult = chatProcess.knowLedgeSearch(question);
            log.info("knowLedgeSearch成功：{}",JSONObject.toJSONString(chatResult) );
            // As in dataset search, the traces must be captured before the finally block's
            // Pipeline.clearAll.
            List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
            List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
            return ResultBeanExtra.ok(chatResult).withTimeTrace(question.isTimeTrace(), timeTrace).withExplain(question.isExplain(), outputTrace);
        } finally {
            Pipeline.clearAll();
        }
    }

    /**
     * Test endpoint that parses the message with the date rules loaded from Elasticsearch and
     * returns the tokenized message.
     */
    @PostMapping("/testToken")
    @ApiOperation(value = "testToken")
    public ResultBean<List<Token>> testToken(@RequestBody Question question) {
        // The rule list is loaded anew on every call and passed to the parser, which matches the
        // message text against it.
        List<Token> tokens = ParseFactor.parse(question.getMessage(), RuleFactory.loadRulesFromEs(RuleType.DATE));
        return ResultBeanExtra.ok(Tokenizer.process(question.getMessage(), tokens));
    }

    @PostMapping("/testGpt")
    @ApiOperation(value = "testGpt")
    public JSONObject testGpt(@RequestBody Question question) {
        // Whatever strategy the client sent is overwritten with SUPER_ACCURATE before the call.
        question.setStrategy(Strategy.SUPER_ACCURATE);
        return chatProcess.tesGpt(question);
    }

    @GetMapping("/generatingFunctionByGpt")
    @ApiOperation(value = "通过提示词生成函数")
    public ResultBean generatingFunctionByGpt(@RequestParam String prompt) {
        log.info("ScrumBIController#generatingFunByGPT prompt: {}", prompt);
        // A blank or missing prompt returns null, which Spring writes as an empty response body
        // instead of a failure ResultBean.
        if (StringUtils.isBlank(prompt)) {
            return null;
        }
        return chatProcess.generatingFunctionByGpt(prompt);
    }

    /**
     * Demo chat that returns a list of results. It adds the total elapsed time to the first
     * result.
     */
    @PostMapping("/chat/demo")
    @ApiOperation(value = "对话")
    public ResultBean<List<JSONObject>> doChatDemo(
            @RequestBody QuestionDemo question,
            @RequestHeader(value = "locale", required = false) String locale) {
        log.info("ScrumBIController#request: {}", question);
        // createStarted starts timing at once, so the time includes locale mapping and processing.
        StopWatch stopWatch = StopWatch.createStarted();
        question.setLocale(
                java.util.Objects.isNull(locale)
                        ? "zh_CN"
                        : com.drarenor.chatbi.common.enums.Locale.codeOf(locale).getLocale());
        question.setToken(Pipeline.getUserToken());
        question.setRouterKey(Pipeline.getRouterKey());
        List<JSONObject> chatResult = chatProcess.doProcessDemo(question);
        List<Map<String, String>> timeTrace = Pipeline.getTimeTrace();
        List<Map<String, Output>> outputTrace = Pipeline.getOutputTrace();
        stopWatch.stop();
        log.info("ScrumBIController#doChatDemo elapsed time: {}ms", stopWatch.getTime());
        // The total time goes only into the first element, and only when the list is non-empty and
        // that element is not null. For example, with two results and 850 ms elapsed, only the
        // first gets totalTime 850.
        if (CollectionUtils.isNotEmpty(chatResult) && !java.util.Objects.isNull(chatResult.get(0)))
            chatResult.get(0).put("totalTime", stopWatch.getTime());

        return ResultBeanExtra.ok(chatResult).withTimeTrace(question.isTimeTrace(), timeTrace).withExplain(question.isExplain(), outputTrace);
    }


    /**
     * Returns recommended questions. Validation failures and exceptions are turned into failure
     * results and not thrown.
     */
    @PostMapping("/questions/recommended")
    @ApiOperation(value = "推荐问句")
    public ResultBean<List<String>> questionsRecommended(
            @RequestBody QuestionRecommendTReqDto req,
            @RequestHeader(value = "token", required = false) String token,
            @RequestHeader(value = "locale", required = false) String locale) {
        log.info("ScrumBIController#questionsRecommended request: {},token:{},locale:{}", req, token, locale);
        // The token is checked before the body. A blank token fails first, even when req is also
        // null.
        if (StringUtils.isEmpty(token)) {
            log.error("查询快照信息token不能为空");
            return ResultBean.fail("推荐问句token不能为空");
        }
        if (Objects.isNull(req)) {
            return ResultBean.fail("推荐问句参数不能为空");
        }
        // Any exception becomes ResultBean.fail carrying its message, and Pipeline is cleared
        // whether the call succeeds or fails.
        try {
            return ResultBean.ok(chatProcess.questionsRecommended(req, token, locale));
        } catch (Exception ex) {
            log.error("推荐问句异常：{}", ex);
            return ResultBean.fail(ex.getMessage());
        } finally {
            Pipeline.clearAll();
        }
    }

    /**
     * Summarizes analysis results for a snapshot. The token header must be non-empty.
     */
    @PostMapping("/resultAnalysis")
    @ApiOperation(value = "结果总结")
    public ResultBean<String> resultAnalysis(
            @RequestBody DataAnalysisReq req,
            @RequestHeader(value = "token", required = false) String token,
            @RequestHeader(value = "routerKey", required = false) String routeKey,
            @RequestHeader(value = "locale", required = false) String locale) {
        // The snapshot id is read before any check. A null body would throw here, before the token
        // check runs.
        String snapshotId = req.getSnapshotId();
        log.info("ScrumBIController#resultAnalysis snapshotId: {},token:{},routeKey:{},locale:{}", snapshotId, token, routeKey, locale);
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // Timing has already started, but no elapsed time is logged when the token check fails.
        if (StringUtils.isEmpty(token)) {
            log.error("查询快照信息token不能为空");
            return ResultBean.fail("查询快照信息token不能为空");
        }
        try {
            // Only req and locale reach the service. The token and router key headers are used
            // just for logging and for the check.
            String res = chatProcess.resultAnalysis(req, locale);
            stopWatch.stop();
            log.info("ScrumBIController#resultAnalysis elapsed time: {}ms", stopWatch.getTime());
            return ResultBean.ok(res);
        } catch (Exception ex) {
            log.error("结果总结异常：{}", ex);
            return ResultBean.fail(ex.getMessage());
        } finally {
            Pipeline.clearAll();
        }
    }

    /**
     * Forwards the raw JSON body as-is to the Elasticsearch few-shot search and returns its list
     * without wrapping it in a ResultBean.
     */
    @ApiOperation("fewShot数据整合")
    @PostMapping("/fewShot/formatSearch")
    public List<JSONObject> fewShotFormatSearch(@RequestBody JSONObject param) {
        return operateESService.fewShotFormatSearch(param);
    }

    /**
     * Generates business types in one batch for a list of request items.
     */
    @PostMapping("/business/create")
    @ApiOperation(value = "业务类型生成")
    public ResultBean<List<BusinessCreateResDto>> createBusiness(
            @RequestBody List<BusinessCreateReqDto> req,
            @RequestHeader(value = "token", required = false) String token,
            @RequestHeader(value = "routeKey", required = false) String routeKey,
            @RequestHeader(value = "locale", required = false) String locale) {
        log.info("ScrumBIController#createBusiness token:{},routeKey:{},locale:{}", token, routeKey, locale);
        // A null or empty list is rejected before the service is called.
        if (CollectionUtils.isEmpty(req)) {
            log.error("参数不能为空");
            return ResultBean.fail("参数不能为空");
        }
        try {
            List<BusinessCreateResDto> business = chatProcess.createBusiness(req);
            // A null result from the service is reported as a failure with a fixed message.
            // Exceptions instead report their own message.
            if (Objects.isNull(business)) {
                return ResultBean.fail("业务类型生成异常");
            }
            return ResultBean.ok(business);
        } catch (Exception ex) {
            log.error("业务类型生成异常：{}", ex);
            return ResultBean.fail(ex.getMessage());
        } finally {
            Pipeline.clearAll();
        }
    }

    /**
     * Generates extended dataset information from field schemas.
     */
    @PostMapping("/extInfo/create")
    @ApiOperation(value = "数据集扩展信息生成")
    public ResultBean<ExtInfoResDto> createExtInfo(
            @RequestBody ExtInfoCreateReqDto req,
            @RequestHeader(value = "token", required = false) String token,
            @RequestHeader(value = "routeKey", required = false) String routeKey,
            @RequestHeader(value = "locale", required = false) String locale) {
        log.info("ScrumBIController#createExtInfo token:{},routeKey:{},locale:{}", token, routeKey, locale);
        // All three must hold: a body is present, it has at least one field schema, and it has a
        // non-empty dataset id. Otherwise the request fails with a single generic message.
        if (Objects.isNull(req) || CollectionUtils.isEmpty(req.getFieldSchemas()) || StringUtils.isEmpty(req.getDatasetId())) {
            log.error("参数不能为空");
            return ResultBean.fail("参数不能为空");
        }
        try {
            // Exceptions become failure results carrying their message, and Pipeline is cleared
            // afterwards.
            return ResultBean.ok(chatProcess.createExtInfo(req));
        } catch (Exception ex) {
            log.error("扩展信息生成异常：{}", ex);
            return ResultBean.fail(ex.getMessage());
        } finally {
            Pipeline.clearAll();
        }
    }

    /**
     * Test hook that runs the general SQL-to-JSON conversion routine and always returns an empty
     * success result.
     */
    @PostMapping("/testSql2Json")
    @ApiOperation(value = "testSql2Json")
    public ResultBean<Void> testSql2Json() {
        // The executor is created with new on every call and not taken from the Spring context.
        GeneralConvertorWrapperExecutor generalConvertorWrapperExecutor = new GeneralConvertorWrapperExecutor();
        generalConvertorWrapperExecutor.testSql2Json();
        return ResultBeanExtra.ok();
    }

    /**
     * Test hook for the easy SQL routine. Like the hook above, it always returns an empty success
     * result.
     */
    @PostMapping("/testEasySql")
    @ApiOperation(value = "testEasySql")
    public ResultBean<Void> testEasySql() {
        EasyConvertorWrapperExecutor easyConvertorWrapperExecutor = new EasyConvertorWrapperExecutor();
        easyConvertorWrapperExecutor.testEasySql();
        return ResultBeanExtra.ok();
    }

    /**
     * Returns the raw template text for the given type and name.
     */
    @GetMapping("/prompts/content")
    @ApiOperation(value = "获取提示内容")
    public JSONObject getPromptsContent(@RequestParam String name, @RequestParam String type) {
        // The broker is looked up in the Spring context on every call. If get returns null for an
        // unknown type or name, getTemplate throws a NullPointerException.
        TemplateFormatter formatter = SpringContextUtil.getBean(TemplateLocalFileBroker.class).get(type, name);
        JSONObject res = new JSONObject();
        res.put("content", formatter.getTemplate());
        return res;
    }

    /**
     * 维度下钻转换
     */
    @PostMapping("/cube/dimension")
    @ApiOperation(value = "维度下钻转换")
    public ResultBean<List<Map<String, Object>>> dimensionConversion(
            @RequestBody CubeDimensionReq req,
            @RequestHeader(value = "token", required = false) String token,
            @RequestHeader(value = "routerKey", required = false) String routeKey,
            @RequestHeader(value = "locale", required = false) String locale) {
        // The request is serialized with JSONUtils for the log line, together with the header
        // values.
        log.info("ScrumBIController#dimensionConversion req: {},token:{},routeKey:{},locale:{}", JSONUtils.toJson(req),
                token, routeKey, locale);

        // A missing or empty token fails before the service is called.
        if (StringUtils.isEmpty(token)) {
            log.error("维度下钻转换信息token不能为空");
            return ResultBean.fail("维度下钻转换信息token不能为空");
        }
        // Exceptions from the conversion become failure results carrying their message.
        try {
            return ResultBean.ok(chatProcess.dimensionConversion(req));
        } catch (Exception ex) {
            log.error("维度下钻转换异常：{}", ex);
            return ResultBean.fail(ex.getMessage());
        }
    }
}
