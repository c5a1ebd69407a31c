/*
 * Builds the response object for one chat question from a shared JSON context that earlier steps
 * have filled. Two static createResult factories create an instance and fill it through
 * consumeParams. The Function variant handles structured query results with filters, dimensions,
 * scenes and debug output. The String variant handles text replies, multi-target choices,
 * permission and no-scene logging. Keys written back into the context, such as questionDateFilter,
 * questionOtherFilter, logKey and logCheckDtos, are read by later helpers, so setFilterDate must
 * run before questionFactorAnalysis and buildQuestionUnderstand. The other helpers turn field
 * codes into titles through the context schemas and render filters, sort and limit as readable
 * text.
 */
package com.drarenor.chatbi.beans.vos;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.AgileDataEchoParam;
import com.drarenor.chatbi.beans.pojos.AgileDataEchoSchema;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.ConvertorJsonCommonMethod;
import com.drarenor.chatbi.common.constant.Constants;
import com.drarenor.chatbi.common.enums.ChatResultCode;
import com.drarenor.chatbi.common.enums.DebugMode;
import com.drarenor.chatbi.common.enums.SpecialModeEnum;
import com.drarenor.chatbi.common.util.CommonUtil;
import com.drarenor.chatbi.common.util.DateTimeUtil;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.search.config.ExperienceAppConfig;
import com.drarenor.chatbi.service.KnowledgemapsService;
import com.drarenor.chatbi.service.MessageUtils;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mutable result bean whose fields are filled by the factories and read through plain getters.
 * code and type are two views of one ChatResultCode, and each place in this class that changes one
 * also sets the other.
 */
public class ChatResultVo {
    private static final Logger log = LoggerFactory.getLogger(ChatResultVo.class);
    /**
     * 意图区分
     */
    private String intent;
    /**
     *  返回结果Code
     */
    private int code;
    /**
     * Enum form of code. setCode does not touch it, so any new place that changes the code must
     * also call setType.
     */
    private ChatResultCode type;

    /**
     * Identifier taken from context datasourceId. The String factory clears it when the result
     * code is 0, and getTargetName matches the same context value against targets entries.
     */
    private String datasourceId;

    /**
     * Copied from the context key GPT_CLIENT by both factories.
     */
    private String client;

    /**
     * Template code from context templateCode. getTemplateName looks it up in the context
     * templates list, so it must be set before that call.
     */
    private String templateCode;

    /**
     * In the Function factory this holds the same value as datasourceId. buildParamResult compares
     * it with the scene's targetId, and buildPrParamResult reports it under the key traget.
     */
    private String target;

    /**
     * Dimension field codes from context final_dimension. getDimensionNames, getLeftFieldName and
     * buildQuestionUnderstand turn these codes into schema titles.
     */
    private JSONArray dimension;

    /**
     * Element count of dimension, taken once when the Function factory sets dimension; later
     * changes to dimension do not update it.
     */
    private Integer dimensionCnt;
    /**
     * Copied from context finally_question, in the String factory only.
     */
    private String finallyQuestion;

    /**
     * Question text with the explain: prefix removed and backslash-escaped quotes turned into
     * plain quotes. The Function factory puts it in front of the understanding sentence.
     */
    private String combinationQuestion;

    /**
     * Copied from context noneHistory, in the String factory only.
     */
    private String noneHistory;

    /**
     * Set only when the question carries a scene code and the debug mode is DEBUG or PR_PARAM.
     * setFilterDate and questionFactorAnalysis read it, and a blank value makes setFilterDate fall
     * back to a lone recommended scene.
     */
    private String sceneCode;

    /**
     * 推荐场景编号及名称列表
     */
    private List<JSONObject> scenes;

    /**
     * 目标列表
     */
    private List<JSONObject> targets;

    /**
     * Starts at 0. Both factories replace it with context target_size, keeping 0 when that key is
     * absent.
     */
    private Integer targetSize = 0;

    /**
     * Both factories set this to dataflow.
     */
    private String method;

    /**
     * 场景权限标记，为true时返回无场景权限提示
     */
    private Boolean scenePermission = false;

    /**
     * Recommended follow-up sentences. They are copied only when the question enables data
     * recommendation, and are cleared again whenever specialMode is non-null.
     */
    private List<String> sentences;

    /**
     * Company id and name pairs built by multiCompanySetEocMaps from company filters. Stays null
     * when no company filter was collected.
     */
    private List<JSONObject> eocMaps;

    /**
     * Response payload whose type depends on the path: the list returned by the Function argument,
     * a reply string, a company-mismatch message, or a debug JSONObject. buildPrParamResult casts
     * it back to a list of JSONObject.
     */
    private Object data;

    /**
     * Error log text with its placeholders already filled from the context log values; set by the
     * String factory.
     */
    private String pointLog;

    /**
     * Copied from context RHErrorLog. When it is non-blank, both factories fill the context log
     * keys from Constants.RH_ERROR_LOG_VALUE.
     */
    private String RHErrorLog;

    /**
     * 场景选择结果
     */
    private Integer autoChoiceScene;

    /**
     * 问句理解
     */
    private String questionUnderstand;

    /**
     * 特殊模式
     */
    private Integer specialMode;

    /**
     * 敏捷数据回声
     */
    private AgileDataEchoSchema dataEchoSchema;

    /**
     * 敏捷数据回声
     */
    private AgileDataEchoParam dataEchoParam;

    /**
     * 产品线信息
     */
    private List<JSONObject> productLineInfo;

    /**
     * Maps filter operator codes to the Chinese words used in readable filter text. Codes missing
     * from it look up as null, and both neq and ne render the same word.
     */
    private static HashMap<String, String> opMap = new HashMap<>();

    static {
        opMap.put("eq", "等于");
        opMap.put("neq", "不等于");
        opMap.put("gt", "大于");
        opMap.put("gte", "大于等于");
        opMap.put("lt", "小于");
        opMap.put("lte", "小于等于");
        opMap.put("ne", "不等于");
    }


