/*
 * Builds the "multi_question" text the pipeline carries forward: a prompt fragment that lists
 * recent question/answer pairs from the conversation, followed by the current user sentence. A
 * fallback fragment holds an empty history marker and the current sentence, and it is returned
 * when the question is not multi-dialogue, when the history lookup throws, or when filtering
 * leaves nothing. Otherwise the method fetches history through IamService with a count of 7, keeps
 * the leading run of lite-skill messages (filterSkillChange), and reverses that run. It then keeps
 * only assistant cards that carry a rewritten question (filterList) and formats each one as an
 * indexed "question":"answer" entry.
 */
package com.drarenor.chatbi.reasoning.executor.extract.lite;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.QuestionLite;
import com.drarenor.chatbi.common.enums.SkillTypeCode;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.IamService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 多轮提取数据的executor -- 新Ania
 */
@Slf4j
public class SearchHistoryMessage4LiteExecutor implements Executor {

    @Override
    public Output doProcess(JSONObject context) {
        // The context must hold a "question" entry, because every later step dereferences it.
        QuestionLite questionLite = context.getObject("question", QuestionLite.class);

        String userToken = questionLite.getToken();
        String routerKey = questionLite.getRouterKey();
        String appCode = questionLite.getAppCode();
        String message4AniaId = questionLite.getMessageId4Ania();
        String sectionId = questionLite.getSectionId();
        String conversationId = questionLite.getConversationId();

        // 历史消息
        List<JSONObject> questionOrAnswers = null;
        // This fallback buffer is what every early return below stores under "multi_question".
        StringBuilder bf = new StringBuilder("-用户最近几轮交互信息: \" \"。");
        // String.replace removes every "explain:" in the message, not only a prefix, so
        // "explain:sales by month" becomes "sales by month".
        bf.append("\n").append("-用户语句=\"").append(context.getObject("question", QuestionLite.class).getMessage().replace("explain:", "")).append("\"");
        boolean isMultiDialogue = context.getObject("question", QuestionLite.class).isMultiDialogue();
        // A single-turn question skips the history lookup entirely and continues with the fallback
        // text.
        if (!isMultiDialogue) {
            return Output.through().keep("multi_question", bf);
        }
        try {
            // The service bean is looked up from the Spring context on each call rather than
            // injected.
            IamService iamService = SpringContextUtil.getBean(IamService.class);
            questionOrAnswers = iamService.getUserHistoryMessageV2WithCount(userToken, routerKey,
                    conversationId, appCode, message4AniaId, sectionId, 7);
        } catch (Exception e) {
            // Only a fixed message is logged here and the exception is dropped, so the pipeline
            // still continues with the fallback text.
            log.error("历史数据查询失败");
            return Output.through().keep("multi_question", bf);
        }
        if (CollectionUtils.isEmpty(questionOrAnswers)) {
            return Output.through().keep("multi_question", bf);
        }
        // 2. 问句技能切换过滤
        questionOrAnswers = filterSkillChange(questionOrAnswers);
        if (CollectionUtils.isEmpty(questionOrAnswers)) {
            log.info("lite过滤后为空");
            return Output.through().keep("multi_question", bf);
        }
        // 3. 倒序
        Collections.reverse(questionOrAnswers);
        // 最早的回答
        if (CollectionUtils.isNotEmpty(questionOrAnswers)) {
            // filterList drops every entry that is not an assistant card with a non-empty
            // scrumbiQuestion, so user messages do not reach the formatting loop.
            questionOrAnswers = filterList(questionOrAnswers);
        }
        if (CollectionUtils.isEmpty(questionOrAnswers)) {
            log.info("lite过滤最早的回答后为空");
            return Output.through().keep("multi_question", bf);
        }
        // This header has no trailing quoted placeholder, unlike the fallback header.
        StringBuilder stringBuilder = new StringBuilder("-用户最近几轮交互信息:\n");
        try {
            if (CollectionUtils.isEmpty(questionOrAnswers)) {
                log.info("questionOrAnswers为空");
                return Output.through();
            }
            // 处理历史记录，只取content部分
            List<String> contents = new ArrayList<>();
            // Entries are numbered from 0 in the reversed order.
            for (int i = 0; i < questionOrAnswers.size(); i++) {
                JSONObject questionOrAnswer = questionOrAnswers.get(i);
                String role = questionOrAnswer.getString("role");
                String question = "";
                String answer = "";
                if ("user".equals(role)) {
                    question = ((JSONObject) questionOrAnswer.getJSONArray("content").get(0)).getString("text");
                } else if ("assistant".equals(role)) {
                    // filterList has already checked that content[0].content.cardContext.msgBody
                    // exists and is non-empty, so this chain does not hit a missing level.
                    JSONObject msgBody = ((JSONObject) questionOrAnswer.getJSONArray("content").get(0)).getJSONObject("content").getJSONObject("cardContext").getJSONObject("msgBody");
                    if (StringUtils.isEmpty(question)) {
                        // 优先取改写后的问句
                        question = StringUtils.isNotEmpty(msgBody.getString("scrumbiQuestion")) ?  msgBody.getString("scrumbiQuestion") : msgBody.getString("question");
                    }
                    // An Excel summary takes priority over the prompt text as the answer.
                    if (StringUtils.isNotEmpty(msgBody.getString("excelSummary"))) {
                        answer = msgBody.getString("excelSummary");
                    } else {
                        answer = msgBody.getString("prompt");
                    }
                }
                // For i=0, question "sales by region" and answer "East leads", this yields a tab
                // followed by 0."sales by region":"East leads".
                String content = String.format("\t%s.\"%s\":\"%s\"", i, question, answer);
                contents.add(content);
            }
            // Entries are joined with commas and closed with "。"; because this append comes after
            // the loop, a failure inside the loop leaves only the header.
            stringBuilder.append(contents.stream().collect(Collectors.joining(","))).append("。");
        } catch (Exception e) {
            log.error("lite版历史数据转换JSON失败", e);
        }
        // 兼容lite的explain
        String question = questionLite.getMessage().replace("explain:", "");
        // Unlike the fallback text, this line has no leading "-".
        stringBuilder.append("\n").append("用户语句=\"").append(question).append("\"");

        log.info("gpt多轮问句拼接结果：{}", stringBuilder);

        // 返回处理后的消息内容，
        return Output.through("multi_question", stringBuilder);
    }

