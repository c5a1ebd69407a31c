/*
 * Handles one question taken from request parameters, sequentially on the caller's thread. It
 * builds a Question with defaults and asks ScrumBIController.doChat4StreamV2 for retrieval
 * parameters. It then either returns a reply message or calls AdtServiceInvoker for summarized
 * data. Any failure becomes null inside the class, and doProcess turns that into an empty
 * Output.through(). A successful result carries retrievalDatas as a single string plus snapshotId,
 * while a reply carries reply and type REPLY.
 */
package com.drarenor.chatbi.reasoning.executor.extract.autoData;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.beans.vos.ResultBeanExtra;
import com.drarenor.chatbi.common.AdtServiceInvoker;
import com.drarenor.chatbi.common.enums.AgileDataModelEnum;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.controller.ScrumBIController;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.MessageUtils;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 简单问句取数Executor - 单线程版本
 */
@Service
public class DataRetrievalExecutorSingleThread {

    private static final Logger log = LoggerFactory.getLogger(DataRetrievalExecutorSingleThread.class);

    @Autowired
    private ScrumBIController scrumBIController;

    /**
     * 执行简单问句取数
     *
     * @param param 参数（包含 message, datasetIdList, metricIdList 等）
     * @param token 用户令牌
     * @param routerKey 路由密钥
     * @param locale 语言（zh_CN/en_US 等）
     * @return Output 包含检索数据
     */
    public Output doProcess(JSONObject param, String token, String routerKey, String locale) {
        // A null result stands for any failure: a parse, semantic-call or ADT error, or an empty
        // reply.
        Output output = sequentialDataRetrieval(param, token, routerKey, locale);
        return output != null ? output : Output.through();
    }

    /**
     * 从前端参数JSONObject构建Question对象
     *
     * @param param 前端传参
     * @param token 用户令牌
     * @param routerKey 路由密钥
     * @return Question对象
     */
    private Question buildQuestion(JSONObject param, String token, String routerKey) {
        // Missing keys get defaults: strings become empty, except productVersion and appVersion,
        // which become "V2". closeStream defaults to true, the other flags to false, and the lists
        // to an empty immutable list.
        Question question = new Question();

        // 设置问句
        question.setMessage(getSafeString(param, "message", ""));

        // 设置应用代码
        question.setAppCode(getSafeString(param, "appCode", ""));

        // 设置产品版本
        question.setProductVersion(getSafeString(param, "productVersion", "V2"));

        // 设置ASA代码
        question.setAsaCode(getSafeString(param, "asaCode", ""));

        // 设置应用版本
        question.setAppVersion(getSafeString(param, "appVersion", "V2"));

        // 设置消息ID
        question.setMessageId4Ania(getSafeString(param, "messageId4Ania", ""));

        // 设置是否多轮对话
        question.setMultiDialogue(getSafeBoolean(param, "multiDialogue", false));

        // 设置是否关闭流式返回
        question.setCloseStream(getSafeBoolean(param, "closeStream", true));

        // 设置是否启用数据推荐
        question.setEnableDataRecommend(getSafeBoolean(param, "enableDataRecommend", false));

        // 设置指标ID列表
        question.setMetricIdList(getSafeList(param, "metricIdList"));

        // 设置数据集ID列表
        question.setDatasetIdList(getSafeList(param, "datasetIdList"));

        // 设置Token和RouterKey
        question.setToken(token);
        question.setRouterKey(routerKey);

        return question;
    }

    /**
     * 安全获取String类型参数
     */
    private String getSafeString(JSONObject param, String key, String defaultValue) {
        // Only a missing key or a JSON null yields the default, so an empty string is kept as
        // given.
        String value = param.getString(key);
        return value != null ? value : defaultValue;
    }

    /**
     * 安全获取Boolean类型参数
     */
    private boolean getSafeBoolean(JSONObject param, String key, boolean defaultValue) {
        Boolean value = param.getBoolean(key);
        return value != null ? value : defaultValue;
    }

    /**
     * 安全获取List类型参数
     */
    private List<String> getSafeList(JSONObject param, String key) {
        // Collections.emptyList is immutable, so code that later adds to this Question's list
        // would throw.
        JSONArray array = param.getJSONArray(key);
        return array != null
                ? array.toJavaList(String.class)
                : Collections.emptyList();
    }

    /**
     * 单线程顺序调用（复用dochat4stream逻辑）
     *
     * @param param 参数
     * @param token 用户令牌
     * @param routerKey 路由密钥
     * @param locale 语言
     * @return Output 包含检索数据
     */
    private Output sequentialDataRetrieval(JSONObject param, String token, String routerKey, String locale) {
        // 构建Question对象
        Question question = buildQuestion(param, token, routerKey);

        // doChat4StreamV2 returns Object, so parseDataset has to accept more than one shape.
        // buildQuestion runs outside the try, so a null param propagates to the caller.
        Object dataRetrievalParam;

        try {
            // 调用语义接口（复用dochat4stream逻辑）
            dataRetrievalParam = scrumBIController.doChat4StreamV2(question, locale);
            // retrievalData also runs inside the try, so its exceptions are logged as a
            // semantic-interface failure and yield null.
            return retrievalData(question.getMessage(), dataRetrievalParam, token, routerKey, locale);
        } catch (Exception e) {
            log.error("语义接口调用失败", e);
            return null;
        }
    }