    /**
     * Builds the result for a structured query. data turns the context into a list of JSONObject
     * results, and chatResultCode gives the starting code and type. The steps filter condition
     * items to known schema fields, classify date and other filters, set scenes and product lines,
     * and record scene log checks. They then build the echo schema and understanding text, and
     * finally swap data for a debug report in the PARAM or PR_PARAM modes. Special mode MORE_SCENE
     * overrides the code with OTHER_QUESTION.
     */
    public static ChatResultVo createResult(JSONObject context,Function<JSONObject, ?> data,ChatResultCode chatResultCode) {
        // consumeParams runs this lambda on the new instance before returning it, so the caller
        // receives a filled object.
        return new ChatResultVo().consumeParams(chatResVO -> {
            chatResVO.setMethod("dataflow");
            // Reuses the log-check list already in the context, so entries from earlier steps are
            // kept. A fresh CopyOnWriteArrayList is only put into the context if a scene entry is
            // added below.
            List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ?
                    new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
            chatResVO.setRHErrorLog(context.getString("RHErrorLog"));
            // A non-blank RHErrorLog fills four context log values. Entry 0 of RH_ERROR_LOG_VALUE
            // becomes the description, entry 1 with rhError replaced by the log text becomes the
            // error content, entry 2 becomes the trouble guide, and the current time is stored as
            // well.
            if (StringUtils.isNotBlank(chatResVO.getRHErrorLog())) {
                context.put("logProblemDescription", Constants.RH_ERROR_LOG_VALUE.get(0));
                context.put("logTimestamp", DateTimeUtil.format(new Date()));
                context.put("logErrorContent", Constants.RH_ERROR_LOG_VALUE.get(1).replace("rhError", chatResVO.getRHErrorLog()));
                context.put("logTroubleGuide", Constants.RH_ERROR_LOG_VALUE.get(2));
                // logKey stores the template with every {placeholder} replaced by the values
                // stored just above.
                context.put("logKey", "问题位置：语义服务组件(SCRUMBI)\n问题描述：{logProblemDescription}\n发生时间：{logTimestamp}\n错误内容：{logErrorContent}\n可能原因及排错指引：{logTroubleGuide}"
                        .replace("{logProblemDescription}", context.getString("logProblemDescription"))
                        .replace("{logErrorContent}", context.getString("logErrorContent")).replace("{logTimestamp}", context.getString("logTimestamp"))
                        .replace("{logTroubleGuide}", context.getString("logTroubleGuide")));
            }
            // 去掉explain前缀后的问句
            String question = context.getObject("question", Question.class).getMessage().replace("explain:","");
            // Each field is read by converting the context question entry again. The context must
            // hold a question, since these calls dereference the converted object directly.
            String debugMode = context.getObject("question", Question.class).getDebugMode();
            String sceneCode = context.getObject("question", Question.class).getSceneCode();
            String locale = context.getObject("question", Question.class).getLocale();
            // Unescapes \" to ", so a message containing \"sales\" is stored with plain quotes
            // around sales.
            chatResVO.setCombinationQuestion(question.replace("\\\"", "\""));
            chatResVO.setIntent(context.getString("intent"));
            chatResVO.setCode(chatResultCode.getCode());
            chatResVO.setType(chatResultCode);
            chatResVO.setDatasourceId(context.getString("datasourceId"));
            // A missing target_size leaves 0 instead of null.
            chatResVO.setTargetSize(!Objects.isNull(context.getInteger("target_size")) ? context.getInteger("target_size") : 0);
            chatResVO.setTemplateCode(context.getString("templateCode"));
            // Collects the name of every entry under schemas.Schemas. Either level may be missing
            // and then yields an empty list, which removes every condition item below.
            List<String> schemas = ((List<JSONObject>) ((JSONObject)context
                    .getOrDefault("schemas", new JSONObject())).getOrDefault("Schemas",
                    new ArrayList<>())).stream()
                    .map(t -> t.getString("name"))
                    .collect(Collectors.toList());
            List<JSONObject> res = new ArrayList<>();
            if (!Objects.isNull(res)) {
                // The function builds the result list from the context. Its return value must be a
                // List of JSONObject, or the cast fails.
                res = (List<JSONObject>) data.apply(context);
            }
            // Only the first result's condition is touched. Items whose left field is not a schema
            // name are dropped, and the filtered array is put back on the same object. Example:
            // schema names [region, month] with items whose lefts are region and product keep only
            // the region item.
            if (CollectionUtils.isNotEmpty(res)
                    && !Objects.isNull(res.get(0).getJSONObject("condition"))
                    && CollectionUtils.isNotEmpty(res.get(0).getJSONObject("condition").getJSONArray("items"))) {
                JSONArray jsonArray = new JSONArray();
                res.get(0).getJSONObject("condition").getJSONArray("items").forEach(t -> {
                    JSONObject temp = (JSONObject) t;
                    if (schemas.contains(temp.getString("left"))) {
                        jsonArray.add(temp);
                    }
                });
                res.get(0).getJSONObject("condition").put("items",jsonArray);
            }
            // The payload is the value of a new call of the function with the same context.
            chatResVO.setData(data.apply(context));
            chatResVO.setClient(context.getString("GPT_CLIENT"));
            // final_dimension must be present, because the next line takes its size directly.
            chatResVO.setDimension(context.getJSONArray("final_dimension"));
            chatResVO.setDimensionCnt(chatResVO.getDimension().size());
            // target reuses the datasource identifier.
            chatResVO.setTarget(context.getString("datasourceId"));
            if (context.getObject("question", Question.class).isEnableDataRecommend()) {
                chatResVO.setSentences((List<String>) context.get("sentences"));
            }

            // special_mode MORE_SCENE turns the answer into OTHER_QUESTION, whatever code the
            // caller passed.
            Integer specialMode = context.getInteger("special_mode");
            if (!Objects.isNull(specialMode) && SpecialModeEnum.MORE_SCENE.getValue().equals(specialMode)) {
                chatResVO.setCode(ChatResultCode.OTHER_QUESTION.getCode());
                chatResVO.setType(ChatResultCode.OTHER_QUESTION);
            }
            chatResVO.setSpecialMode(specialMode);
            //特殊模式下清空推荐句子
            if (!Objects.isNull(chatResVO.getSpecialMode())) {
                chatResVO.setSentences(null);
            }
            //设置了场景编码且为调试模式时，使用指定的场景编码
            if (StringUtils.isNotEmpty(sceneCode) && (DebugMode.DEBUG.getCode().equals(debugMode) || DebugMode.PR_PARAM.getCode().equals(debugMode))) {
                // Without this, sceneCode stays null and setFilterDate picks a scene only when
                // exactly one is recommended.
                chatResVO.setSceneCode(sceneCode);
            }
            // The token is passed to the scene date-field lookup in setFilterDate.
            String token = context.getObject("question", Question.class).getToken();
            // Scenes must be set before setFilterDate, which reads getScenes to choose a scene
            // code when none was set explicitly.
            chatResVO.setScenes((List<JSONObject>) context.getOrDefault("scenes", new ArrayList<>()));
            // Rewrites date items in res and stores questionDateFilter and questionOtherFilter in
            // the context. questionFactorAnalysis and buildQuestionUnderstand below read those
            // keys, so this call must stay ahead of them. It may also switch the code to
            // COMPANY_NOT_MATCH.
            setFilterDate(context, chatResVO, res, token);
            //敏捷引擎场景自动化选择结果
            chatResVO.setAutoChoiceScene(context.getInteger("autoChoiceScene"));

            // Reads scenes again with the same default, so scenes ends up holding the same list as
            // before.
            List<JSONObject> scenes = (List<JSONObject>) context.getOrDefault("scenes",new ArrayList<>());
            chatResVO.setScenes(scenes);
            // A missing finalProductLineInfo yields an empty list rather than null.
            List<JSONObject> finalProductLineInfo = (List<JSONObject>) context.getOrDefault("finalProductLineInfo",
                    new ArrayList<>());
            chatResVO.setProductLineInfo(finalProductLineInfo);
            // With recommended scenes, a SUCCESS log check records the resolved target, template
            // and dimension names as input and the scene list as result. The shared list is then
            // stored back in the context.
            if (CollectionUtils.isNotEmpty(chatResVO.getScenes())) {
                JSONObject input = new JSONObject();
                input.put("targetName", chatResVO.getTargetName(context));
                input.put("templateName", chatResVO.getTemplateName(context));
                input.put("dimensionNames", chatResVO.getDimensionNames(context));
                LogCheckDto logCheckDto = new LogCheckDto();
                JSONObject result = new JSONObject();
                result.put("scenes", chatResVO.getScenes());
                logCheckDto.buildParams(
                        "ChatResultVo",
                        LogUtils.SUCCESS,
                        input.toJSONString(),
                        result.toJSONString(),
                        ""
                );
                logCheckDtos.add(logCheckDto);
                context.put("logCheckDtos", logCheckDtos);
            }
            //问句因子解析
            chatResVO.questionFactorAnalysis(context);
            //无场景或仅一个场景时生成问句理解
            if (!CollectionUtils.isNotEmpty(chatResVO.getScenes()) || chatResVO.getScenes().size() <= 1) {
                // When the question already ends in punctuation, no comma is put before the
                // understanding, so the two read as one sentence.
                String  understand = chatResVO.buildQuestionUnderstand(context, CommonUtil.isLastCharPunctuation(chatResVO.getCombinationQuestion()));
                if (StringUtils.isNotBlank(understand)) {
                    MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
                    // The understanding is appended to the question, or used alone when the
                    // question is blank, and converted to traditional characters for zh_TW.
                    // Example: question 本月销售额 plus ，筛选出… gives 本月销售额，筛选出….
                    String param  = "zh_TW".equals(locale) ?
                            ZhConverterUtil.toTraditional(StringUtils.isBlank(chatResVO.getCombinationQuestion())?understand:chatResVO.getCombinationQuestion()+understand) :
                            StringUtils.isBlank(chatResVO.getCombinationQuestion())?understand:chatResVO.getCombinationQuestion()+understand;
                    // The joined text fills the understands message in the question's locale.
                    String questionUnderstand = messageUtils.getMessageByLangNameWithFormat("message.scrumbi.large.model.understands", locale,
                            param);
                    log.info("scrumbi questionUnderstand 189:{}", questionUnderstand);
                    chatResVO.setQuestionUnderstand(questionUnderstand);
                }
            }

            // The two debug modes replace data with a report and set KNOWLEDGE_GRAPH. PARAM
            // compares the question parse against the scene configuration. PR_PARAM summarises the
            // filter, sort and limit entries of the current data, so it must run while data still
            // holds the result list.
            try {
                if (DebugMode.PARAM.getCode().equals(debugMode)) {
                    chatResVO.setData(chatResVO.buildParamResult(context));
                    chatResVO.setCode(ChatResultCode.KNOWLEDGE_GRAPH.getCode());
                    chatResVO.setType(ChatResultCode.KNOWLEDGE_GRAPH);
                } if (DebugMode.PR_PARAM.getCode().equals(debugMode)) {
                    chatResVO.setData(chatResVO.buildPrParamResult());
                    chatResVO.setCode(ChatResultCode.KNOWLEDGE_GRAPH.getCode());
                    chatResVO.setType(ChatResultCode.KNOWLEDGE_GRAPH);
                }
            } catch (Exception e) {
                log.error("调试参数设置失败:", e);
            }
        });
    }