    /**
     * lite过滤
     */
    private List<JSONObject> filterSkillChange(List<JSONObject> questionOrAnswers) {
        List<JSONObject> res = new ArrayList<>();
        try {
            // 只拿前面的技能为lite的
            for (JSONObject questionOrAnswer : questionOrAnswers) {
                // An entry without "ext" is skipped without ending the run, so it neither counts
                // as lite nor stops the scan.
                if (questionOrAnswer.getJSONObject("ext") == null) {
                    continue;
                }
                String agileDataSkillType = questionOrAnswer.getJSONObject("ext").getString("agileDataSkillType");
                // The first non-lite entry ends the scan, so a list whose first tagged entry is
                // not lite yields an empty result.
                if (!SkillTypeCode.LITE.getCode().equals(agileDataSkillType)) {
                    // 当前问句技能不是lite就结束
                    return res;
                }
                res.add(questionOrAnswer);
            }
        } catch (Exception e) {
            log.error("技能切换查询异常，不组装多轮", e);
            // Any failure returns an empty list, which makes the caller fall back to the plain
            // text.
            return Collections.emptyList();
        }
        return res;
    }

    /**
     * Returns a new list in the input order that holds only usable assistant cards; a null or
     * empty input gives an empty list.
     */
    public static List<JSONObject> filterList(List<JSONObject> res) {
        if (CollectionUtils.isEmpty(res)) {
            return Collections.emptyList();
        }
        return res.stream().filter(json -> {
            // Null or empty messages are dropped.
            if (MapUtils.isEmpty(json)) {
                return false;
            }
            String type = null;
            String scrumbiQuestion = null;
            JSONArray contents = json.getJSONArray("content");
            if (CollectionUtils.isEmpty(contents)) {
                return false;
            }
            // The first content element must be a JSON object; any other type drops the message.
            if(contents.get(0) instanceof JSONObject){
                JSONObject content = (JSONObject) contents.get(0);
                // Every level of content.cardContext.msgBody must be present and non-empty, or the
                // message is dropped.
                if (MapUtils.isEmpty(content) || MapUtils.isEmpty(content.getJSONObject("content")) ||
                        MapUtils.isEmpty(content.getJSONObject("content").getJSONObject("cardContext")) ||
                        MapUtils.isEmpty(content.getJSONObject("content").getJSONObject("cardContext").getJSONObject("msgBody"))) {
                    return false;
                }
                try {
                    type = content.getString("type");
                    scrumbiQuestion = content.getJSONObject("content").getJSONObject("cardContext").getJSONObject("msgBody").getString("scrumbiQuestion");
                } catch (Exception e) {
                    return false;
                }
                // The message is kept only when its role is assistant, its type is not "file", and
                // it has a non-empty scrumbiQuestion.
                if ("assistant".equals(json.getString("role")) && !"file".equals(type) && StringUtils.isNotEmpty(scrumbiQuestion)) {
                    return true;
                }
            }

            return false;
        }).collect(Collectors.toList());
    }

}
