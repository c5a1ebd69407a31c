/*
 * Builds a multi-turn prompt for question rewriting from the user's chat history, which it fetches
 * through IamService, and appends the current question last. doProcess reads the Question from the
 * context and chooses a path by app version. The flagship path fetches a single latest message,
 * lets ifSkillChange veto it, and renders one round with spliceMultipleParametersV2. The other
 * path fetches a message list, trims it to the newest session with checkHasNewSessionMessage, and
 * renders numbered rounds with spliceMultipleParametersV1. Both paths share the logCheckDtos list
 * carried in the context, adding one entry on every exit except the skill-change one, and return
 * either the text under multi_question or a finish with noneHistory set to "1".
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.dtos.LogCheckDto;
import com.drarenor.chatbi.beans.pojos.Question;
import com.drarenor.chatbi.common.enums.ProductVersionEnum;
import com.drarenor.chatbi.common.util.LogUtils;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.IamService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc: 多轮问句优化 查询历史问答Executor
 */
public class SearchHistoryMessageExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(SearchHistoryMessageExecutor.class);

    /**
     * iam 新开会话消息类型
     */
    public static final Integer NEW_SESSION_MESSAGE_TYPE = 301;
    /**
     * Fallback assistant text for a record that holds neither historyData nor prompt; V1 applies
     * it only to card answers, while V2 applies it to every record.
     */
    public static final String NOT_SAVE_RESULT_PROMPT = "数据已获取，结果过长未储存";

    // 问答体typeName
    public static final String USER = "user";
    /**
     * USER and ASSISTANT serve both as prefixes of the rendered lines and as the role values that
     * spliceMultipleParametersV2 and ifSkillChange compare against.
     */
    public static final String ASSISTANT = "assistant";
    // 问答体的消息类型
    public static final String ANSWER = "answer";

    // 切换成问数后清空历史
    public static final List<String> CHANGE_SKILL = Arrays.asList("1", "2", "3", "4");

    /**
     * Only a version equal to FLAGSHIP_VERSION's code takes the single-message path; any other
     * value, including null, takes the list path.
     */
    @Override
    public Output doProcess(JSONObject context) {
        String userToken = context.getObject("question", Question.class).getToken();
        String routerKey = context.getObject("question", Question.class).getRouterKey();
        String asaCode = context.getObject("question", Question.class).getAsaCode();
        String appVersion = context.getObject("question", Question.class).getAppVersion();

        if (ProductVersionEnum.FLAGSHIP_VERSION.getCode().equals(appVersion)) {
            JSONObject lastedQuestionOrAnswer = null;
            // Reuses the list an earlier step left in the context so entries accumulate across
            // executors; a new CopyOnWriteArrayList is created only when none exists.
            List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
            // This JSON only records the call identifiers inside the diagnostic entries; it is not
            // what gets sent to the service.
            JSONObject input = new JSONObject();
            input.put("userToken", userToken);
            input.put("routerKey", routerKey);
            input.put("asaCode", asaCode);
            try {
                String messageId = context.getObject("question", Question.class).getMessageId4Ania();
                String sectionId = context.getObject("question", Question.class).getSectionId();
                String conversationId = context.getObject("question", Question.class).getConversationId();
                IamService bean = SpringContextUtil.getBean(IamService.class);
                // The result is treated as one message whose role field decides how it is read
                // later; null is handled as no history.
                lastedQuestionOrAnswer = bean.getLastedUserHistoryMessageV2(userToken, routerKey, conversationId, asaCode, messageId, sectionId);
            } catch (Exception e) {
                // Any exception in the try block, including from the bean lookup, is logged under
                // code P.SCRUMBI.901.0101 and ends the step as if there were no history, so the
                // pipeline goes on without multi-turn context.
                log.error("历史数据查询失败");
                LogCheckDto logCheckDto = new LogCheckDto();
                StringBuilder result = new StringBuilder();
                result.append("查询用户历史对话记录失败，可能是ANIA服务不可用，失败原因:").append("【").append(e.getMessage()).append("】");
                logCheckDto.buildParams("SearchHistoryMessage", "P.SCRUMBI.901.0101", input.toJSONString(), result.toString(), "请等待3分钟再重试，如果没有恢复，请联系系统管理员检查ANIA服务");
                logCheckDtos.add(logCheckDto);
                return Output.finish()
                        .keep("noneHistory", "1")
                        .keep("logCheckDtos", logCheckDtos);
            }
            if (Objects.isNull(lastedQuestionOrAnswer)) {
                LogCheckDto logCheckDto = new LogCheckDto();
                logCheckDto.buildParams("SearchHistoryMessage", LogUtils.SUCCESS, input.toJSONString(), "历史数据查询为空", "");
                logCheckDtos.add(logCheckDto);
                return Output.finish().keep("noneHistory", "1")
                        .keep("logCheckDtos", logCheckDtos);
            }
            // 技能切换时不组装多轮，直接返回
            if (ifSkillChange(lastedQuestionOrAnswer)) {
                // Unlike the other early exits, this one adds no log entry.
                return Output.finish().keep("noneHistory", "1")
                        .keep("logCheckDtos", logCheckDtos);
            }
            // 这里只组装一轮
            StringBuilder stringBuilder = spliceMultipleParametersV2(lastedQuestionOrAnswer);
            // Every occurrence of the explain: marker is removed from the current question before
            // it is appended as an unnumbered user line after the history round.
            String question = context.getObject("question", Question.class).getMessage().replace("explain:", "");
            stringBuilder.append("user:\"").append(question).append("\"").append("\n");
            log.info("gpt多轮问句优化拼接结果：{}", stringBuilder);
            LogCheckDto logCheckDto = new LogCheckDto();
            logCheckDto.buildParams("SearchHistoryMessage", LogUtils.SUCCESS, input.toJSONString(), stringBuilder.toString(), "");
            logCheckDtos.add(logCheckDto);
            // The builder itself is passed on under multi_question, while the finish exits above
            // set noneHistory instead.
            return Output.through("multi_question", stringBuilder)
                    .keep("logCheckDtos", logCheckDtos);
        } else {
            List<JSONObject> jsonObjects = null;
            List<LogCheckDto> logCheckDtos = Objects.isNull(context.get("logCheckDtos")) ? new CopyOnWriteArrayList<>() : (List<LogCheckDto>) context.get("logCheckDtos");
            JSONObject input = new JSONObject();
            input.put("userToken", userToken);
            input.put("routerKey", routerKey);
            input.put("asaCode", asaCode);
            try {
                IamService bean = SpringContextUtil.getBean(IamService.class);
                // The list path passes null where the flagship path passes a conversation id, and
                // sends no message or section id.
                jsonObjects = bean.getLastedUserHistoryMessage(userToken, routerKey, null, asaCode);
            } catch (Exception e) {
                log.error("历史数据查询失败");
                LogCheckDto logCheckDto = new LogCheckDto();
                StringBuilder result = new StringBuilder();
                result.append("查询用户历史对话记录失败，可能是ANIA服务不可用，失败原因:").append("【").append(e.getMessage()).append("】");
                logCheckDto.buildParams("SearchHistoryMessage", "P.SCRUMBI.901.0101", input.toJSONString(), result.toString(), "请等待3分钟再重试，如果没有恢复，请联系系统管理员检查ANIA服务");
                logCheckDtos.add(logCheckDto);
                return Output.finish()
                        .keep("noneHistory", "1")
                        .keep("logCheckDtos", logCheckDtos);
            }
            // The filter runs only on a non-empty list, yet it can return an empty one when the
            // newest message opens a new session, which the next check then reports as empty
            // history.
            if (CollectionUtils.isNotEmpty(jsonObjects)) {
                // 判断是否含新开会话，只取最新一轮会话
                jsonObjects = checkHasNewSessionMessage(jsonObjects);
            }
            if (CollectionUtils.isEmpty(jsonObjects)) {
                LogCheckDto logCheckDto = new LogCheckDto();
                logCheckDto.buildParams("SearchHistoryMessage", LogUtils.SUCCESS, input.toJSONString(), "历史数据查询为空", "");
                logCheckDtos.add(logCheckDto);
                return Output.finish().keep("noneHistory", "1")
                        .keep("logCheckDtos", logCheckDtos);
            }
            // For two kept rounds plus the current question the text reads
            // user1:"q1",assistant1:"a1"; then user2:"q2",assistant2:"a2"。 then user:"q3", each on
            // its own line.
            StringBuilder stringBuilder = spliceMultipleParametersV1(jsonObjects);
            String question = context.getObject("question", Question.class).getMessage().replace("explain:", "");
            stringBuilder.append("user:\"").append(question).append("\"").append("\n");
            log.info("gpt多轮问句优化拼接结果：{}", stringBuilder);
            LogCheckDto logCheckDto = new LogCheckDto();
            logCheckDto.buildParams("SearchHistoryMessage", LogUtils.SUCCESS, input.toJSONString(), stringBuilder.toString(), "");
            logCheckDtos.add(logCheckDto);
            return Output.through("multi_question", stringBuilder)
                    .keep("logCheckDtos", logCheckDtos);
        }
    }

    /**
     * Renders the trimmed history as numbered rounds, taking the question from msgExt.msg and the
     * answer from the first card answer, and returns whatever was built even when a record fails.
     */
    private StringBuilder spliceMultipleParametersV1(List<JSONObject> jsonObjects) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // 遍历每个会话 按照问1，答1，问2，答2的顺序组装
            jsonObjects = Lists.reverse(jsonObjects);
            for (int i = 0; i < jsonObjects.size(); i++) {
                JSONObject historyJson = jsonObjects.get(i);
                int num = i + 1;
                // 这里问题先取原始的避免取成意图的
                String userQuestion = historyJson.getJSONObject("msgExt").getString("msg");
                String assistant = "";
                JSONObject answerWrapper = historyJson.getJSONObject("answerWrapper");
                // Only the first element of answerWrapper.answer is read, and only when it is a
                // card of type answer; otherwise the assistant text stays empty and no fallback
                // applies.
                if (answerWrapper != null && CollectionUtils.isNotEmpty(answerWrapper.getJSONArray(ANSWER))) {
                    JSONObject answer = answerWrapper.getJSONArray(ANSWER).getJSONObject(0);
                    if (answer != null && "card".equals(answer.getString("message_type")) && ANSWER.equals(answer.getString("type"))) {
                        String message = answer.getString("message");
                        // A parse or lookup failure here is logged, and the round is still written
                        // with whatever question and assistant text were set before it.
                        try {
                            JSONObject messageJsonObject = JSONObject.parseObject(message);
                            // 问句优先取意图后的
                            if (Objects.nonNull(messageJsonObject) && StringUtils.isNotEmpty(messageJsonObject.getJSONObject("msgBody").getString("scrumbiQuestion"))) {
                                userQuestion = messageJsonObject.getJSONObject("msgBody").getString("scrumbiQuestion");
                            }
                            JSONObject historyDataJson = messageJsonObject.getJSONObject("msgBody").getJSONObject("historyData");
                            // historyData.data is preferred; a missing historyData yields null
                            // here rather than an exception.
                            String data = Optional.ofNullable(historyDataJson).map(lang -> lang.getString("data")).orElse(null);
                            if (StringUtils.isNotEmpty(data)) {
                                assistant = data;
                            }
                            // The answer falls back from historyData.data to msgBody.prompt and
                            // then to NOT_SAVE_RESULT_PROMPT, so a card answer never leaves this
                            // block empty unless parsing failed first.
                            if (StringUtils.isEmpty(assistant)) {
                                assistant = messageJsonObject.getJSONObject("msgBody").getString("prompt");
                            }
                            if (StringUtils.isEmpty(assistant)) {
                                assistant = NOT_SAVE_RESULT_PROMPT;
                            }
                            // 答案去掉建议打开追问模式字句
                            if (assistant.contains("建议您打开追问模式进一步明确字段信息。") || assistant.contains("建議您打開追問模式進一步明確字段信息。")) {
                                assistant = assistant.replace("建议您打开追问模式进一步明确字段信息。", "").replace("建議您打開追問模式進一步明確字段信息。", "");
                            }
                        } catch (Exception e) {
                            log.error("历史数据转换JSON失败,message={}", message);
                        }
                    }
                }
                stringBuilder.append(USER).append(num).append(":\"" + userQuestion).append("\",");
                stringBuilder.append(ASSISTANT + num + ":\"" + assistant);
                // The last round ends with a full stop and every earlier one with a semicolon, so
                // a single round ends with 。.
                if (i == jsonObjects.size() - 1) {
                    stringBuilder.append("\"。").append("\n");
                } else {
                    stringBuilder.append("\";").append("\n");
                }
            }
        } catch (Exception e) {
            // An outer failure, such as a record without msgExt, stops the loop, and the rounds
            // appended so far are returned.
            log.error("普通版多轮历史数据拼接失败", e);
        }
        return stringBuilder;
    }

    /**
     * Renders one round from a single flagship message. For role user the question is
     * content[0].text and no answer text exists, so the assistant falls back to
     * NOT_SAVE_RESULT_PROMPT. For role assistant the card's msgBody supplies the question
     * (scrumbiQuestion, else question) and the answer (historyData, else prompt). Any other role
     * leaves the question empty. The line ends with a quote and newline, without V1's semicolon or
     * full stop.
     */
    private StringBuilder spliceMultipleParametersV2(JSONObject lastedQuestionOrAnswer) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            String role = lastedQuestionOrAnswer.getString("role");
            String question = "";
            String prompt = "";
            JSONObject historyJson = null;
            if (USER.equals(role)) {
                question = ((JSONObject) lastedQuestionOrAnswer.getJSONArray("content").get(0)).getString("text");
            } else if (ASSISTANT.equals(role)) {
                JSONObject msgBody = ((JSONObject) lastedQuestionOrAnswer.getJSONArray("content").get(0)).getJSONObject("content").getJSONObject("cardContext").getJSONObject("msgBody");
                question = StringUtils.isNotEmpty(msgBody.getString("scrumbiQuestion")) ? msgBody.getString("scrumbiQuestion") : msgBody.getString("question");
                prompt = msgBody.getString("prompt");
                historyJson = msgBody.getJSONObject("historyData");
            }
            stringBuilder.append(USER).append(1).append(":\"" + question).append("\",");
            String assistant = "";
            if (Objects.nonNull(historyJson)) {
                // Unlike V1, which takes only historyData.data, the whole historyData object is
                // serialised here, so the answer reads like {"data":"..."}.
                assistant = JSONObject.toJSONString(historyJson);
            }
            if (StringUtils.isEmpty(assistant)) {
                assistant = prompt;
            }
            if (StringUtils.isEmpty(assistant)) {
                assistant = NOT_SAVE_RESULT_PROMPT;
            }
            // 答案去掉建议打开追问模式字句
            if (assistant.contains("建议您打开追问模式进一步明确字段信息。") || assistant.contains("建議您打開追問模式進一步明確字段信息。")) {
                assistant = assistant.replace("建议您打开追问模式进一步明确字段信息。", "").replace("建議您打開追問模式進一步明確字段信息。", "");
            }
            stringBuilder.append(ASSISTANT + 1 + ":\"" + assistant).append("\"").append("\n");
        } catch (Exception e) {
            // On failure the builder is returned as far as it got, possibly empty, and doProcess
            // still appends the current question to it.
            log.error("普通版多轮历史数据拼接失败", e);
        }
        return stringBuilder;
    }

    /**
     * Reads agileDataSkillType from ext for a user message, or from the card msgBody for an
     * assistant message, and returns true when it is in CHANGE_SKILL. Any exception while reading,
     * such as a missing ext, also returns true, so an unreadable message suppresses history. Other
     * roles leave the type null, which the list does not contain, and return false.
     */
    private Boolean ifSkillChange(JSONObject lastedQuestionOrAnswer) {
        try {
            String role = lastedQuestionOrAnswer.getString("role");
            String agileDataSkillType = null;
            if (USER.equals(role)) {
                agileDataSkillType = lastedQuestionOrAnswer.getJSONObject("ext").getString("agileDataSkillType");
            } else if (ASSISTANT.equals(role)) {
                agileDataSkillType = ((JSONObject) lastedQuestionOrAnswer.getJSONArray("content").get(0)).getJSONObject("content").getJSONObject("cardContext").getJSONObject("msgBody").getString("agileDataSkillType");
            }
            if (CHANGE_SKILL.contains(agileDataSkillType)) {
                log.info("技能切换成问数，不组装多轮");
                return true;
            }
        } catch (Exception e) {
            log.error("技能切换查询异常，不组装多轮");
            return true;
        }
        return false;
    }

    public static void main(String[] args) {
        String ss = "{\"msgType\":\"CUSTOM\",\"skillType\":\"1\",\"msgExt\":{\"msg\":\"查看今年的订单金额\",\"busiInfo\":{},\"skillType\":\"1\",\"data\":{},\"sourceSerialNo\":842801366426176,\"appName\":\"ania\",\"msgId\":\"515b8aa1-3626-8929-b96b-4d3f2dda018c\",\"messageId\":842801473917504,\"language\":\"zh_CN\",\"sessionId\":\"1750727774166\",\"asaCode\":\"asada\",\"userId\":\"user01@mail.example\",\"token\":\"<TOKEN>\",\"probe\":true,\"client-agent\":\"webplatform\",\"hide\":1,\"isAlarm\":false,\"clientExt\":{\"sourceSerialNo\":842801366426176,\"probe\":true,\"hide\":1,\"applicationCode\":\"M3989cda3eAT\"},\"showType\":\"2\",\"time\":1750727774166,\"routerKey\":\"AthenaHZTest\",\"applicationCode\":\"M3989cda3eAT\"},\"method\":\"dataset\",\"messageId\":842801473917504,\"msgBody\":{\"snapshotId\":\"ADE_Snapshot--AthenaHZTest----20250624091635-16a75a08-e600-4573-be5c-6affee4bd84f\",\"method\":\"dataset\",\"question\":\"查看今年的订单金额\",\"transIds\":[\"0\"],\"answerResult\":1,\"intentions\":[\"今年各个月的订单金额趋势如何？\",\"今年订单金额最高的客户是哪一位？\",\"今年订单金额的总和是多少？\"],\"exceedSummarizeSize\":false,\"scrumbiQuestion\":\"查看今年的订单金额\",\"historyData\":{\"data\":\"{data=[{今年订单金额=0}]}\"},\"agileDataMessageType\":\"12\",\"generateSerialNo\":842801473917504,\"tokenSize\":89,\"getMessageInfo\":true,\"datasetList\":[{\"datasetName\":\"订单金额\",\"datasetId\":\"DATA_PULLING_H9Eh7D2w\",\"lang\":{\"datasetName\":{\"zh_TW\":\"訂單金額\",\"zh_CN\":\"订单金额\"}},\"applicationCode\":\"M3989cda3eAT\",\"applicationName\":\"张三1.0数据集测试\"}],\"exceedTokenThreshold\":false,\"defaultShowType\":2},\"asaCode\":\"asada\",\"userId\":\"user01@mail.example\",\"alarm\":false,\"getMessageInfo\":true}\n";
        JSONObject messageJsonObject = JSONObject.parseObject(ss);
        JSONObject historyDataJson = messageJsonObject.getJSONObject("msgBody").getJSONObject("historyData");
        String data = Optional.ofNullable(historyDataJson).map(lang -> lang.getString("data")).orElse(null);
    }

    /**
     * Walks the list from its end and collects messages whose msgType is CUSTOM until it meets one
     * whose msgExt.messageType equals NEW_SESSION_MESSAGE_TYPE; that message and everything before
     * it are dropped, and the result is in reverse input order. Example: input [A, B(301), C, D]
     * is walked as D, C, B and yields [D, C]; when the last element is the new-session message the
     * result is empty. Every visited message must carry msgExt, otherwise the lookup throws.
     */
    public static List<JSONObject> checkHasNewSessionMessage(List<JSONObject> jsonObjects) {
        // 倒序遍历，遇到新开会话消息则直接结束返回
        jsonObjects = Lists.reverse(jsonObjects);
        List<JSONObject> newSessionMessage = new ArrayList<>();
        for (JSONObject jsonObject : jsonObjects) {
            if (NEW_SESSION_MESSAGE_TYPE.equals(jsonObject.getJSONObject("msgExt").getInteger("messageType"))) {
                return newSessionMessage;
            }
            // Messages of other types are skipped but do not end the walk.
            if ("CUSTOM".equals(jsonObject.getString("msgType"))) {
                newSessionMessage.add(jsonObject);
            }
        }
        return newSessionMessage;
    }
}