    /**
     * Works on the first result's condition items. It rewrites them with buidNewItemArray, splits
     * them into date and other filters for the context, and collects company filters into eocMaps.
     * When a scene code is known, it also replaces date fields with the scene's configured ones.
     * Exceptions are caught and logged, so a failure here does not stop the factory.
     */
    private static void setFilterDate(JSONObject context, ChatResultVo chatResVO, List<JSONObject> res,String token) {
        try {
            if (CollectionUtils.isNotEmpty(res)
                    && !Objects.isNull(res.get(0).getJSONObject("condition"))
                    && CollectionUtils.isNotEmpty(res.get(0).getJSONObject("condition").getJSONArray("items"))) {
                log.info("start items {}", res.get(0).getJSONObject("condition").getJSONArray("items"));
                // The items are rewritten first and read back on the next lines, so the split
                // below works on the rewritten array.
                res.get(0).getJSONObject("condition").put("items", FilterDateFieldDelegate.buidNewItemArray(res.get(0).getJSONObject("condition").getJSONArray("items")));
                //设置filter里的日期字段
                JSONArray itemArray = res.get(0).getJSONObject("condition").getJSONArray("items");
                log.info("deal end  items {}", itemArray);
                //日期字段与其他字段分别装入新数组
                List<Map<String, String>> leftMapList = new ArrayList<>();
                JSONArray qustionDateFilter = new JSONArray();
                JSONArray qustionOtherFilter = new JSONArray();
                itemArray.forEach(t -> {
                    JSONObject temp = (JSONObject) t;
                    // Only right_value_type datetime counts as a date; missing or other types fall
                    // into the other filters.
                    if ("datetime".equals(temp.getString("right_value_type"))) {
                        qustionDateFilter.add(t);
                    } else { //不是日期的字段都当做是其他filter
                        qustionOtherFilter.add(t);
                    }
                    // A company name or id item is also noted in leftMapList as a one-entry map,
                    // in addition to being kept in the other filters.
                    if ("eoc_company_name".equals(temp.getString("left"))) {
                        Map<String, String> leftMap = new HashMap<>();
                        leftMap.put("eoc_company_name", temp.getString("right"));
                        leftMapList.add(leftMap);
                    }
                    if ("eoc_company_id".equals(temp.getString("left"))) {
                        Map<String, String> leftMap = new HashMap<>();
                        leftMap.put("eoc_company_id", temp.getString("right"));
                        leftMapList.add(leftMap);
                    }
                });
                // These keys are written even when the arrays are empty, replacing values from any
                // earlier call.
                context.put("questionDateFilter", qustionDateFilter);
                context.put("questionOtherFilter", qustionOtherFilter);
                // May replace data, code and type with a COMPANY_NOT_MATCH reply.
                chatResVO.multiCompanySetEocMaps(leftMapList, context);
                String code = null;
                // An explicit sceneCode wins. Otherwise a scene is used only when exactly one is
                // recommended, so zero or several scenes skip the date-field replacement.
                if (StringUtils.isNotBlank(chatResVO.getSceneCode())) {
                    code = chatResVO.getSceneCode();
                } else {
                    List<JSONObject> scenesList = chatResVO.getScenes();
                    if (CollectionUtils.isNotEmpty(scenesList) && 1 == scenesList.size()) {
                        code = scenesList.get(0).getString("sceneCode");
                    }
                }
                if (StringUtils.isNotBlank(code)) {
                    //获取场景对应的日期字段
                    Set<String> dateFiledSet = FilterDateFieldDelegate.getSchemasBySceneCode(code, token, context);
                    if (CollectionUtils.isNotEmpty(dateFiledSet)) {
                        // An empty set leaves the items as they were.
                        res.get(0).getJSONObject("condition").put("items", FilterDateFieldDelegate.replaceItemArrayDate(itemArray, dateFiledSet));
                    }
                }
            }
        }catch (Exception e) {
            log.error("获取场景时间字段设置filter日期字段失败",e);
        }

    }



    /**
     * Builds a text reply result. The reply comes from context reply or a default no-target
     * message, message keys are resolved in the question's locale, and experience-app prompts can
     * replace it. It also fills targets for MORE_TARGET and scene permission. When logKey is
     * present it sets the point log and echo param, and when scelect_scene is set it creates the
     * no-scene log. When the context has version, the echo schema and understanding text are built
     * first.
     */
    public static ChatResultVo createResult(JSONObject context, String data, ChatResultCode chatResultCode) {
        return new ChatResultVo().consumeParams(chatResVO -> {
            List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ?
                    new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
            // 去掉explain前缀后的问句
            String question = context.getObject("question", Question.class).getMessage().replace("explain:","");
            chatResVO.setMethod("dataflow");
            // 带version时生成问句因子与问句理解
            if (context.containsKey("version")) {
                //问句因子解析
                chatResVO.questionFactorAnalysis(context);
                String understand = chatResVO.buildQuestionUnderstand(context, CommonUtil.isLastCharPunctuation(question));
                if (StringUtils.isNotBlank(understand)) {
                    String locale = context.getObject("question", Question.class).getLocale();
                    MessageUtils  messageUtils = SpringContextUtil.getBean(MessageUtils.class);
                    // Here the question is joined to the understanding even when the question is
                    // blank.
                    String param = "zh_TW".equals(locale) ? ZhConverterUtil.toTraditional(question+understand) : question+understand;
                    String questionUnderstand = messageUtils.getMessageByLangNameWithFormat("message.scrumbi.large.model.understands",
                            locale, param);
                    log.info("scrumbi questionUnderstand 289:{}", questionUnderstand);
                    chatResVO.setQuestionUnderstand(questionUnderstand);
                }
            }
            chatResVO.setRHErrorLog(context.getString("RHErrorLog"));
            if (StringUtils.isNotBlank(chatResVO.getRHErrorLog())) {
                context.put("logProblemDescription", Constants.RH_ERROR_LOG_VALUE.get(0));
                context.put("logTimestamp", DateTimeUtil.format(new Date()));
                context.put("logErrorContent", Constants.RH_ERROR_LOG_VALUE.get(1).replace("rhError", chatResVO.getRHErrorLog()));
                context.put("logTroubleGuide", Constants.RH_ERROR_LOG_VALUE.get(2));
                // logKey here keeps the template unfilled. It serves as the marker for the logKey
                // checks below, and the placeholders are filled when pointLog is built.
                context.put("logKey", "问题位置：语义服务组件(SCRUMBI)\n问题描述：{logProblemDescription}\n发生时间：{logTimestamp}\n错误内容：{logErrorContent}\n可能原因及排错指引：{logTroubleGuide}");
            }
            chatResVO.setFinallyQuestion(context.getString("finally_question"));
            chatResVO.setNoneHistory(context.getString("noneHistory"));

            chatResVO.setIntent(context.getString("intent"));
            chatResVO.setCode(chatResultCode.getCode());
            chatResVO.setType(chatResultCode);
            chatResVO.setTargetSize(!Objects.isNull(context.getInteger("target_size")) ? context.getInteger("target_size") : 0);
            //体验应用时使用体验应用提示作为回复
            if (context.containsKey("tempLateReply")
                    || (context.containsKey("no_target") && "Y".equals(context.getString("no_target")))) {
                String prompts = chatResVO.getExperienceAppPrompts(context);
                if (StringUtils.isNotBlank(prompts)) {
                    context.put("reply", prompts);
                }
            }

            // 直接返回空表的不返回看板ID
            chatResVO.setDatasourceId(
                    (Objects.equals(0, chatResultCode.getCode()))
                            ? null :
                            context.getString("datasourceId")
            );
            MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
            // Fallback text for an empty context reply, in the question's locale.
            String defaultReply = messageUtils.getMessageByLangName("message.scrumbi.no.target.alike",
                    context.getObject("question", Question.class).getLocale());
            // An empty or missing reply uses the fallback. A non-string reply is kept and turned
            // into text by toString below.
            Object ZNReply = StringUtils.isEmpty(context.getString("reply")) ? defaultReply : context.get("reply");
            String locale = context.getObject("question", Question.class).getLocale();
            if (Objects.nonNull(ZNReply)) {
                // Replies starting with message.scrumbi are message keys and are resolved to
                // localized text; anything else is used as given.
                chatResVO.setData(ZNReply.toString().startsWith("message.scrumbi") ? messageUtils.getMessageByLangName(ZNReply.toString(), locale) : ZNReply.toString());
            }
            chatResVO.setClient(context.getString("GPT_CLIENT"));
            if (context.getObject("question", Question.class).isEnableDataRecommend()) {
                chatResVO.setSentences((List<String>) context.get("sentences"));
            }
            chatResVO.setSpecialMode(context.getInteger("special_mode"));
            //特殊模式下清空推荐句子
            if (!Objects.isNull(chatResVO.getSpecialMode())) {
                chatResVO.setSentences(null);
            }
            //多目标，返回多个目标供用户选择
            if (!Objects.isNull(chatResVO.getSpecialMode())
                    && SpecialModeEnum.MORE_TARGET.getValue().intValue() == chatResVO.getSpecialMode().intValue()) {
                // A missing more_target gives an empty list.
                chatResVO.setTargets((List<JSONObject>) context.getOrDefault("more_target", new ArrayList<>()));
            }
            //设置场景权限
            if (Objects.nonNull(context.getBoolean("scenePermission"))) {
                chatResVO.setScenePermission(context.getBoolean("scenePermission"));
            }
            // A non-empty logKey comes either from the RHErrorLog block above or from an earlier
            // step. With no_target or no_template true, the filled log is written and an echo
            // param is prepared. In both cases pointLog is built from the four context log values.
            if (StringUtils.isNotEmpty(context.getString("logKey"))) {
                if ((Objects.nonNull(context.getBoolean("no_target")) && context.getBoolean("no_target"))
                        || (Objects.nonNull(context.getBoolean("no_template")) && context.getBoolean("no_template"))) {
                    log.info("老场景问句错误日志,question = {},log={}", context.getObject("question", Question.class).getMessage().replace("explain:",""),
                            "问题位置：语义服务组件(SCRUMBI)\n问题描述：{logProblemDescription}\n发生时间：{logTimestamp}\n错误内容：{logErrorContent}\n可能原因及排错指引：{logTroubleGuide}"
                                    .replace("{logProblemDescription}", context.getString("logProblemDescription"))
                                    .replace("{logErrorContent}", context.getString("logErrorContent")).replace("{logTimestamp}", context.getString("logTimestamp"))
                                    .replace("{logTroubleGuide}", context.getString("logTroubleGuide")));
                    // This echo param is replaced by the block at the end of the factory, which
                    // also runs whenever logKey is non-empty.
                    AgileDataEchoParam param = new AgileDataEchoParam();
                    param.setContent(context.getString("logErrorContent"))
                            .setDescription(context.getString("logProblemDescription"))
                            .setExtend(context.getString("logTroubleGuide"))
                            .setPixBackendId(context.getObject("question", Question.class).getPtxId())
                            .setMessageId(context.getObject("question", Question.class).getMessageId());
                    chatResVO.setDataEchoParam(param);
                } else {
                    log.info("老场景问句错误日志,question = {},log={}", question, context.getString("logKey"));
                }
                chatResVO.setPointLog("问题位置：语义服务组件(SCRUMBI)\n问题描述：{logProblemDescription}\n发生时间：{logTimestamp}\n错误内容：{logErrorContent}\n可能原因及排错指引：{logTroubleGuide}"
                        .replace("{logProblemDescription}", context.getString("logProblemDescription"))
                        .replace("{logErrorContent}", context.getString("logErrorContent")).replace("{logTimestamp}", context.getString("logTimestamp"))
                        .replace("{logTroubleGuide}", context.getString("logTroubleGuide")));
            } else {
                // Without logKey, the current time is stored. A log is then produced only for
                // missing scene permission or for an unmatched scene.
                context.put("logTimestamp", DateTimeUtil.format(new Date()));
                if (chatResVO.getScenePermission()) {
                    context.put("logProblemDescription", messageUtils.getMessageByLangName("message.scrumbi.no.scene.permission",locale));
                    // A permission failure logs only the description and time; the echo param
                    // below then omits error content and guide.
                    context.put("logKey","问题位置：语义服务组件(SCRUMBI)\n问题描述：{logProblemDescription}\n发生时间：{logTimestamp}\n");
                    chatResVO.setPointLog("问题位置：语义服务组件(SCRUMBI)\n问题描述：{logProblemDescription}\n发生时间：{logTimestamp}\n"
                            .replace("{logProblemDescription}", context.getString("logProblemDescription"))
                            .replace("{logTimestamp}", context.getString("logTimestamp")));
                } else if (context.containsKey("scelect_scene")) {
                    String targetName = StringUtils.defaultString(chatResVO.getTargetName(context));
                    // templateCode and dimension are set before the name lookups, because
                    // getTemplateName and getDimensionNames read them from this instance.
                    chatResVO.setTemplateCode(context.getString("templateCode"));
                    String templateName = StringUtils.defaultString(chatResVO.getTemplateName(context));
                    chatResVO.setDimension(context.getJSONArray("final_dimension"));
                    List<String> dimensionNames = chatResVO.getDimensionNames(context);
                    JSONObject input = new JSONObject();
                    input.put("targetName", targetName);
                    input.put("templateName", templateName);
                    input.put("dimensionNames", dimensionNames);
                    LogCheckDto logCheckDto = new LogCheckDto();
                    // The level is WARING when scelect_scene_metric_mix is present, otherwise the
                    // fixed code string. In the guide text, the words target, template and
                    // dimensions are replaced by the resolved names.
                    logCheckDto.buildParams(
                            "ChatResultVo",
                            context.containsKey("scelect_scene_metric_mix") ? LogUtils.WARING : "U.SCRUMBI.901.0218",
                            input.toJSONString(),
                            "未匹配到合适场景,可能因为没有配置该场景，或没有发版导致已配置的场景没有生效",
                            "1.依次检查场景中目标=target，角度=template，维度=dimensions的配置。\n2.对于未配置的部分，添加相应的配置信息，已配置的检查配置是否正确。\n3.保存配置，进行发版切版操作，若仍有问题，联系平台技术支持人员。"
                                    .replace("template",templateName).replace("target",targetName).replace("dimensions",dimensionNames.toString())
                    );
                    logCheckDtos.add(logCheckDto);
                    context.put("logCheckDtos", logCheckDtos);
                    // Uses NO_SCENE_LOG_VALUE entries 0, 1 and 2 for the description, the error
                    // content with the three names filled in, and the trouble guide.
                    context.put("logProblemDescription", Constants.NO_SCENE_LOG_VALUE.get(0));
                    context.put("logErrorContent", Constants.NO_SCENE_LOG_VALUE.get(1).replace("template", templateName)
                            .replace("target", targetName).replace("dimensions",dimensionNames.toString()));
                    context.put("logTroubleGuide",Constants.NO_SCENE_LOG_VALUE.get(2));
                    context.put("logKey","问题位置：语义服务组件(SCRUMBI)\n问题描述：{logProblemDescription}\n发生时间：{logTimestamp}\n错误内容：{logErrorContent}\n可能原因及排错指引：{logTroubleGuide}");
                    log.info("问题位置：语义服务组件(SCRUMBI)\n问题描述：{logProblemDescription}\n发生时间：{logTimestamp}\n错误内容：{logErrorContent}\n可能原因及排错指引：{logTroubleGuide}"
                            .replace("{logProblemDescription}", context.getString("logProblemDescription"))
                            .replace("{logErrorContent}", context.getString("logErrorContent")).replace("{logTimestamp}", context.getString("logTimestamp"))
                            .replace("{logTroubleGuide}", context.getString("logTroubleGuide")));
                    chatResVO.setPointLog("问题位置：语义服务组件(SCRUMBI)\n问题描述：{logProblemDescription}\n发生时间：{logTimestamp}\n错误内容：{logErrorContent}\n可能原因及排错指引：{logTroubleGuide}"
                            .replace("{logProblemDescription}", context.getString("logProblemDescription"))
                            .replace("{logErrorContent}", context.getString("logErrorContent")).replace("{logTimestamp}", context.getString("logTimestamp"))
                            .replace("{logTroubleGuide}", context.getString("logTroubleGuide")));

                    // A matching experience-app prompt replaces the reply set earlier.
                    String prompts = chatResVO.getExperienceAppPrompts(context);
                    if (StringUtils.isNotBlank(prompts)) {
                        chatResVO.setData(prompts);
                    }
                }
            }
            //有错误日志时设置数据回显参数
            if (StringUtils.isNotEmpty(context.getString("logKey"))) {
                // Runs whenever logKey is non-empty, including a logKey set by the branches above,
                // so it replaces any echo param set earlier in this factory. content holds the
                // description.
                AgileDataEchoParam param = new AgileDataEchoParam();
                param.setContent(context.getString("logProblemDescription"))
                        .setPixBackendId(context.getObject("question", Question.class).getPtxId())
                        .setMessageId(context.getObject("question", Question.class).getMessageId());
                //非场景权限问题时补充错误内容与排错指引
                if (!chatResVO.getScenePermission()) {
                    param.setDescription(context.getString("logErrorContent")).setExtend(context.getString("logTroubleGuide"));
                }
                chatResVO.setDataEchoParam(param);
            }
        });
    }

