/*
 * Turns the current question, and for multi-turn dialogues the user's recent history, into one
 * text block stored under "multi_question" for later steps. doProcess reads the QuestionLite under
 * "question" in the context. When multi-turn is off, or the history lookup fails or returns
 * nothing, it returns a placeholder history line followed by the user statement. Otherwise it
 * fetches the history through IamService, filters it with removeGuideChose, writes one quoted line
 * per remaining message and then appends the current statement.
 */
package com.drarenor.chatbi.reasoning.executor.extract;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.pojos.QuestionLite;
import com.drarenor.chatbi.common.util.SpringContextUtil;
import com.drarenor.chatbi.reasoning.executor.Executor;
import com.drarenor.chatbi.reasoning.pipeline.result.Output;
import com.drarenor.chatbi.service.IamService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchHistoryMessage4LiteExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(SearchHistoryMessage4LiteExecutor.class);


    @Override
    public Output doProcess(JSONObject context) {
        String userToken = context.getObject("question", QuestionLite.class).getToken();
        String routerKey = context.getObject("question", QuestionLite.class).getRouterKey();
        String sessionId = context.getObject("question", QuestionLite.class).getSessionId();
        String asaCode = context.getObject("question", QuestionLite.class).getAsaCode();

        List<JSONObject> jsonObjects = null;
        // Fallback text with an empty quoted history, used by each early return; any "explain:"
        // marker is stripped from the message.
        StringBuilder bf = new StringBuilder("-用户最近几轮交互信息: \" \"。");
        bf.append("\n").append("-用户语句=\""+context.getObject("question", QuestionLite.class).getMessage().replace("explain:", "")+"\"");
        boolean isMultiDialogue = context.getObject("question", QuestionLite.class).isMultiDialogue();
        if (!isMultiDialogue) {
            return Output.through().keep("multi_question", bf);
        }
        try {
            // The service is looked up from the Spring context on each call; any exception from
            // the lookup or the query is logged and falls back to the placeholder text.
            IamService bean = SpringContextUtil.getBean(IamService.class);
            jsonObjects = bean.getUserHistoryMessage(userToken,routerKey,sessionId,asaCode);
        } catch (Exception e) {
            log.error("历史数据查询失败");
            return Output.through().keep( "multi_question", bf);
        }
        if (CollectionUtils.isEmpty(jsonObjects)) {
            return Output.through().keep( "multi_question", bf);
        }
        StringBuilder stringBuilder = new StringBuilder("-用户最近几轮交互信息:");
        try {
            jsonObjects = removeGuideChose(jsonObjects);
            // If filtering removes every entry, the result is the bare header with no history
            // lines, not the placeholder text.
            if (CollectionUtils.isNotEmpty(jsonObjects)) {
                for (int i = 0; i < jsonObjects.size(); i++) {
                    // Entries are numbered downward in list order, so three messages are labelled
                    // 3, 2, 1.
                    stringBuilder.append("\n").append("\t").append(jsonObjects.size() - i).append(".").append("\"");
                    String question = jsonObjects.get(i).getJSONObject("msgBody").getString("question");
                    // A blank question falls back to scrumbiQuestion; the understanding, or else
                    // the prompt, is appended after a colon only when it is non-empty.
                    if(StringUtils.isBlank(question)){
                        question = jsonObjects.get(i).getJSONObject("msgBody").getString("scrumbiQuestion");
                    }
                    stringBuilder.append(question);
                    String questionUnderstand = jsonObjects.get(i).getJSONObject("msgBody").getString("questionUnderstand");
                    if(StringUtils.isNotEmpty(questionUnderstand)){
                        stringBuilder.append("\"").append(":").append("\"").append(questionUnderstand);
                    }else{
                        String prompt = jsonObjects.get(i).getJSONObject("msgBody").getString("prompt");
                        if(StringUtils.isNotEmpty(prompt)){
                            stringBuilder.append("\"").append(":").append("\"").append(prompt);
                        }
                    }
                    // Only the last entry closes with a quote and a full stop; the others end with
                    // a quote and a comma.
                    if (i == jsonObjects.size() - 1) {
                        stringBuilder.append("\"。");
                    } else {
                        stringBuilder.append("\",");
                    }
                }
            }
        } catch (Exception e) {
            // If formatting throws, the lines already appended stay and the current statement is
            // still added below them.
            log.error("lite版历史数据转换JSON失败",e);
        }

        String question = context.getObject("question", QuestionLite.class).getMessage().replace("explain:", "");
        stringBuilder.append("\n").append("用户语句=\"").append(question).append("\"");
        log.info("gpt多轮问句拼接结果：{}",stringBuilder);
        return Output.through("multi_question", stringBuilder);
    }

    /**
     * Keeps only messages whose msgType is CUSTOM and whose msgBody flag getMessageInfo is not
     * true, preserving their order.
     */
    private List<JSONObject> removeGuideChose(List<JSONObject> jsonObjects) {
        List<JSONObject> newList = new ArrayList<>();
        for (JSONObject jsonObject : jsonObjects) {
            Boolean isGuideChose = jsonObject.getJSONObject("msgBody").getBoolean("getMessageInfo");
            if (isGuideChose != null && isGuideChose) {
                continue;
            }
            if(!jsonObject.getString("msgType").equals("CUSTOM")){
                continue;
            }
            newList.add(jsonObject);
        }
        return newList;
    }
}