    /**
     * 取值（根据问句取值）
     *
     * @param question 问句
     * @param dataRetrievalParam 取数参数（从语义接口获取）
     * @param token 用户令牌
     * @param routerKey 路由密钥
     * @param locale 语言环境（用于国际化）
     * @return Output 包含检索数据
     */
    private Output retrievalData(String question, Object dataRetrievalParam, String token,
                                String routerKey, String locale) {
        // ============ 步骤1: 解析dataRetrievalParam获取dataset信息 ============
        JSONObject dataset = parseDataset(dataRetrievalParam);

        if (dataset == null) {
            log.error("数据源解析失败，无效的dataRetrievalParam类型");
            return null;
        }

        // The usable content sits in a nested dataset object, and both its type and its ADT
        // arguments are read from it.
        JSONObject datasetObj = dataset.getJSONObject("dataset");
        if (datasetObj == null) {
            log.error("数据集结构异常，缺少dataset字段");
            return null;
        }

        // ============ 步骤2: 处理REPLY类型 ============
        if ("REPLY".equals(datasetObj.getString("type"))) {
            String replyMessage = datasetObj.getString("reply");
            if (StringUtils.isNotBlank(replyMessage)) {
                String finalReply = replyMessage;
                MessageUtils messageUtils = SpringContextUtil.getBean(MessageUtils.class);
                // When the reply equals the localized no-metric message for the given locale, it
                // is replaced by a fixed Chinese text regardless of locale. Other replies pass
                // through unchanged.
                String messageByLangName = messageUtils.getMessageByLangName("message.scrumbi.no.metric.4.sentence", locale);
                if (messageByLangName.equals(replyMessage)) {
                    finalReply = "没有找到相关表";
                }
                log.info("检测到REPLY类型数据，返回回复信息: {}", finalReply);
                // The type key lets callers tell a reply apart from retrieved data.
                return Output.through("reply", finalReply).keep("type", "REPLY");
            } else {
                log.error("REPLY类型数据中reply字段为空");
                return null;
            }
        }

        // ============ 步骤3: 处理ADT类型 ============
        AdtServiceInvoker adtServiceInvoker = SpringContextUtil.getBean(AdtServiceInvoker.class);
        // toJavaList is called on datasetList and dataTag directly, so a missing array throws
        // NullPointerException. That exception is caught in sequentialDataRetrieval and the method
        // returns null.
        JSONObject result = adtServiceInvoker.autodataGetdata(
                question,
                datasetObj.getJSONArray("datasetList").toJavaList(JSONObject.class),
                datasetObj.getString("appCode"),
                datasetObj.getJSONArray("solutionStep"),
                datasetObj.getJSONObject("showDefine"),
                datasetObj.getJSONArray("dataTag").toJavaList(JSONObject.class),
                token,
                routerKey,
                false,
                "",
                AgileDataModelEnum.AGENTIC.getValue());

        // A null response and a false queryResult both take the else branch, which logs
        // queryResult=false in both cases.
        if (result != null && result.getBooleanValue("queryResult")) {
            if (result.getBooleanValue("exceedSummarizeSize")) {
                log.error("ADT查询失败: 超出token量");
                return null;
            }

            String summarizeData = result.getString("summarizeData");
            String snapshotId = result.getString("snapshotId");

            // isBlank also rejects whitespace-only summaries.
            if (StringUtils.isBlank(summarizeData)) {
                log.error("ADT查询失败: summarizeData为空");
                return null;
            }

            // A missing snapshotId is stored as an empty string rather than null.
            return Output.through("retrievalDatas", summarizeData)
                    .keep("snapshotId", snapshotId != null ? snapshotId : "");
        } else {
            log.error("ADT查询失败: queryResult=false");
            return null;
        }
    }

    /**
     * 解析数据源参数
     * 支持两种类型: ResultBeanExtra / JSONObject
     *
     * @param dataRetrievalParam 数据源参数
     * @return 解析后的JSONObject，解析失败返回null
     */
    private JSONObject parseDataset(Object dataRetrievalParam) {
        // Accepts a ResultBeanExtra, whose data is used directly if it is already a JSONObject and
        // otherwise converted through a JSON string, or a JSONObject, which is used as is. Any
        // other type returns null.
        if (dataRetrievalParam instanceof ResultBeanExtra) {
            ResultBeanExtra bean = (ResultBeanExtra) dataRetrievalParam;
            Object dataObj = bean.getData();

            return (dataObj instanceof JSONObject)
                    ? (JSONObject) dataObj
                    : JSONObject.parseObject(JSONObject.toJSONString(dataObj));
        } else if (dataRetrievalParam instanceof JSONObject) {
            return (JSONObject) dataRetrievalParam;
        }
        return null;
    }
}