    /**
     * Resolves company filters collected by setFilterDate. Each name entry is matched to a
     * standard word of entity type 公司名称 and its id looked up, and each id entry has its name
     * looked up. A failed lookup switches the result to COMPANY_NOT_MATCH with a localized
     * message. eocMaps is replaced only when leftMapList is non-empty, and entries without a name
     * are left out.
     */
    public void multiCompanySetEocMaps(List<Map<String, String>> leftMapList, JSONObject context) {
        if (CollectionUtils.isNotEmpty(leftMapList)) {
            List<JSONObject> companyWords = (List<JSONObject>) context.getOrDefault("originalStandardWords", new ArrayList<>());
            List<JSONObject> eocMaps = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(companyWords)) {
                for (Map<String, String> map : leftMapList) {
                    JSONObject jsonObject = new JSONObject();
                    // When several standard words match one name, the later match overwrites the
                    // id and name in jsonObject.
                    companyWords.forEach(companyWord -> {
                        if (map.containsKey("eoc_company_name") && map.get("eoc_company_name").equals(companyWord.getString("standard_name"))
                                && "公司名称".equals(companyWord.getString("entity_type"))) {
                            String eocCompanyId  = ConvertorJsonCommonMethod.getEocCompanyId(context, companyWord.getString("standard_name"));
                            // A blank id still keeps the entry, since its name is set, but the
                            // reply becomes the not-match message naming that company.
                            if (StringUtils.isBlank(eocCompanyId)){
                                MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
                                String locale = context.getObject("question", Question.class).getLocale();
                                String reply =  messageUtils.getMessageByLangNameWithFormat("message.scrumbi.not.match.company",locale,companyWord.getString("standard_name"));
                                this.setData(reply);
                                this.setCode(ChatResultCode.COMPANY_NOT_MATCH.getCode());
                                this.setType(ChatResultCode.COMPANY_NOT_MATCH);
                            }
                            jsonObject.put("eocCompanyId", eocCompanyId);
                            jsonObject.put("eocCompanyName", companyWord.getString("standard_name"));
                        }
                    });
                    // Name entries with no matching word, and id entries, leave jsonObject empty
                    // and are skipped here.
                    if (!Objects.isNull(jsonObject) && StringUtils.isNotEmpty(jsonObject.getString("eocCompanyName"))) {
                        eocMaps.add(jsonObject);
                    }
                }
            }
            // Id entries are resolved even when originalStandardWords is empty.
            for (Map<String, String> map : leftMapList) {
                if (map.containsKey("eoc_company_id")) {
                    JSONObject jsonObject = new JSONObject();
                    String eocCompanyId = map.get("eoc_company_id");
                    String eocCompanyName = ConvertorJsonCommonMethod.getEocCompanyName(context, eocCompanyId);
                    // An unresolved id sets the not-found reply and, having no name, is not added.
                    // Example: a single id filter whose name lookup fails leaves eocMaps empty and
                    // the code COMPANY_NOT_MATCH.
                    if (StringUtils.isBlank(eocCompanyName)) {
                        log.warn("getEocCompanyName is null eocCompanyId={}", eocCompanyId);
                        MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
                        this.setData(messageUtils.getMessageByLangName("message.scrumbi.not.found.company.id",
                                context.getObject("question", Question.class).getLocale()));
                        this.setCode(ChatResultCode.COMPANY_NOT_MATCH.getCode());
                        this.setType(ChatResultCode.COMPANY_NOT_MATCH);
                    }
                    jsonObject.put("eocCompanyId", eocCompanyId);
                    jsonObject.put("eocCompanyName", eocCompanyName);
			        if (!Objects.isNull(jsonObject) && StringUtils.isNotEmpty(jsonObject.getString("eocCompanyName"))) {
			            eocMaps.add(jsonObject);
			        }
                }
            }
            // A name entry and an id entry for one company give two list entries.
            this.setEocMaps(eocMaps);
        }
    }

    /**
     * 如果是体验应用，则提示
     */
    public String getExperienceAppPrompts(JSONObject context) {
        // Returns the localized experience-app prompt when any code in context applicationCodes is
        // in the configured comma-separated list, otherwise null. Example: configured A,B and
        // applicationCodes [C, B] match on B. The split keeps spaces, so a configured "A, B" only
        // matches " B".
        ExperienceAppConfig experienceAppConfig = SpringContextUtil.getBean(ExperienceAppConfig.class);
        String experienceAppCodes = experienceAppConfig.getAppCodes();
        if (StringUtils.isNotBlank(experienceAppCodes)) {
            List<String> list =  Arrays.asList(experienceAppCodes.split(","));
            JSONArray jsonArray = context.getJSONArray("applicationCodes");
            if (CollectionUtils.isNotEmpty(jsonArray)) {
                boolean match = jsonArray.stream().anyMatch(list::contains);
                if (match) {
                    String locale = context.getObject("question", Question.class).getLocale();
                    MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
                    return   messageUtils.getMessageByLangName("message.scrumbi.experience.app.prompts",locale);
                }
            }
        }
        return null;
    }

    public String getTargetName(JSONObject context) {
        // Returns the datasourceName of the targets entry whose datasourceId equals context
        // datasourceId. With no such entry it returns the datasourceId itself, which may be null,
        // and with no targets key it returns an empty string. Example: datasourceId d1 and targets
        // [{datasourceId: d1, datasourceName: Sales}] give Sales.
        String targetName = Optional.ofNullable(context.getObject("targets", List.class))
                .map(targets -> {
                    for (Object t : targets) {
                        JSONObject jsonObject = (JSONObject) t;
                        if (StringUtils.isNotEmpty(context.getString("datasourceId")) && context.getString("datasourceId").equals(jsonObject.getString("datasourceId"))) {
                            return jsonObject.getString("datasourceName");
                        }
                    }
                    return context.getString("datasourceId");
                }).orElse("");

        return targetName;
    }

    public String getTemplateName(JSONObject context) {
        // Does the same lookup for this instance's templateCode in context templates. With no
        // match it returns the code itself. With no templates key or a null code it returns an
        // empty string, since a null from map empties the Optional.
        String templateName = Optional.ofNullable(context.getObject("templates", List.class))
                .map(templates -> {
                    for (Object t : templates) {
                        JSONObject jsonObject = (JSONObject) t;
                        if (StringUtils.isNotEmpty(this.getTemplateCode()) &&
                                this.getTemplateCode().equals(jsonObject.getString("templateCode"))) {
                            return jsonObject.getString("templateName");
                        }
                    }
                    return this.getTemplateCode();
                }).orElse("");
        return templateName;
    }

    /**
     * 推送问句因子解析数据
     */
    public void questionFactorAnalysis(JSONObject context) {
        // Without a message id, no echo schema is built and dataEchoSchema keeps its previous
        // value.
        String messageId = context.getObject("question", Question.class).getMessageId();
        if (StringUtils.isBlank(messageId)) {
            return;
        }
        String token = context.getObject("question", Question.class).getToken();
        AgileDataEchoSchema param = new AgileDataEchoSchema();
        List<String> dimensionList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(this.getDimension())) {
            // Dimension codes become schema titles in dimension order; codes with no schema keep
            // their code.
            this.getDimension().forEach(item -> dimensionList.add(this.getLeftFieldName(context,item.toString())));
        }
        // No dimensions gives null rather than an empty string.
        String group = dimensionList.size() == 0 ? null : String.join(",", dimensionList);
        // limit and sort come from getSortAndLimit; the time and other conditions come from the
        // context filter keys that setFilterDate writes.
        JSONObject sortAndLimit = getSortAndLimit(context);
        param.setMessageId(messageId)
                .setToken(token)
                .setUserId(context.getObject("question", Question.class).getUserId())
                .setTenantId(context.getString("tenantId"))
                .setSceneCode(this.getSceneCode())
                .setTarget(getTargetName(context))
                .setPoint(getTemplateName(context))
                .setSchemaGroup(group)
                .setSchemaCondition(this.getQuestionOtherFilter(context))
                .setSchemaSort(sortAndLimit.getString("sortMethod"))
                .setSchemaRestrict(sortAndLimit.getString("limit"))
                .setSchemaTime(this.getQuestionDateFilter(context))
                .setSessionId(context.getObject("question", Question.class).getSessionId())
                .setCreateTime(DateTimeUtil.format(new Date()));
        log.info("questionFactorAnalysis agileDataEchoSchema param:{}",param);
        this.setDataEchoSchema(param);
    }

    /**
     * 获取排序、限制
     */
    public JSONObject getSortAndLimit(JSONObject context) {
        String sortMethod = null; //正序 倒序
        Integer limit = null;
        if (context.containsKey("SortAndLimit")) {
            // The limit entry is cast to JSONObject, and a non-numeric endPos makes
            // Integer.valueOf throw.
            limit = Optional.ofNullable(context.getJSONObject("SortAndLimit").get("limit"))
                    .map(j -> {
                        JSONObject conJ = (JSONObject) j;
                        if (conJ.containsKey("statistics") && conJ.getJSONArray("statistics").size() != 0) {
                            JSONObject statistics = (JSONObject) conJ.getJSONArray("statistics").get(0);
                            String endPos = statistics.getString("endPos");
                            if (StringUtils.isBlank(endPos)) {
                                return null;
                            }
                            return Integer.valueOf(endPos) + 1;
                        }
                        return null;
                    })
                    .orElse(null);

            sortMethod = Optional.ofNullable(context.getJSONObject("SortAndLimit").get("sort"))
                    .map(j -> {
                        JSONObject conJ = (JSONObject) j;
                        if (conJ.containsKey("statistics") && conJ.getJSONArray("statistics").size() != 0) {
                            String type =  ((JSONObject) conJ.getJSONArray("statistics").get(0)).getString("type");
                            return "desc".equals(type) ? "倒序" :"正序";
                        }
                        return null;
                    })
                    .orElse(null);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sortMethod", sortMethod);
        jsonObject.put("limit", limit);
        return jsonObject;
    }


    /**
     * Adds the title of each schema whose name equals a dimension code. The output therefore
     * follows schema order, not dimension order, and codes absent from the schemas are dropped.
     * Example: schemas [a: A, b: B] and dimension [b, a] give [A, B].
     */
    public List<String> getDimensionNames(JSONObject context) {
        List<String> dimensionNames = new ArrayList<>();
        List<JSONObject> schemaList = (List<JSONObject>) ((JSONObject) context.getOrDefault("schemas",
                new JSONObject())).getOrDefault("Schemas", new ArrayList<>());
        if (CollectionUtils.isNotEmpty(schemaList)) {
            for (JSONObject t : schemaList) {
                if (CollectionUtils.isNotEmpty(this.getDimension())) {
                    this.getDimension().forEach(d -> {
                        if (d.toString().equals(t.getString("name"))) {
                            dimensionNames.add(t.getString("title"));
                        }
                    });

                }
            }
        }
        return dimensionNames;
    }



    /**
     * Returns the title of the first schema whose name equals leftField, or leftField itself when
     * none matches or the schemas are missing. Each schema entry needs a name, since equals is
     * called on it.
     */
    public String getLeftFieldName(JSONObject context, String leftField) {
        List<JSONObject> schemaList = (List<JSONObject>) ((JSONObject) context.getOrDefault("schemas",
                new JSONObject())).getOrDefault("Schemas", new ArrayList<>());
        if (CollectionUtils.isNotEmpty(schemaList)) {
            for (JSONObject jsonObject : schemaList) {
                if (jsonObject.getString("name").equals(leftField)) {
                    return jsonObject.getString("title");
                }
            }
        }
        return leftField;
    }


    /**
     * 问句其他Filter
     */
    public String getQuestionOtherFilter(JSONObject context) {
        JSONArray questionOtherFilter = context.getJSONArray("questionOtherFilter");
        if (CollectionUtils.isEmpty(questionOtherFilter)) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (Object item : questionOtherFilter) {
            String leftField = ((JSONObject) item).getString("left");
            // 通过字段编码获取字段名称
            String leftFieldName = getLeftFieldName(context, leftField);

            String operation = opMap.get(((JSONObject) item).getString("op"));

            String rightValue = ((JSONObject) item).getString("right");
            String type = ((JSONObject) item).getString("type");
            // A column-type right side names another field, so its code is turned into a title
            // too.
            if (StringUtils.isNotBlank(type) && type.equals("column")) {
                rightValue = getLeftFieldName(context, rightValue);
            }
            String rightValueType = ((JSONObject) item).getString("right_value_type");
            // 字段是字符串类型的拼接时 左右两边加双引号
            if ("string".equals(rightValueType)) {
                rightValue = "\""+rightValue+"\"";
            }
            list.add(leftFieldName + operation + rightValue);
        }
        return list.stream().collect(Collectors.joining(","));
    }


    /**
     * 问句时间过滤器
     */
    public String getQuestionDateFilter(JSONObject context) {
        JSONArray questionDateFilter = context.getJSONArray("questionDateFilter");
        if (CollectionUtils.isEmpty(questionDateFilter)) {
            return null;
        }
        Map<String, StringBuilder> groupedResults = new HashMap<>();
        for (int i = 0;i<questionDateFilter.size();i++) {
            JSONObject obj = questionDateFilter.getJSONObject(i);
            String left = obj.getString("left");
            String op = obj.getString("op");
            // Dashes become dots, so a value a-b prints as a.b.
            String right = obj.getString("right").replace("-", ".");
            if (groupedResults.containsKey(left)) {
                if (op.equals("gte")) {
                    groupedResults.get(left).insert(0, right + "~");  // 起始日期放在前面
                } else if (op.equals("lte")) {
                    groupedResults.get(left).append("~").append(right);  // 结束日期放在后面
                }
            } else {
                if (op.equals("gte")) {
                    groupedResults.put(left, new StringBuilder(right));
                } else if (op.equals("lte")) {
                    groupedResults.put(left, new StringBuilder(right));
                }
            }
        }
        // 多个时间字段时各自用「」包裹，并以~连接
        List<StringBuilder> sortedValues = groupedResults.values().stream()
                .sorted(Comparator.comparing(StringBuilder::toString))
                .collect(Collectors.toList());
        // Fields are sorted by their rendered text, and a single field gets no brackets. Example:
        // s1~e1 and s2 for two fields give 「s1~e1」~「s2」.
        if (sortedValues.size() > 1) {
            sortedValues.forEach(t -> t.insert(0, "「").append("」"));
        }
        return sortedValues.stream().collect(Collectors.joining("~"));
    }


    /**
     * 构建大模型问句理解话术
     */
    public String buildQuestionUnderstand(JSONObject context, boolean isPunctuation) {
        String targetName = this.getTargetName(context);
        if (StringUtils.isBlank(targetName)) {
            return "";
        }
        StringBuilder  sb =  new StringBuilder();
        if (!isPunctuation) {
            sb.append("，");
        }
        if (CollectionUtils.isNotEmpty(this.getDimension())) {  //按XXX分组查看XXX数据
            List<String> dimensionList = new ArrayList<>();
            this.getDimension().forEach(item -> dimensionList.add(this.getLeftFieldName(context, item.toString())));
            String dimensionNames = String.join(",", dimensionList);
            String questionDateFilter = this.getQuestionDateFilter(context);
            if (StringUtils.isNotBlank(questionDateFilter)) {
                sb.append("筛选出").append(questionDateFilter).append("的记录，");
            }
            sb.append("按").append(dimensionNames).append("分组查看");
            sb.append(targetName).append("数据");
            String questionOtherFilter = getQuestionOtherFilter(context);
            if (StringUtils.isNotBlank(questionOtherFilter)) {
                sb.append("，并对其中").append(questionOtherFilter).append("的数据进行过滤");
            }
        } else {//xxx筛选出xxx的xxx数据
            // With no filters at all, this still yields 筛选出的<target>数据.
            sb.append("筛选出");
            String questionDateFilter = this.getQuestionDateFilter(context);
            String questionOtherFilter = getQuestionOtherFilter(context);
            if (StringUtils.isNotBlank(questionDateFilter)) {
                sb.append(questionDateFilter);
            }
            if (StringUtils.isNotBlank(questionOtherFilter)) {
                if (StringUtils.isNotBlank(questionDateFilter)) {
                    sb.append("、");
                }
                sb.append(questionOtherFilter);
            }
            sb.append("的").append(targetName).append("数据");
        }
        return sb.toString();
    }



    /**
     * 调试模式返回结果
     */
    public JSONObject buildPrParamResult() {
        List<JSONObject> list = (List<JSONObject>) this.getData();
        String sortMethod = null; //正序 倒序
        Integer limit = null;
        JSONArray fields = new JSONArray();
        for (JSONObject j : list) {
            if ("filter".equals(j.get("name"))) {
                // Filter entries with no items are skipped, while limit and sort entries read
                // statistics[0] without a check.
                JSONArray items = j.getJSONObject("condition").getJSONArray("items");
                if (CollectionUtils.isEmpty(items)) {
                    continue;
                }
                for (Object item : items) {
                    JSONObject field = new JSONObject();
                    field.put("name", ((JSONObject) item).getString("left"));
                    field.put("operation", opMap.get(((JSONObject) item).getString("op")));
                    field.put("value", ((JSONObject) item).getString("right"));
                    fields.add(field);
                }
            }
            if ("limit".equals(j.get("name"))) {
                String endPos = ((JSONObject) j.getJSONObject("condition").getJSONArray("statistics").get(0)).getString("endPos");
                limit = Integer.valueOf(endPos) + 1;
            }
            if ("sort".equals(j.get("name"))) {
                String type =  ((JSONObject) j.getJSONObject("condition").getJSONArray("statistics").get(0)).getString("type");
                sortMethod = "desc".equals(type) ? "倒序" :"正序";
            }
        }


        // Null when there are no scenes; otherwise, for example, s1, s2 for two scenes.
        String sceneCode = CollectionUtils.isEmpty(this.getScenes()) ? null : this.getScenes()
                .stream().map(s -> s.getString("sceneCode")).collect(Collectors.joining(", "));

        String target = this.getTarget();
        String templateCode = this.getTemplateCode();
        JSONArray dimension = this.getDimension();
        JSONObject jsonObject = new JSONObject();
        JSONObject sceneConditionObject = new JSONObject();
        sceneConditionObject.put("traget",target);
        sceneConditionObject.put("templateCode",templateCode);
        sceneConditionObject.put("dimension",dimension);

        JSONObject sortObject = new JSONObject();
        sortObject.put("sortMethod",sortMethod);
        sortObject.put("limit",limit);

        jsonObject.put("sceneCode",sceneCode);
        jsonObject.put("sceneCondition",sceneConditionObject);
        jsonObject.put("sort",sortObject);
        jsonObject.put("fields",fields);
        return jsonObject;
    }


    /**
     * 调试模式返回结果
     */
    public JSONObject buildParamResult(JSONObject context) {
        String questionTarget = this.getTarget();
        String questionTemplateCode = this.getTemplateCode();
        JSONArray questionDimension = this.getDimension();
        String sceneTarget = null;
        String sceneTemplateCode = null;
        JSONArray sceneDimension = new JSONArray();
        KnowledgemapsService bean = SpringContextUtil.getBean(KnowledgemapsService.class);
        JSONObject params = new JSONObject();
        String code = context.getObject("question", Question.class).getSceneCode();
        params.put("sceneCode", code);
        try {
            List<String> applicationCodes = Objects.isNull(context.getObject("applicationCodes", List.class)) ?
                    new ArrayList<>() : (List<String>)context.getObject("applicationCodes", List.class);
            params.put("applicationCodes", applicationCodes);
            params.put("version", context.getString("version"));
            JSONObject jsonObject = bean.querySceneMaps(params, context);
            if (!Objects.isNull(jsonObject)) {
                sceneTarget = jsonObject.getString("targetId");
                sceneTemplateCode = jsonObject.getString("templateCode");
                if (CollectionUtils.isNotEmpty(jsonObject.getJSONArray("dimensions"))) {
                    sceneDimension.addAll(jsonObject.getJSONArray("dimensions").stream()
                    .map(j -> ((JSONObject) j).getString("name")).collect(Collectors.toList()));
                }
            }
        } catch (Exception e) {
            log.error("Param构造异常：", e);
        }

        boolean tragetResult = false, templateResult = false, dimensionResult = false;
        // Target and template match only when both sides are non-empty and equal.
        if (StringUtils.isNotEmpty(questionTarget) && StringUtils.isNotEmpty(sceneTarget)) {
            tragetResult = questionTarget.equals(sceneTarget);
        }

        if (StringUtils.isNotEmpty(questionTemplateCode) && StringUtils.isNotEmpty(sceneTemplateCode)) {
            templateResult = questionTemplateCode.equals(sceneTemplateCode);
        }

        // Dimensions match when both are empty, or when both have the same size and adding the
        // scene names to a set of the question codes adds nothing. Example: [a, b] and [b, a]
        // match; [a, a] and [a, b] do not, since the set grows from 1 to 2.
        if (CollectionUtils.isEmpty(questionDimension) && CollectionUtils.isEmpty(sceneDimension)) {
            dimensionResult = true;
        } else if (CollectionUtils.isNotEmpty(questionDimension) && CollectionUtils.isNotEmpty(sceneDimension)) {
            if (questionDimension.size() == sceneDimension.size()) {
                HashSet hashSet = new HashSet(questionDimension);
                int size = hashSet.size();
                // Scene names are added by toString, while question codes are added as stored.
                sceneDimension.forEach(s -> hashSet.add(s.toString()));
                if (size == hashSet.size()) {
                    dimensionResult = true;
                }
            }
        }
        boolean result = templateResult && tragetResult && dimensionResult;
        JSONObject jsonObject = new JSONObject();
        JSONObject tragetJsonObject = new JSONObject();
        tragetJsonObject.put("success",tragetResult);
        tragetJsonObject.put("questionResult",questionTarget);
        tragetJsonObject.put("sceneResult",sceneTarget);
        JSONObject templateCodeJsonObject = new JSONObject();
        templateCodeJsonObject.put("success",templateResult);
        templateCodeJsonObject.put("questionResult",questionTemplateCode);
        templateCodeJsonObject.put("sceneResult",sceneTemplateCode);
        JSONObject dimensionJsonObject = new JSONObject();
        dimensionJsonObject.put("success",dimensionResult);
        dimensionJsonObject.put("questionResult",questionDimension);
        dimensionJsonObject.put("sceneResult",sceneDimension);
        jsonObject.put("result",result);
        jsonObject.put("question",context.getObject("question", Question.class).getMessage());
        jsonObject.put("sceneCode", code);
        jsonObject.put("traget",tragetJsonObject);
        jsonObject.put("templateCode",templateCodeJsonObject);
        jsonObject.put("dimension",dimensionJsonObject);
        return jsonObject;
    }


    /**
     * Runs the consumer on this instance and returns it, letting a factory fill a new object in
     * one expression.
     */
    public ChatResultVo consumeParams(Consumer<ChatResultVo> consumer) {
        consumer.accept(this);
        return this;
    }

    /**
     * Fields start null, except targetSize, which starts at 0, and scenePermission, which starts
     * false.
     */
    public ChatResultVo() {}

    public String getIntent() {
        return this.intent;
    }

    public int getCode() {
        return this.code;
    }

    public ChatResultCode getType() {
        return this.type;
    }

    public String getDatasourceId() {
        return this.datasourceId;
    }

    public String getClient() {
        return this.client;
    }

    public String getTemplateCode() {
        return this.templateCode;
    }

    public String getTarget() {
        return this.target;
    }

    public JSONArray getDimension() {
        return this.dimension;
    }

    public Integer getDimensionCnt() {
        return this.dimensionCnt;
    }

    public String getFinallyQuestion() {
        return this.finallyQuestion;
    }

    public String getCombinationQuestion() {
        return this.combinationQuestion;
    }

    public String getNoneHistory() {
        return this.noneHistory;
    }

    public String getSceneCode() {
        return this.sceneCode;
    }

    public List<JSONObject> getScenes() {
        return this.scenes;
    }

    public List<JSONObject> getTargets() {
        return this.targets;
    }

    public Integer getTargetSize() {
        return this.targetSize;
    }

    public String getMethod() {
        return this.method;
    }

    public Boolean getScenePermission() {
        return this.scenePermission;
    }

    public List<String> getSentences() {
        return this.sentences;
    }

    public List<JSONObject> getEocMaps() {
        return this.eocMaps;
    }

    public Object getData() {
        return this.data;
    }

    public String getPointLog() {
        return this.pointLog;
    }

    public String getRHErrorLog() {
        return this.RHErrorLog;
    }

    public Integer getAutoChoiceScene() {
        return this.autoChoiceScene;
    }

    public String getQuestionUnderstand() {
        return this.questionUnderstand;
    }

    public Integer getSpecialMode() {
        return this.specialMode;
    }

    public AgileDataEchoSchema getDataEchoSchema() {
        return this.dataEchoSchema;
    }

    public AgileDataEchoParam getDataEchoParam() {
        return this.dataEchoParam;
    }

    public List<JSONObject> getProductLineInfo() {
        return this.productLineInfo;
    }

    public void setIntent(final String intent) {
        this.intent = intent;
    }

    /**
     * Changes only the number; callers pair it with setType.
     */
    public void setCode(final int code) {
        this.code = code;
    }

    public void setType(final ChatResultCode type) {
        this.type = type;
    }

    public void setDatasourceId(final String datasourceId) {
        this.datasourceId = datasourceId;
    }

    public void setClient(final String client) {
        this.client = client;
    }

    public void setTemplateCode(final String templateCode) {
        this.templateCode = templateCode;
    }

    public void setTarget(final String target) {
        this.target = target;
    }

    public void setDimension(final JSONArray dimension) {
        this.dimension = dimension;
    }

    public void setDimensionCnt(final Integer dimensionCnt) {
        this.dimensionCnt = dimensionCnt;
    }

    public void setFinallyQuestion(final String finallyQuestion) {
        this.finallyQuestion = finallyQuestion;
    }

    public void setCombinationQuestion(final String combinationQuestion) {
        this.combinationQuestion = combinationQuestion;
    }

    public void setNoneHistory(final String noneHistory) {
        this.noneHistory = noneHistory;
    }

    public void setSceneCode(final String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public void setScenes(final List<JSONObject> scenes) {
        this.scenes = scenes;
    }

    public void setTargets(final List<JSONObject> targets) {
        this.targets = targets;
    }

    public void setTargetSize(final Integer targetSize) {
        this.targetSize = targetSize;
    }

    public void setMethod(final String method) {
        this.method = method;
    }

    public void setScenePermission(final Boolean scenePermission) {
        this.scenePermission = scenePermission;
    }

    public void setSentences(final List<String> sentences) {
        this.sentences = sentences;
    }

    public void setEocMaps(final List<JSONObject> eocMaps) {
        this.eocMaps = eocMaps;
    }

    /**
     * Accepts any payload type, but buildPrParamResult expects a list of JSONObject here when
     * PR_PARAM runs.
     */
    public void setData(final Object data) {
        this.data = data;
    }

    public void setPointLog(final String pointLog) {
        this.pointLog = pointLog;
    }

    public void setRHErrorLog(final String RHErrorLog) {
        this.RHErrorLog = RHErrorLog;
    }

    public void setAutoChoiceScene(final Integer autoChoiceScene) {
        this.autoChoiceScene = autoChoiceScene;
    }

    public void setQuestionUnderstand(final String questionUnderstand) {
        this.questionUnderstand = questionUnderstand;
    }

    public void setSpecialMode(final Integer specialMode) {
        this.specialMode = specialMode;
    }

    public void setDataEchoSchema(final AgileDataEchoSchema dataEchoSchema) {
        this.dataEchoSchema = dataEchoSchema;
    }

    public void setDataEchoParam(final AgileDataEchoParam dataEchoParam) {
        this.dataEchoParam = dataEchoParam;
    }

    public void setProductLineInfo(final List<JSONObject> productLineInfo) {
        this.productLineInfo = productLineInfo;
    }

    /**
     * Compares every instance field null-safely, starting with the primitive code. data and the
     * list fields use their own equals, so two results with equal payload lists are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ChatResultVo)) return false;
        final ChatResultVo other = (ChatResultVo) o;
        // canEqual lets a subclass that overrides it refuse equality with a plain instance, which
        // keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        if (this.getCode() != other.getCode()) return false;
        final Object this$dimensionCnt = this.getDimensionCnt();
        final Object other$dimensionCnt = other.getDimensionCnt();
        if (this$dimensionCnt == null ? other$dimensionCnt != null : !this$dimensionCnt.equals(other$dimensionCnt))
            return false;
        final Object this$targetSize = this.getTargetSize();
        final Object other$targetSize = other.getTargetSize();
        if (this$targetSize == null ? other$targetSize != null : !this$targetSize.equals(other$targetSize))
            return false;
        final Object this$scenePermission = this.getScenePermission();
        final Object other$scenePermission = other.getScenePermission();
        if (this$scenePermission == null ? other$scenePermission != null : !this$scenePermission.equals(other$scenePermission))
            return false;
        final Object this$autoChoiceScene = this.getAutoChoiceScene();
        final Object other$autoChoiceScene = other.getAutoChoiceScene();
        if (this$autoChoiceScene == null ? other$autoChoiceScene != null : !this$autoChoiceScene.equals(other$autoChoiceScene))
            return false;
        final Object this$specialMode = this.getSpecialMode();
        final Object other$specialMode = other.getSpecialMode();
        if (this$specialMode == null ? other$specialMode != null : !this$specialMode.equals(other$specialMode))
            return false;
        final Object this$intent = this.getIntent();
        final Object other$intent = other.getIntent();
        if (this$intent == null ? other$intent != null : !this$intent.equals(other$intent)) return false;
        final Object this$type = this.getType();
        final Object other$type = other.getType();
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
        final Object this$datasourceId = this.getDatasourceId();
        final Object other$datasourceId = other.getDatasourceId();
        if (this$datasourceId == null ? other$datasourceId != null : !this$datasourceId.equals(other$datasourceId))
            return false;
        final Object this$client = this.getClient();
        final Object other$client = other.getClient();
        if (this$client == null ? other$client != null : !this$client.equals(other$client)) return false;
        final Object this$templateCode = this.getTemplateCode();
        final Object other$templateCode = other.getTemplateCode();
        if (this$templateCode == null ? other$templateCode != null : !this$templateCode.equals(other$templateCode))
            return false;
        final Object this$target = this.getTarget();
        final Object other$target = other.getTarget();
        if (this$target == null ? other$target != null : !this$target.equals(other$target)) return false;
        final Object this$dimension = this.getDimension();
        final Object other$dimension = other.getDimension();
        if (this$dimension == null ? other$dimension != null : !this$dimension.equals(other$dimension)) return false;
        final Object this$finallyQuestion = this.getFinallyQuestion();
        final Object other$finallyQuestion = other.getFinallyQuestion();
        if (this$finallyQuestion == null ? other$finallyQuestion != null : !this$finallyQuestion.equals(other$finallyQuestion))
            return false;
        final Object this$combinationQuestion = this.getCombinationQuestion();
        final Object other$combinationQuestion = other.getCombinationQuestion();
        if (this$combinationQuestion == null ? other$combinationQuestion != null : !this$combinationQuestion.equals(other$combinationQuestion))
            return false;
        final Object this$noneHistory = this.getNoneHistory();
        final Object other$noneHistory = other.getNoneHistory();
        if (this$noneHistory == null ? other$noneHistory != null : !this$noneHistory.equals(other$noneHistory))
            return false;
        final Object this$sceneCode = this.getSceneCode();
        final Object other$sceneCode = other.getSceneCode();
        if (this$sceneCode == null ? other$sceneCode != null : !this$sceneCode.equals(other$sceneCode)) return false;
        final Object this$scenes = this.getScenes();
        final Object other$scenes = other.getScenes();
        if (this$scenes == null ? other$scenes != null : !this$scenes.equals(other$scenes)) return false;
        final Object this$targets = this.getTargets();
        final Object other$targets = other.getTargets();
        if (this$targets == null ? other$targets != null : !this$targets.equals(other$targets)) return false;
        final Object this$method = this.getMethod();
        final Object other$method = other.getMethod();
        if (this$method == null ? other$method != null : !this$method.equals(other$method)) return false;
        final Object this$sentences = this.getSentences();
        final Object other$sentences = other.getSentences();
        if (this$sentences == null ? other$sentences != null : !this$sentences.equals(other$sentences)) return false;
        final Object this$eocMaps = this.getEocMaps();
        final Object other$eocMaps = other.getEocMaps();
        if (this$eocMaps == null ? other$eocMaps != null : !this$eocMaps.equals(other$eocMaps)) return false;
        final Object this$data = this.getData();
        final Object other$data = other.getData();
        if (this$data == null ? other$data != null : !this$data.equals(other$data)) return false;
        final Object this$pointLog = this.getPointLog();
        final Object other$pointLog = other.getPointLog();
        if (this$pointLog == null ? other$pointLog != null : !this$pointLog.equals(other$pointLog)) return false;
        final Object this$RHErrorLog = this.getRHErrorLog();
        final Object other$RHErrorLog = other.getRHErrorLog();
        if (this$RHErrorLog == null ? other$RHErrorLog != null : !this$RHErrorLog.equals(other$RHErrorLog))
            return false;
        final Object this$questionUnderstand = this.getQuestionUnderstand();
        final Object other$questionUnderstand = other.getQuestionUnderstand();
        if (this$questionUnderstand == null ? other$questionUnderstand != null : !this$questionUnderstand.equals(other$questionUnderstand))
            return false;
        final Object this$dataEchoSchema = this.getDataEchoSchema();
        final Object other$dataEchoSchema = other.getDataEchoSchema();
        if (this$dataEchoSchema == null ? other$dataEchoSchema != null : !this$dataEchoSchema.equals(other$dataEchoSchema))
            return false;
        final Object this$dataEchoParam = this.getDataEchoParam();
        final Object other$dataEchoParam = other.getDataEchoParam();
        if (this$dataEchoParam == null ? other$dataEchoParam != null : !this$dataEchoParam.equals(other$dataEchoParam))
            return false;
        final Object this$productLineInfo = this.getProductLineInfo();
        final Object other$productLineInfo = other.getProductLineInfo();
        if (this$productLineInfo == null ? other$productLineInfo != null : !this$productLineInfo.equals(other$productLineInfo))
            return false;
        return true;
    }

    /**
     * Accepts any ChatResultVo, including subclasses that do not override it.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ChatResultVo;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with multiplier 59, using 43 for null, so equal
        // results hash alike. All fields are mutable, so changing a result after putting it in a
        // hash set changes its hash.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getCode();
        final Object $dimensionCnt = this.getDimensionCnt();
        result = result * PRIME + ($dimensionCnt == null ? 43 : $dimensionCnt.hashCode());
        final Object $targetSize = this.getTargetSize();
        result = result * PRIME + ($targetSize == null ? 43 : $targetSize.hashCode());
        final Object $scenePermission = this.getScenePermission();
        result = result * PRIME + ($scenePermission == null ? 43 : $scenePermission.hashCode());
        final Object $autoChoiceScene = this.getAutoChoiceScene();
        result = result * PRIME + ($autoChoiceScene == null ? 43 : $autoChoiceScene.hashCode());
        final Object $specialMode = this.getSpecialMode();
        result = result * PRIME + ($specialMode == null ? 43 : $specialMode.hashCode());
        final Object $intent = this.getIntent();
        result = result * PRIME + ($intent == null ? 43 : $intent.hashCode());
        final Object $type = this.getType();
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        final Object $datasourceId = this.getDatasourceId();
        result = result * PRIME + ($datasourceId == null ? 43 : $datasourceId.hashCode());
        final Object $client = this.getClient();
        result = result * PRIME + ($client == null ? 43 : $client.hashCode());
        final Object $templateCode = this.getTemplateCode();
        result = result * PRIME + ($templateCode == null ? 43 : $templateCode.hashCode());
        final Object $target = this.getTarget();
        result = result * PRIME + ($target == null ? 43 : $target.hashCode());
        final Object $dimension = this.getDimension();
        result = result * PRIME + ($dimension == null ? 43 : $dimension.hashCode());
        final Object $finallyQuestion = this.getFinallyQuestion();
        result = result * PRIME + ($finallyQuestion == null ? 43 : $finallyQuestion.hashCode());
        final Object $combinationQuestion = this.getCombinationQuestion();
        result = result * PRIME + ($combinationQuestion == null ? 43 : $combinationQuestion.hashCode());
        final Object $noneHistory = this.getNoneHistory();
        result = result * PRIME + ($noneHistory == null ? 43 : $noneHistory.hashCode());
        final Object $sceneCode = this.getSceneCode();
        result = result * PRIME + ($sceneCode == null ? 43 : $sceneCode.hashCode());
        final Object $scenes = this.getScenes();
        result = result * PRIME + ($scenes == null ? 43 : $scenes.hashCode());
        final Object $targets = this.getTargets();
        result = result * PRIME + ($targets == null ? 43 : $targets.hashCode());
        final Object $method = this.getMethod();
        result = result * PRIME + ($method == null ? 43 : $method.hashCode());
        final Object $sentences = this.getSentences();
        result = result * PRIME + ($sentences == null ? 43 : $sentences.hashCode());
        final Object $eocMaps = this.getEocMaps();
        result = result * PRIME + ($eocMaps == null ? 43 : $eocMaps.hashCode());
        final Object $data = this.getData();
        result = result * PRIME + ($data == null ? 43 : $data.hashCode());
        final Object $pointLog = this.getPointLog();
        result = result * PRIME + ($pointLog == null ? 43 : $pointLog.hashCode());
        final Object $RHErrorLog = this.getRHErrorLog();
        result = result * PRIME + ($RHErrorLog == null ? 43 : $RHErrorLog.hashCode());
        final Object $questionUnderstand = this.getQuestionUnderstand();
        result = result * PRIME + ($questionUnderstand == null ? 43 : $questionUnderstand.hashCode());
        final Object $dataEchoSchema = this.getDataEchoSchema();
        result = result * PRIME + ($dataEchoSchema == null ? 43 : $dataEchoSchema.hashCode());
        final Object $dataEchoParam = this.getDataEchoParam();
        result = result * PRIME + ($dataEchoParam == null ? 43 : $dataEchoParam.hashCode());
        final Object $productLineInfo = this.getProductLineInfo();
        result = result * PRIME + ($productLineInfo == null ? 43 : $productLineInfo.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order. data, scenes and other JSON values are printed
        // in full through their own toString.
        return "ChatResultVo(intent=" + this.getIntent() + ", code=" + this.getCode() + ", type=" + this.getType() + ", datasourceId=" + this.getDatasourceId() + ", client=" + this.getClient() + ", templateCode=" + this.getTemplateCode() + ", target=" + this.getTarget() + ", dimension=" + this.getDimension() + ", dimensionCnt=" + this.getDimensionCnt() + ", finallyQuestion=" + this.getFinallyQuestion() + ", combinationQuestion=" + this.getCombinationQuestion() + ", noneHistory=" + this.getNoneHistory() + ", sceneCode=" + this.getSceneCode() + ", scenes=" + this.getScenes() + ", targets=" + this.getTargets() + ", targetSize=" + this.getTargetSize() + ", method=" + this.getMethod() + ", scenePermission=" + this.getScenePermission() + ", sentences=" + this.getSentences() + ", eocMaps=" + this.getEocMaps() + ", data=" + this.getData() + ", pointLog=" + this.getPointLog() + ", RHErrorLog=" + this.getRHErrorLog() + ", autoChoiceScene=" + this.getAutoChoiceScene() + ", questionUnderstand=" + this.getQuestionUnderstand() + ", specialMode=" + this.getSpecialMode() + ", dataEchoSchema=" + this.getDataEchoSchema() + ", dataEchoParam=" + this.getDataEchoParam() + ", productLineInfo=" + this.getProductLineInfo() + ")";
    }
}
